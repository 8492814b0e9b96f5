package com.ixderix.rf.stats.axis.item;

import org.eclipse.jdt.annotation.Nullable;

/**
 *
 * Represents a one-of-a-kind item on an axis (total, other, empty value, ...); each subclass has a
 * single instance, so equality is identity.
 *
 */
public abstract class SingletonItem<T> extends AxisItem<T> {

  @Override
  public final boolean equals(@Nullable Object obj) {
    return this == obj;
  }

  @Override
  public final int hashCode() {
    return System.identityHashCode(this);
  }

}
