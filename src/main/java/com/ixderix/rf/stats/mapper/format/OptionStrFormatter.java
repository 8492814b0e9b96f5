package com.ixderix.rf.stats.mapper.format;

import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A formatter that knows how to transform an option using a string transformation function.
 */
public final class OptionStrFormatter<T> extends OptionTextFormatter<T> {

  // A function used to get the text label for a given option.

  private final Function<@NonNull T,String> labelFunc;

  public OptionStrFormatter(Function<@NonNull T,String> labelFunc, Msg emptyLabelText) {
    super(emptyLabelText);
    this.labelFunc = labelFunc;
  }

  @Override
  public String valueText(@NonNull final T value, final RequestCtx ctx) {
    // The function's result is returned as is. HTML escaping happens in valueHtml of
    // OptionTextFormatter.
    return this.labelFunc.apply(value);
  }
}
