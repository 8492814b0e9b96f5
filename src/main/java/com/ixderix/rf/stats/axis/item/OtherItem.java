package com.ixderix.rf.stats.axis.item;

/**
 *
 * Represents the "other value" item on an axis of an option spine.
 *
 */
public final class OtherItem<T> extends SingletonItem<T> {

  /**
   * Raw type so one instance serves every type argument.
   */
  public static final OtherItem SINGLETON = new OtherItem<>();

  /**
   * Private, so SINGLETON is the only instance.
   */
  private OtherItem() {}

  @Override
  public String toString() {
    return "OTHER";
  }

}
