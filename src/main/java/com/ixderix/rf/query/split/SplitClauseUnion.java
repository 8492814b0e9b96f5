/*
 * Read-only view of an ordered list of split clauses, with queries derived from that list and
 * factories that build ImmutableSplitClauseUnion.
 */
package com.ixderix.rf.query.split;

import com.google.common.collect.ImmutableList;
import com.ixderix.rf.util.Immutable;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface SplitClauseUnion {

	public abstract ImmutableList<SplitClause> asSplitClauseList();

	public default boolean isEmpty() {
		return asSplitClauseList().isEmpty();
	}

	public default boolean isNotEmpty() {
		return !isEmpty();
	}

	public default Stream<SplitClause> stream(){
		return asSplitClauseList().stream();
	}

	/**
	 * True only for exactly one clause.
	 */
	public default boolean hasSingleSplitClause() {
		return asSplitClauseList().size() == 1;
	}

	/**
	 * Empty for both zero and two or more clauses.
	 */
	public default Optional<SplitClause> getUniqueSplitClause() {
		final var list = asSplitClauseList();
		if (list.size() == 1) {
			return Optional.of(list.get(0));
		}
		return Optional.empty();
	}

	/**
	 * True if at least one element has a worklog part, which includes mixed clauses.
	 */
	public default boolean hasWorklogClauses() {
		return !isEmpty() && stream().anyMatch(SplitClause::hasWorklogClause);
	}

	public default boolean hasIssueClauses() {
		return !isEmpty() && stream().anyMatch(SplitClause::hasIssueClause);
	}

	/**
	 * Varargs are copied into an immutable list, so later changes to the array are not seen.
	 */
	static SplitClauseUnion of(SplitClause... elements) {
		return new ImmutableSplitClauseUnion(Immutable.immutableListCopy(elements));
	}

	static SplitClauseUnion of(List<SplitClause> input) {
		return new ImmutableSplitClauseUnion(input);
	}

	static SplitClauseUnion of(SplitClause element) {
		return new ImmutableSplitClauseUnion(element);
	}

	/**
	 * Always returns the same shared instance.
	 */
	static SplitClauseUnion empty() {
		return ImmutableSplitClauseUnion.EMPTY;
	}

}
