/*
 * Stored static filter extended with its parsed JQL clause and a split query clause. It follows
 * the same construction and assertion pattern as the smart-filter clause.
 */
package com.ixderix.rf.config.filters.impl;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.query.QuickFilterClause;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ValidStaticFilter extends StoredStaticFilter implements StaticFilter {

	private final Optional<Clause> jqlClause;
	private final QuickFilterClause splitClause;

	public ValidStaticFilter(StaticFilterDef def, Optional<Clause> jqlClause, QuickFilterClause splitClause) {
		// The superclass takes label before color, which is the reverse of the clause class's
		// colour-then-label order.
		super(def.getId(),def.getLabel(),def.getColor(),def.getJql(),def.getSequence());
		this.jqlClause=jqlClause;
		this.splitClause=splitClause;
		// Under assertions, blank JQL must mean no parsed clause, and present JQL must mean a
		// parsed clause and a non-empty split clause.
		assert jqlClause.isPresent() != StringUtils.isBlank(getJql()) : this;
		assert jqlClause.isPresent() != splitClause.isEmpty() : this;
	}

	@Override
	public Optional<Clause> optJqlClause() {
		return jqlClause;
	}

	@Override
	public QuickFilterClause getSplitClause() {
		return splitClause;
	}

}
