/*
 * Color provider that returns null for every value, so every chart slice uses its default color.
 * One shared instance serves every type parameter through an unchecked cast, which is harmless
 * because the value is never read.
 */
package com.ixderix.rf.stats.mapper.color;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class NullColorProvider<T> extends OptionColorProvider<T> {
  @Override
  public @Nullable String getCssColor(final @NonNull T value) {
    return null;
  }

  private static final NullColorProvider<Object> INSTANCE = new NullColorProvider<>();

  @SuppressWarnings("unchecked")
  public static <T> NullColorProvider<T> getInstance() {
    return (NullColorProvider<T>) INSTANCE;
  }
}
