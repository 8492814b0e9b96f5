package com.ixderix.rf.stats.mapper.format;

import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Implementation  of a formatter that relies on the plain text strings returned
 * by calling {@link #valueText} to generate generalizations of the strings as HTML.
 * The HTML conversion function is simply to HTML encode the plain text strings.
 *
 */
public abstract class OptionTextFormatter<T> extends OptionFormatter<T> {

  /**
   * Creates an instance that will return the given string as the empty label.
   */
  OptionTextFormatter(Msg emptyLabelText) {
    super(emptyLabelText);
  }

  // The text value given for this option needs to be HTML escaped, but that's all.

  @Override
  public final String valueHtml(final @NonNull T value, final RequestCtx ctx) {
    // Escaping is the only HTML step, so valueText must return raw text. Already-escaped text
    // would be escaped twice.
    return Utils.encodeHtml(valueText(value, ctx));
  }

  @Override
  public final boolean isHtmlFormatter() {
    return false;
  }

  @Override
  public final boolean hasCheapTextLabels() {
    // Text labels come straight from valueText, with no parsing.
    return true;
  }
}
