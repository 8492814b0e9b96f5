/*
 * Formats values of any custom field by asking the field's searcher module descriptor for its
 * statistics HTML, with null as the third argument. The HTML form returns that markup trimmed, and
 * the text form strips its tags. If the descriptor throws a runtime exception or returns blank
 * output, both forms fall back to the value's toString(), which the HTML form encodes. Labels are
 * reported as not cheap.
 */
package com.ixderix.rf.stats.mapper.format;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;

public class GenericOptionFormatter<T> extends OptionHtmlFormatter<T> {
  private final CustomField field;
  private final CustomFieldSearcherModuleDescriptor moduleDescriptor;

  public GenericOptionFormatter(final Msg emptyLabelText, final CustomField field,
                                final CustomFieldSearcherModuleDescriptor moduleDescriptor) {
    super(emptyLabelText);
    this.field = field;
    this.moduleDescriptor = moduleDescriptor;
  }

  @Override
  protected String valueHtml(final @NonNull T value, RequestCtx ctx) {
    // G U A R D: any failure of the searcher's stat HTML is ignored, falling back to `toString()`
    try {
      final String htmlValue = StringUtils.trimToNull(moduleDescriptor.getStatHtml(field, value, null));
      if (null != htmlValue)
        return htmlValue;
    } catch (final RuntimeException ex) {
      // N O T E: we suppress it on purpose because above is just a very optimistic case
    }

    final String valueStr = value.toString();

    // A null toString() result gives an empty label instead of a failure.
    if (Objects.isNull(valueStr))
      return "";

    return Utils.encodeHtml(valueStr);
  }

  @Override
  protected String valueText(final @NonNull T value, RequestCtx ctx) {
    try {
      final String htmlValue = StringUtils.trimToNull(moduleDescriptor.getStatHtml(field, value, null));
      if (null != htmlValue) {
        final String strippedValue = stripHtml(htmlValue);
        // Descriptor HTML that has no text left after stripping falls through to toString(), the
        // same as a failed call.
        if (false == strippedValue.isEmpty())
          return strippedValue;
      }
    } catch (final RuntimeException ex) {}

    // A null toString() result becomes "", so the text form never returns null.
    return Utils.defaultIfNull(value.toString(), "");
  }

  @Override
  public boolean hasCheapTextLabels() {
    return false;
  }
}
