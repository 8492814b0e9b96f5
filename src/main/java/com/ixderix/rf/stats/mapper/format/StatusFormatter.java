/*
 * Formats workflow statuses for the current request. The HTML label is rendered by a Soy template
 * from the status's simple form, and the text label is the translated status name. Both forms
 * depend on ctx.i18n, so the same status can yield different labels per request language.
 */
package com.ixderix.rf.stats.mapper.format;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.common.collect.ImmutableMap;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

public class StatusFormatter extends OptionHtmlFormatter<Status> {
  private final SoyTemplateRenderer soyRenderer;

  public StatusFormatter(Msg emptyLabelText, SoyTemplateRenderer soyRenderer) {
    super(emptyLabelText);
    this.soyRenderer = soyRenderer;
  }

  @Override
  public String valueHtml(final Status value, final RequestCtx ctx) {
    ImmutableMap.Builder<String, Object> params = ImmutableMap.builder();
    params.put("issueStatus", Utils.nn(value.getSimpleStatus(ctx.i18n)));
    params.put("isSubtle", true);
    try {
      // A template failure becomes an AssertionError, so it surfaces as an unchecked error instead
      // of a fallback label.
      return Utils.nn(soyRenderer.render("jira.webresources:issue-statuses", "JIRA.Template.Util.Issue.Status.issueStatusResolver", params.build()));
    } catch (SoyException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public String valueText(final Status value, final RequestCtx ctx) {
    return Utils.nn(value.getNameTranslation(ctx.i18n));
  }

  @Override
  public boolean hasCheapTextLabels() {
    return true;
  }
}
