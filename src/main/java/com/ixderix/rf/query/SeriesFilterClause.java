/*
 * Series filter clauses that also keep the validated JQL input. The private constructor backs the
 * shared empty instance, whose input is ValidClause.EMPTY.
 */
package com.ixderix.rf.query;

import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidClause;

/**
 * Clauses from a filter jql query..
 */
public final class SeriesFilterClause extends JqlFilterSplitClauses {
    public static final SeriesFilterClause EMPTY_FILTER_CLAUSE = new SeriesFilterClause();

    private final ValidClause inputJql;

    public SeriesFilterClause(final ValidClause inputJql, final SplitClauseUnion splitClauses) {
        // Needs a parsed clause: Utils.nn passes it on as non-null to the superclass, which wraps
        // it with Optional.of.
        super(Utils.nn(inputJql.parsedClause), splitClauses);
        this.inputJql = inputJql;
    }

    private SeriesFilterClause() {
        super();
        this.inputJql = ValidClause.EMPTY;
    }

    public ValidClause getInput() {
        return inputJql;
    }
}
