/*
 * Pairs a validated filter clause's text and parsed form with the split clauses derived from it,
 * and offers a shared empty instance.
 */
package com.ixderix.rf.query;

import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidClause;

public final class ValueFilterClause extends JqlFilterSplitClauses {

	public static final ValueFilterClause EMPTY_FILTER_CLAUSE = new ValueFilterClause();

	private final ValidClause inputJql;

	public ValueFilterClause(ValidClause inputJql, SplitClauseUnion splitClauses) {
		// The parsed clause goes to the superclass while the whole ValidClause is kept for
		// getInput.
		super(Utils.nn(inputJql.parsedClause), splitClauses);
		this.inputJql = inputJql;
	}

	// For the EMPTY_FILTER_CLAUSE constant
	private ValueFilterClause() {
		// The empty constant carries the empty ValidClause and relies on the superclass's
		// no-argument constructor.
		this.inputJql = ValidClause.EMPTY;
	}

	public ValidClause getInput() {
		return inputJql;
	}

}
