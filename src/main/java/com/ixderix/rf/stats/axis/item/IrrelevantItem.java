package com.ixderix.rf.stats.axis.item;

/**
 *
 * Represents an item on an axis that is irrelevant on an option spine.
 *
 */
public final class IrrelevantItem<T> extends SingletonItem<T> {

  /**
   * Raw type so one instance serves every type argument.
   */
  public static final IrrelevantItem SINGLETON = new IrrelevantItem<>();

  /**
   * Private, so SINGLETON is the only instance.
   */
  private IrrelevantItem() {}


  @Override
  public String toString() {
    return "IRRELEVANT";
  }
}
