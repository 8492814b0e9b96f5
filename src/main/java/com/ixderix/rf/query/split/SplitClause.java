package com.ixderix.rf.query.split;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * <p> The info for a parsed clause: its issue part and/or its worklog (WQL) part.
 *
 * <p> Equality is by clause shape, so the {@link #equals} and {@link #hashCode()} methods follow suit.
 */
public interface SplitClause {
	/**
	 * Null when there is no issue part. IssueClause returns itself, WorklogClause returns null,
	 * and MixedClause returns both parts.
	 */
	@Nullable
	public abstract IssueClause getIssueClause();
	@Nullable
	public abstract WorklogClause getWorklogClause();
	public default Optional<IssueClause> optIssueClause() {
		return Optional.ofNullable(getIssueClause());
	}
	public default Optional<WorklogClause> optWorklogClause() {
		return Optional.ofNullable(getWorklogClause());
	}
	public default boolean hasIssueClause() {
		return null != getIssueClause();
	}
	public default boolean hasWorklogClause() {
		return null != getWorklogClause();
	}
	/**
	 * Redeclared abstract so every implementation must supply its own shape-based equals and
	 * hashCode.
	 */
	@Override
	public abstract boolean equals(@Nullable Object obj);
	@Override
	public abstract int hashCode();
}
