/*
 * Formats a cascading select group whose key pairs a parent option label with an optional child
 * label, producing "parent-child" or just "parent". The text form strips HTML from each part, and
 * the HTML form cleans each part through the inherited Tidy-based cleanup. In both forms the
 * hyphen is added after the parts are processed, so it never ends up inside markup.
 */
package com.ixderix.rf.stats.mapper.format;

import com.atlassian.jira.issue.customfields.statistics.CascadingOption;
import com.atlassian.jira.util.lang.Pair;
import com.ixderix.rf.stats.terms.FoldedKeysTermsMapper;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import org.eclipse.jdt.annotation.Nullable;

public final class CascadingOptionFormatter extends DirtyHtmlFormatter<FoldedKeysTermsMapper.KeyGroup<Pair<String, @Nullable String>, CascadingOption>> {
  public CascadingOptionFormatter(final Msg emptyLabelText) {
    super(emptyLabelText);
  }

  @Override
  public boolean hasCheapTextLabels() {
    return false;
  }

  @Override
  protected String valueText(final FoldedKeysTermsMapper.KeyGroup<Pair<String, @Nullable String>, CascadingOption> value, final RequestCtx ctx) {
    final var pair = value.getKey();
    final var parent = pair.first();
    final var child = pair.second();

    // Only the child may be null; for example, key (A, null) gives "A" and key (A, B) gives "A-B".
    assert null != parent : value;
    if (null == child) {
      return super.stripHtml(parent);
    }

    return super.stripHtml(parent) + "-" + super.stripHtml(child);
  }

  @Override
  protected String valueHtml(final FoldedKeysTermsMapper.KeyGroup<Pair<String, @Nullable String>, CascadingOption> value, final RequestCtx ctx) {
    final var pair = value.getKey();
    final var parent = pair.first();
    final var child = pair.second();

    assert null != parent : value;
    if (null == child) {
      return super.cleanupHtml(parent);
    }

    return super.cleanupHtml(parent) + "-" + super.cleanupHtml(child);
  }
}
