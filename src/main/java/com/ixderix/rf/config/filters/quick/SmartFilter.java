/*
 * Smart filter whose definition has been checked, exposing the clauses that passed.
 */
package com.ixderix.rf.config.filters.quick;

import java.util.List;

public interface SmartFilter extends SmartFilterDef {

	List<SmartFilterClause> getValidFilterClauses();

}
