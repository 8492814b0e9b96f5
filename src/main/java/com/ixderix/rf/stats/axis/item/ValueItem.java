/*
 * Wraps one non-null option value as an axis item. Two items are equal exactly when their wrapped
 * values are equal, whatever the type argument says.
 */
package com.ixderix.rf.stats.axis.item;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 *
 * Represents an option value on an axis of a stats table.
 *
 */
public final class ValueItem<@NonNull T extends Object> extends AxisItem<T> {

  private final T value;

  public ValueItem(T value) {
    this.value = value;
  }


  public T getValue() {
    return value;
  }


  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof ValueItem) {
      ValueItem<?> other = (ValueItem<?>) obj;
      return this.value.equals(other.value);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Mixing in the class token keeps the item's hash distinct from the bare value's hash.
    return Objects.hash(ValueItem.class, this.value);
  }

  @Override
  public String toString() {
    return "V[" + this.value + "]";
  }
}
