/*
 * Combines one issue clause and one worklog clause into a single split clause that reports both
 * parts.
 */
package com.ixderix.rf.query.split;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * <p> A combined leaf node JQL clause that references both issues AND worklogs with one operator
 *
 */
public final class MixedClause implements SplitClause {

	public final IssueClause issueClause;
	public final WorklogClause worklogClause;

	public MixedClause(IssueClause issueClause, WorklogClause worklogClause) {
		this.issueClause = issueClause;
		this.worklogClause = worklogClause;
	}

	@Override
	public final @NonNull IssueClause getIssueClause() {
		return issueClause;
	}

	@Override
	public final @NonNull WorklogClause getWorklogClause() {
		return worklogClause;
	}

	@Override
	public String toString() {
		// Example: "([JQL:project = X] && [WQL:author = me])".
		return '(' + issueClause.toString() + " && " + worklogClause.toString() + ')';
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		// Two mixed clauses are equal only when both parts are equivalent.
		if (obj instanceof MixedClause) {
			final var other = (MixedClause)obj;
			return Objects.equals(this.worklogClause, other.worklogClause)
				&& Objects.equals(this.issueClause, other.issueClause);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hash is built from both parts, matching equals.
		return Objects.hash(this.worklogClause, this.issueClause);
	}

}
