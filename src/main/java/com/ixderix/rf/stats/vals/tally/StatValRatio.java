/*
 * Abstract base for tallies built from two simple tallies, a dividend and a divisor. Subclasses
 * supply the readers, while both filter accessors are final and answer from the divisor alone.
 */
package com.ixderix.rf.stats.vals.tally;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.query.split.SplitClauseUnion;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public abstract class StatValRatio extends StatValTally {

    /**
     * Both are kept for subclasses; the dividend plays no part in filtering here.
     */
    protected final StatValSimple divident, divisor;

    protected StatValRatio(StatValSimple divident, StatValSimple divisor) {
        this.divident = divident;
        this.divisor = divisor;
    }

    /*
     * Only the divisor clauses are used as filter clauses.
     */

    @Override
    public final Optional<SplitClauseUnion> getFilterSplitClauses() {
        return divisor.getFilterSplitClauses();
    }

    @Override
    public final @Nullable Clause getFilterClauses() {
        return divisor.getFilterClauses();
    }

}
