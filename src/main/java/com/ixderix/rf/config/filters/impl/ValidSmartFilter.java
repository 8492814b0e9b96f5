/*
 * Wraps a stored smart-filter definition together with the clauses judged valid for it. Id,
 * sequence, name and tag types are read live from the wrapped definition, while the clause list is
 * held here. Both clause getters hand back that held list, so callers reading the definition view
 * see only the valid clauses.
 */
package com.ixderix.rf.config.filters.impl;

import com.google.common.collect.ImmutableList;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;

import java.util.List;

public class ValidSmartFilter extends ReflectionToString implements SmartFilter {
	
	private final SmartFilterDef def;
	/**
	 * Guava immutable list, so the clauses cannot be changed through this object.
	 */
	private final ImmutableList<SmartFilterClause> validClauses;

	public ValidSmartFilter(SmartFilterDef def, List<SmartFilterClause> validClauses) {
		this.def = def;
		this.validClauses = Immutable.immutableListCopy(validClauses);
	}

	@Override
	public Integer getId() {
		return def.getId();
	}

	@Override
	public Integer getSequence() {
		return def.getSequence();
	}

	@Override
	public String getName() {
		return def.getName();
	}

	@Override
	public TagTypes getTagTypes() {
		return def.getTagTypes();
	}


	@Override
	public List<? extends SmartFilterClauseDef> getSmartFilterClauses() {
		// Returns the valid clauses instead of the definition's own clauses, so any clause dropped
		// before construction stays hidden here too.
		return getValidFilterClauses(); // as required by smart filter def
	}

	@Override
	public List<SmartFilterClause> getValidFilterClauses() {
		return validClauses;
	}

	

}
