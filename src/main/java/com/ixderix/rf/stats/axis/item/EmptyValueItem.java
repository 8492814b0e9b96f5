package com.ixderix.rf.stats.axis.item;

/**
 *
 * Represents an item on an axis of "empty" (no value) on an option spine.
 *
 */
public final class EmptyValueItem<T> extends SingletonItem<T> {

  /**
   * Raw type so one instance can be returned for any type argument.
   */
  public static final EmptyValueItem SINGLETON = new EmptyValueItem<>();

  /**
   * Private, so SINGLETON is the only instance.
   */
  private EmptyValueItem() {}


  @Override
  public String toString() {
    return "NO VALUE";
  }

}
