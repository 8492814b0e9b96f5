package com.ixderix.rf.stats.mapper.format;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

/**
 * For use with epic link-like objects.
 * N O T E: We leverage "title" HTML attribute to provide tooltip on hover.
 */
public final class EpicLinkFormatter extends OptionHtmlFormatter<StatTermsMapper.MappedOpt<Issue>> {
  /**
   * The tooltip shows "(KEY) label" only when the label lacks the issue key.
   */
  public EpicLinkFormatter(final Msg emptyLabelText) {
    super(emptyLabelText);
  }

  /**
   * The text label is the already-mapped label, with no lookup.
   */
  @Override
  public boolean hasCheapTextLabels() {
    return true;
  }

  @Override
  protected String valueText(final StatTermsMapper.MappedOpt<Issue> value, final RequestCtx ctx) {
    return value.getLabel();
  }

  @Override
  protected String valueHtml(final StatTermsMapper.MappedOpt<Issue> value, final RequestCtx ctx) {
    final String label = value.getLabel();
    final Issue issue = value.getValue();
    final String issueKey = Utils.nn(issue.getKey());

    // Q U I C K : skip showing the issue key in the tooltip if the label already contains it
    if (label.contains(issueKey))
      return Utils.encodeHtml(label);

    // Encoded once and reused for both the tooltip and the visible text.
    final String encodedLabel = Utils.encodeHtml(label);
    final StringBuilder b = new StringBuilder();
    // For example, key "ABC-12" and label "Login page" give "<span title='(ABC-12) Login
    // page'>Login page</span>".
    b.append("<span title='(").append(Utils.encodeHtml(issueKey)).append(") ").append(encodedLabel).append("'>");
    b.append(encodedLabel).append("</span>");
    return b.toString();
  }
}
