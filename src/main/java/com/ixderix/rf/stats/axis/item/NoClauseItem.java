package com.ixderix.rf.stats.axis.item;

import com.ixderix.rf.config.filters.quick.SmartFilterClause;

/**
 *
 * Represents an item on an axis of "no clause".
 *
 */
public final class NoClauseItem extends SingletonItem<SmartFilterClause> {

  /**
   * Fixed to SmartFilterClause, so it sits on the same axes as SmartClauseItem.
   */
  public static final NoClauseItem SINGLETON = new NoClauseItem();

  /**
   * Private, so SINGLETON is the only instance.
   */
  private NoClauseItem() {}

  @Override
  public String toString() {
    return "NO CLAUSE";
  }

}
