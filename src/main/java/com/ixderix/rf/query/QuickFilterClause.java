/*
 * Split clause union built from a quick filter, optionally keeping the original JQL clause and a
 * worklog flag. Only the constructor taking a boolean sets isWorklogClause; the others leave it
 * null, so null means unknown rather than false. forStaticFilter turns a static filter into either
 * a clause carrying its input or the shared empty instance.
 */
package com.ixderix.rf.query;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.query.split.ImmutableSplitClauseUnion;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.SplitClauseUnion;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Clauses from the quick filter query..
 */
public final class QuickFilterClause extends ImmutableSplitClauseUnion {
    /**
     * Shared instance with no input and no split clauses, returned for static filters without JQL.
     */
    public static final QuickFilterClause EMPTY_FILTER_CLAUSE = new QuickFilterClause();

    private final @Nullable Clause input;
    public final @Nullable Boolean isWorklogClause;

    public QuickFilterClause(final Clause input, final SplitClauseUnion splitClauses) {
        super(splitClauses);
        this.input = input;
        this.isWorklogClause = null;
    }

    public QuickFilterClause(final @Nullable Clause input, final SplitClause splitClauses,
            final boolean isWorklogClause) {
        super(splitClauses);
        this.input = input;
        this.isWorklogClause = isWorklogClause;
    }

    /**
     * Keeps the input clause but contributes no split clauses, so the union is empty.
     */
    public QuickFilterClause(final Clause input) {
        super(SplitClauseUnion.empty());
        this.input = input;
        this.isWorklogClause = null;
    }

    public QuickFilterClause(final SplitClause splitClause) {
        super(splitClause);
        this.input = null;
        this.isWorklogClause = null;
    }

    public QuickFilterClause(final SplitClauseUnion splitClauses) {
        super(splitClauses);
        this.input = null;
        this.isWorklogClause = null;
    }

    private QuickFilterClause() {
        super(SplitClauseUnion.empty());
        this.input = null;
        this.isWorklogClause = null;
    }

    public static QuickFilterClause forStaticFilter(final StaticFilter staticFilter) {
        // With JQL present, pairs it with the filter's split clause; otherwise it asserts that the
        // split clause is empty too and returns the shared empty instance, so without assertions a
        // non-empty split clause lacking JQL is not kept.
        return staticFilter.optJqlClause()
                .map(jqlClause -> new QuickFilterClause(jqlClause, staticFilter.getSplitClause()))
                .orElseGet(() -> {
                    assert staticFilter.getSplitClause().isEmpty() : staticFilter;
                    return EMPTY_FILTER_CLAUSE;
                });
    }

    public @Nullable Clause getInput() {
        return input;
    }
}
