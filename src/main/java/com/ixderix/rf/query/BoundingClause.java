package com.ixderix.rf.query;

import com.ixderix.rf.query.split.ImmutableSplitClauseUnion;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.SplitClauseUnion;

/**
 * Clauses from the bounding query. Never empty.
 */
public final class BoundingClause extends ImmutableSplitClauseUnion {
    /**
     * The never-empty rule is checked by this assertion only when assertions are enabled.
     */
    public BoundingClause(final SplitClauseUnion splitClauses) {
        super(splitClauses);
        assert splitClauses.isNotEmpty();
    }

    public BoundingClause(final SplitClause splitClause) {
        super(splitClause);
    }

    /**
     * Reports non-empty unconditionally, per the class contract, whatever the superclass would
     * compute.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }
}
