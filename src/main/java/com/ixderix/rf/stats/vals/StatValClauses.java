package com.ixderix.rf.stats.vals;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.query.split.SplitClauseUnion;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The clauses, both JQL and value-based, for a stat value
 *
 */
public interface StatValClauses {
  /**
   * The {@link SplitClauseUnion} used to filter issues
   */
  Optional<SplitClauseUnion> getFilterSplitClauses();

  /**
   * The filter clauses of the stat val, if any
   */
  @Nullable
  Clause getFilterClauses();

  /**
   * Returns all split clauses relating to the wrapped stat val.
   */
  Optional<SplitClauseUnion> getValueSplitClauses();

  /**
   * The value clauses of the stat val, if any
   */
  @Nullable
  Clause getValueClauses();

  /**
   * A {@link SplitClauseUnion} used to filter out certain issues from a stat val. Will be empty if this stat val does
   * not require negative filtering
   */
  Optional<SplitClauseUnion> getNegativeSplitClauses();
}
