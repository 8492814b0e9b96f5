package com.ixderix.rf.stats.mapper.format;

import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Converts option labels (I18N Msgs) using a label function which returns a label message when
 * invoked.
 */
public final class OptionMsgFormatter<T> extends OptionTextFormatter<T> {

  // A function used to get the label message for a given option.

  private final Function<@NonNull T,@NonNull Msg> labelFunc;

  public OptionMsgFormatter(Function<@NonNull T,@NonNull Msg> labelFunc, Msg emptyLabelText) {
    super(emptyLabelText);
    this.labelFunc = labelFunc;
  }

  @Override
  public @NonNull String valueText(final @NonNull T value, final RequestCtx ctx) {
    // The label message is resolved against the request context on every call; nothing is cached
    // here.
    return this.labelFunc.apply(value).get(ctx);
  }
}
