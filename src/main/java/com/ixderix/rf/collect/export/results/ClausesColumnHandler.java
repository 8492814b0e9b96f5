package com.ixderix.rf.collect.export.results;

import com.ixderix.rf.query.split.IssueClause;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A column whose cells depend on which issues match its JQL clauses. The ids matching all such
 * clauses are looked up at once and handed to every handler before rendering.
 */
public interface ClausesColumnHandler {
	Collection<IssueClause> getJqlClauses();

	void setMatchingIssueIds(Map<IssueClause, Set<Long>> matchingIssueIds);
}
