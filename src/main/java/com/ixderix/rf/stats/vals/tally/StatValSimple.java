package com.ixderix.rf.stats.vals.tally;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.query.split.SplitClauseUnion;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Base for tallies that do not split by value. Subclasses override the two methods below to add
 * value clauses.
 */
public abstract class StatValSimple extends StatValTally {

    /*
     * By default there are no value clauses and no splitting by value.
     */

    @Override
    public Optional<SplitClauseUnion> getValueSplitClauses() {
        return Optional.empty();
    }

    @Override
    public @Nullable Clause getValueClauses() {
        return null;
    }

}
