package com.ixderix.rf.stats.axis.item;

/**
 *
 * Represents an item on an axis that is "no worklogs" on an option spine.
 *
 */
public final class NoWorklogsItem<T> extends SingletonItem<T> {

  /**
   * Raw type so one instance serves every type argument.
   */
  public static final NoWorklogsItem SINGLETON = new NoWorklogsItem<>();

  /**
   * Private, so SINGLETON is the only instance.
   */
  private NoWorklogsItem() {}

  @Override
  public String toString() {
    return "NO WORKLOGS";
  }
}
