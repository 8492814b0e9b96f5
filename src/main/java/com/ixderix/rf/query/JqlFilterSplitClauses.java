/*
 * Base for split clause unions that keep the JQL clause they were parsed from. The constructor
 * taking a clause expects a non-empty union, checked by assertion. The no-argument form gives an
 * empty union with no input clause.
 */
package com.ixderix.rf.query;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.query.split.ImmutableSplitClauseUnion;
import com.ixderix.rf.query.split.SplitClauseUnion;

import java.util.Optional;

/**
 * Split clauses from a Jql query, with the input clause they came from.
 */
public abstract class JqlFilterSplitClauses extends ImmutableSplitClauseUnion {
    private final Optional<Clause> inputJqlClause;

    protected JqlFilterSplitClauses(final Clause inputJqlClause, final SplitClauseUnion splitClauses) {
        super(splitClauses);
        // Optional.of rejects null, so this constructor requires a real input clause.
        this.inputJqlClause = Optional.of(inputJqlClause);
        assert !splitClauses.isEmpty() : this;
    }

    protected JqlFilterSplitClauses() {
        super(SplitClauseUnion.empty());
        // The empty form has no source clause, so optInputJqlClause is empty.
        this.inputJqlClause = Optional.empty();
    }

    public final Optional<Clause> optInputJqlClause() {
        return this.inputJqlClause;
    }

}
