/*
 * Static quick filter with its JQL parsed and a split query clause.
 */
package com.ixderix.rf.config.filters.quick;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.query.QuickFilterClause;

import java.util.Optional;

public interface StaticFilter extends StaticFilterDef {

	Optional<Clause> optJqlClause();

	QuickFilterClause getSplitClause();

}
