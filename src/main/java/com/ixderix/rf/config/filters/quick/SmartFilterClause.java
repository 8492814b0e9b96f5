/*
 * Smart-filter clause with its JQL parsed, plus a split query clause.
 */
package com.ixderix.rf.config.filters.quick;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.query.QuickFilterClause;

import java.util.Optional;

public interface SmartFilterClause extends SmartFilterClauseDef {

	/**
	 * Empty when the clause has no usable JQL.
	 */
	Optional<Clause> optJqlClause();

	QuickFilterClause getSplitClause();

}
