/*
 * Wraps a smart filter clause as an axis item and exposes both the clause and its split
 * quick-filter clause, with equality and hashing decided by the clause alone.
 */
package com.ixderix.rf.stats.axis.item;

import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.query.QuickFilterClause;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

/**
 *
 * Represents an item that is a smart clause on an axis.
 *
 */
public final class SmartClauseItem extends AxisItem<SmartFilterClause> {

  private final SmartFilterClause clause;

  SmartClauseItem(SmartFilterClause clause) {
    this.clause = clause;
  }


  public SmartFilterClause getSmartClause() {
    return this.clause;
  }

  public QuickFilterClause getFilterClause() {
    return this.clause.getSplitClause();
  }


  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof SmartClauseItem) {
      SmartClauseItem other = (SmartClauseItem) obj;
      return this.clause.equals(other.clause);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(ValueItem.class, this.clause);
  }

  @Override
  public String toString() {
    // A non-blank label wins. Otherwise JQL under 25 characters is shown whole, and longer JQL
    // keeps only its first 11 and last 11 characters, so a 30-character query prints as 11
    // characters, "...", then 11 characters inside braces.
    if (StringUtils.isNotBlank(clause.getLabel())) {
      return "(" + clause.getLabel() + ")";
    } else if (clause.getJql().length() < 25) {
      return "{" + clause.getJql() + "}";
    } else {
      return "{" + StringUtils.substring(clause.getJql(), 0, 11) + "..."
          + StringUtils.substring(clause.getJql(), -11, Integer.MAX_VALUE) + "}";
    }
  }

}
