/*
 * Renders issue constants, such as issue types, priorities and resolutions, from their names
 * translated with the request's i18n. The text form is that name alone. The HTML form puts an
 * optional icon before the encoded name and wraps both in a span. The span's title carries "name -
 * description" only when a non-blank translated description exists.
 */
package com.ixderix.rf.stats.mapper.format;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

/**
 * N O T E: this formatter's label texts are cheap to fetch.
 */
public final class IssueConstantFormatter<T extends IssueConstant> extends OptionHtmlFormatter<T> {
  private final JiraBaseUrls jiraBaseUrls;

  public IssueConstantFormatter(final Msg emptyLabelText, final JiraBaseUrls jiraBaseUrls) {
    super(emptyLabelText);
    this.jiraBaseUrls = jiraBaseUrls;
  }

  @Override
  public String valueHtml(final T value, final RequestCtx ctx) {
    final String label = Utils.nn(value.getNameTranslation(ctx.i18n));
    // A blank icon URL or description is turned into null, so makeHtml leaves out the image or the
    // tooltip span instead of emitting empty markup.
    final String iconUrl = StringUtils.trimToNull(value.getIconUrl());
    final String description = StringUtils.trimToNull(value.getDescTranslation(ctx.i18n));
    return makeHtml(label, iconUrl, description);
  }

  @Override
  public String valueText(final T value, final RequestCtx ctx) {
    return Utils.nn(value.getNameTranslation(ctx.i18n));
  }

  @Override
  public boolean hasCheapTextLabels() {
    return true;
  }

  /**
   * N O T E: we leverage "title" HTML attribute to provide tooltip on hover.
   */
  private String makeHtml(final String label, @Nullable final String iconUrl, @Nullable final String description) {
    final StringBuilder sb = new StringBuilder();
    final String labelHtml = Utils.encodeHtml(label);

    // The span opens only when there is a description, and the closing tag below uses the same
    // test, so the tags always balance.
    if (null != description) {
      sb.append("<span title='");
      sb.append(labelHtml); // encoded
      sb.append(" - ");
      // The description is encoded as well, since it is placed inside the single-quoted title
      // attribute.
      sb.append(Utils.encodeHtml(description));
      sb.append("'>");
    }

    if (null != iconUrl)
      appendIcon(sb, iconUrl);

    sb.append(labelHtml);

    if (null != description) {
      sb.append("</span>");
    }

    return sb.toString();
  }

  private void appendIcon(final StringBuilder sb, final String iconUrl) {
    final String finalIconUrl;

    if (!iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
      // relative icon URLs are prefixed with the base URL
      String base = this.jiraBaseUrls.baseUrl();
      base = StringUtils.trimToEmpty(base);
      finalIconUrl = base + iconUrl;
    } else {
      finalIconUrl = iconUrl;
    }

    sb.append("<img src='");
    // The full URL is HTML-encoded because it sits inside a single-quoted src attribute.
    sb.append(Utils.encodeHtml(finalIconUrl));
    sb.append("' class='qrf-stats-icon' />");
  }
}
