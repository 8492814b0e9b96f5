/*
 * Labels folded select-option key groups by their string key, which may contain markup. The text
 * form strips that markup using the inherited stripHtml, and the HTML form passes the same key to
 * the inherited cleanupHtml.
 */
package com.ixderix.rf.stats.mapper.format;

import com.atlassian.jira.issue.customfields.option.Option;
import com.ixderix.rf.stats.terms.FoldedKeysTermsMapper;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

/**
 * Converts select option keys to HTML appropriate text labels.
 *
 */
public final class SelectOptionFormatter extends DirtyHtmlFormatter<FoldedKeysTermsMapper.KeyGroup<String, Option>> {

  /**
   * Creates an instance for the given empty text.
   */
  public SelectOptionFormatter(final Msg emptyLabelText) {
    super(emptyLabelText);
  }

  /**
   * Text labels are reported as not cheap because each one comes from stripping markup out of the
   * key rather than from a stored string.
   */
  @Override
  public boolean hasCheapTextLabels() {
    return false;
  }

  @Override
  protected String valueText(final FoldedKeysTermsMapper.KeyGroup<String, Option> value, final RequestCtx ctx) {
    return super.stripHtml(value.getKey());
  }

  @Override
  protected String valueHtml(final FoldedKeysTermsMapper.KeyGroup<String, Option> value, final RequestCtx ctx) {
    return super.cleanupHtml(value.getKey());
  }
}
