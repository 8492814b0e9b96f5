/*
 * Wraps a clause identified as WQL as a split clause that has a worklog part and no issue part,
 * with equality based on clause equivalence.
 */
package com.ixderix.rf.query.split;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.cmp.ClauseEquivalence;
import com.ixderix.rf.util.jql.JqlToString;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A meaningful leaf node WQL clause (does not contain "AND" or "OR"), having been identified as a WQL element
 *
 */
public final class WorklogClause implements SplitClause {

	private final Clause wqlClause;

	public WorklogClause(Clause wqlClause) {
		this.wqlClause = wqlClause;
	}

	@Override
	public final @Nullable IssueClause getIssueClause() {
		// A worklog clause never has an issue part.
		return null;
	}

	@Override
	public final @NonNull WorklogClause getWorklogClause() {
		return this;
	}

	public Clause getWqlClause() {
		return wqlClause;
	}

	@Override
	public final boolean equals(@Nullable Object obj) {
		// Compares with ClauseEquivalence, and only against another WorklogClause.
		if (obj instanceof WorklogClause) {
			final var other = (WorklogClause)obj;
			return ClauseEquivalence.CLAUSE_EQ.equivalent(this.wqlClause, other.wqlClause);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Hash is based on the same equivalence, so equal clauses hash alike.
		return ClauseEquivalence.CLAUSE_EQ.hash(this.wqlClause);
	}

	@Override
	public final String toString() {
		final var sb = new StringBuilder();
		sb.append("[WQL:");
		// Falls back to a reflective dump when the clause renders as blank JQL.
		sb.append(
			Optional.of(wqlClause)
			.map(JqlToString::clauseToString)
			.filter(StringUtils::isNotBlank)
			.orElseGet(() -> ReflectionToString.toString(wqlClause))
		);
		sb.append(']');
		return sb.toString();
	}

}
