/*
 * Stored smart-filter clause extended with its parsed JQL clause and a split query clause. The
 * definition's fields are copied into the stored superclass. The constructor's assertions tie the
 * three JQL forms together.
 */
package com.ixderix.rf.config.filters.impl;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.query.QuickFilterClause;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ValidSmartFilterClause extends StoredSmartFilterClause implements SmartFilterClause {

	private final Optional<Clause> jqlClause;
	private final QuickFilterClause splitClause;

	public ValidSmartFilterClause(SmartFilterClauseDef def, Optional<Clause> jqlClause, QuickFilterClause splitClause) {
		super(def.getId(), def.getCssColor(), def.getLabel(), def.getJql(), def.getSequence());
		this.jqlClause=jqlClause;
		this.splitClause=splitClause;
		// With assertions enabled, a parsed clause must be present exactly when the clause's JQL
		// is non-blank; the failure message is this object's reflective string.
		assert jqlClause.isPresent() != StringUtils.isBlank(getJql()) : this;
		// Likewise the split clause must be non-empty exactly when a parsed clause is present, so
		// blank JQL yields no parsed clause and an empty split clause.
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
