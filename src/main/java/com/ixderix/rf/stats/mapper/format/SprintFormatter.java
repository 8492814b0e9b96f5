package com.ixderix.rf.stats.mapper.format;

import com.atlassian.jira.entity.WithId;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Generates sprint labels from the mapped label, with the sprint ID shown in a tooltip
 * in the HTML form.
 *
 */
public final class SprintFormatter<@NonNull Sprint> extends OptionHtmlFormatter<StatTermsMapper.MappedOpt<Sprint>> {

  /**
   * Create an instance that uses the given message to label sprints in those
   * cases where there is no sprint value.
   */
  public SprintFormatter(Msg emptyLabelText) {
    super(emptyLabelText);
  }

  @Override
  public boolean hasCheapTextLabels() {
    return true;
  }

  @Override
  protected String valueText(StatTermsMapper.MappedOpt<Sprint> value, RequestCtx ctx) {
    return value.getLabel();
  }

  @Override
  protected String valueHtml(StatTermsMapper.MappedOpt<Sprint> value, RequestCtx ctx) {
    // Get the label, ID and encode the label in HTML-space with the embedded ID as a tooltip.
    final String label = value.getLabel();
    // Every Sprint value must implement WithId, or this cast throws ClassCastException.
    final WithId sprint = (WithId) value.getValue();
    final Long sprintId = sprint.getId();
    final String encodedName = Utils.encodeHtml(label);
    final StringBuilder sb = new StringBuilder();
    // Example: label "Sprint 4" with ID 12 gives title 'Sprint 4 (ID: 12)' and visible text
    // "Sprint 4".
    sb.append("<span title='").append(encodedName).append(" (ID: ").append(sprintId).append(")'>");
    sb.append(encodedName).append("</span>");
    return sb.toString();
  }
}
