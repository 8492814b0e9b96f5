package com.ixderix.rf.stats.mapper.color;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Implementations pick a bar chart slice color per option value.
 */
public abstract class OptionColorProvider<T> {
  /**
   * Get color of bar chart slice that represents current option.
   *
   * @param value value of current option.
   * @return string with CSS color value if specific color should be used, or `null` meaning default color
   */
  public abstract String getCssColor(@NonNull T value);
}
