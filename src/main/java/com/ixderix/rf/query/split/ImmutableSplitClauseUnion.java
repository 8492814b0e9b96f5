/*
 * Immutable list-backed SplitClauseUnion with value equality based on the ordered clause list.
 */
package com.ixderix.rf.query.split;

import com.google.common.collect.ImmutableList;
import com.ixderix.rf.util.Immutable;

import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ImmutableSplitClauseUnion implements SplitClauseUnion {

	/**
	 * Shared empty union returned by SplitClauseUnion.empty().
	 */
	public static final SplitClauseUnion EMPTY = new ImmutableSplitClauseUnion();

	private final ImmutableList<SplitClause> splitClauses;

	// For EMPTY constant
	private ImmutableSplitClauseUnion() {
		this.splitClauses = Immutable.immutableList();
	}

	/**
	 * Takes the source union's list as its own contents.
	 */
	protected ImmutableSplitClauseUnion(SplitClauseUnion source) {
		this.splitClauses = source.asSplitClauseList();
	}

	public ImmutableSplitClauseUnion(SplitClause element) {
		this.splitClauses = Immutable.immutableList(element);
	}

	/**
	 * The input list is copied, so later changes to it do not affect this union.
	 */
	public ImmutableSplitClauseUnion(List<SplitClause> input) {
		this.splitClauses = Immutable.immutableListCopy(input);
	}

	@Override
	public final ImmutableList<SplitClause> asSplitClauseList() {
		return splitClauses;
	}

	@Override
	public @NonNull String toString() {
		return splitClauses.toString();
	}

	/**
	 * Equality is final and order-sensitive, so unions holding the same clauses in a different
	 * order are unequal.
	 */
	@Override
	public final boolean equals(@Nullable Object obj) {
		if (this == obj) return true;

		if (obj instanceof ImmutableSplitClauseUnion) {
			final var other = (ImmutableSplitClauseUnion)obj;
			return Objects.equals(this.splitClauses, other.splitClauses);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the list, consistent with equals.
		return splitClauses.hashCode();
	}
}
