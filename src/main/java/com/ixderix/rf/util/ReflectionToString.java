package com.ixderix.rf.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Base class whose {@link #toString()} lists the object's fields by reflection. It adds no
 * properties, so subclasses serialize as before.
 */
public abstract class ReflectionToString {

  /**
   * Lists the fields of any object on one line, or "null".
   */
  public static @NonNull String toString(@Nullable final Object object) {
    return null == object ? "null" : ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
  }

  /**
   * Lists the fields of any object one per line, or "null".
   */
  public static @NonNull String toStringMultiLine(@Nullable final Object object) {
    return null == object ? "null" : ReflectionToStringBuilder.toString(object, ToStringStyle.MULTI_LINE_STYLE);
  }

  @Override
  public @NonNull String toString() {
    return toString(this);
  }
}
