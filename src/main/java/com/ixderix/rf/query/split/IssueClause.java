/*
 * Wraps a plain issue JQL clause as a split clause that has an issue part and no worklog part,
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
 * A meaningful leaf node JQL clause (does not contain "AND" or "OR"),
 * that does not reference worklogs either
 *
 */
public final class IssueClause implements SplitClause {

	public final Clause jqlClause;

	public IssueClause(Clause jqlClause) {
		this.jqlClause = jqlClause;
	}

	/**
	 * Same value as the public field.
	 */
	public final Clause getJqlClause() {
		return jqlClause;
	}

	@Override
	public final @NonNull IssueClause getIssueClause() {
		// An issue clause is its own issue part.
		return this;
	}

	@Override
	public final @Nullable WorklogClause getWorklogClause() {
		return null;
	}

	@Override
	public final String toString() {
		final var sb = new StringBuilder();
		sb.append("[JQL:");
		// If the clause renders as blank JQL, a reflective dump is shown instead, so the output is
		// never just "[JQL:]".
		sb.append(
			Optional.of(jqlClause)
			.map(JqlToString::clauseToString)
			.filter(StringUtils::isNotBlank)
			.orElseGet(() -> ReflectionToString.toString(jqlClause))
		);
		sb.append(']');
		return sb.toString();
	}

	@Override
	public final boolean equals(final @Nullable Object obj) {
		// Equality uses ClauseEquivalence rather than Clause.equals, and any non-IssueClause,
		// including a MixedClause, is unequal.
		if (obj instanceof IssueClause) {
			final var other = (IssueClause)obj;
			return ClauseEquivalence.CLAUSE_EQ.equivalent(jqlClause, other.jqlClause);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Uses the same equivalence for hashing, so equivalent clauses collide as HashMap and
		// HashSet require.
		return ClauseEquivalence.CLAUSE_EQ.hash(jqlClause);
	}

}
