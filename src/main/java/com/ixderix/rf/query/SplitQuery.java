package com.ixderix.rf.query;

import com.atlassian.query.order.OrderBy;
import com.ixderix.rf.query.split.SplitClauseUnion;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A union of split clauses that also carries an ordering.
 */
public interface SplitQuery extends SplitClauseUnion {
    /** @return the {@link  OrderBy} clause of this query, if any */
    @Nullable
    OrderBy getOrderByClause();
}
