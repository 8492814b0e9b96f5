package com.ixderix.rf.stats.mapper.format;

import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Turns stat option values into plain-text and HTML labels, handling a null value with a shared
 * empty label.
 */
public abstract class OptionFormatter<T> {
  private final Msg emptyLabelText;

  /**
   * Package-private, so only formatters in this package can extend it.
   */
  OptionFormatter(final Msg emptyLabelText) {
    this.emptyLabelText = emptyLabelText;
  }

  public final String toText(final @Nullable T value, final RequestCtx ctx) {
    if (null == value)
      return this.emptyLabelText.get(ctx);

    return this.valueText(value, ctx);
  }

  public final String toHtml(final @Nullable T value, final RequestCtx ctx) {
    if (null == value)
      return Utils.encodeHtml(this.emptyLabelText.get(ctx));

    // Subclasses never receive null; it is handled here.
    return this.valueHtml(value, ctx);
  }

  public abstract boolean isHtmlFormatter();

  public abstract boolean hasCheapTextLabels();

  /**
   * Text label for the value. M U S T be plain strings,
   * meaning they are not supposed to be displayed as-is, but HTML-encoded in view.
   *
   * @param value option
   * @param ctx current request i18n and user
   */
  protected abstract String valueText(@NonNull T value, RequestCtx ctx);

  /**
   * HTML label for the value. M U S T be HTML strings which are safe to display directly
   * in view if we must bypass the escaping or similar mechanisms.
   *
   * @param value option
   * @param ctx current request i18n and user
   */
  protected abstract String valueHtml(@NonNull T value, RequestCtx ctx);
}
