package com.ixderix.rf.stats.axis.item;

/**
 *
 * Represents an item on an axis of "total" on an option spine.
 *
 */
public final class TotalItem<T> extends SingletonItem<T> {

  /**
   * Raw type so one instance serves every type argument.
   */
  public static final TotalItem SINGLETON = new TotalItem<>();

  /**
   * Private, so SINGLETON is the only instance.
   */
  private TotalItem() {}

  @Override
  public String toString() {
    return "TOTAL";
  }

}
