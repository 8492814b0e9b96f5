/*
 * Holds a parsed input query together with its split clauses, exposing the split list and the
 * query's ORDER BY to SplitQuery users.
 */
package com.ixderix.rf.query;

import com.atlassian.query.order.OrderBy;
import com.google.common.collect.ImmutableList;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.util.ReflectionToString;

import org.eclipse.jdt.annotation.Nullable;

/**
 * <p> An input query together with the {@link SplitClause}s it was split into.
 */
public class WorkingQuery extends ReflectionToString implements SplitQuery {

	private final JqlQuery inputQuery;
	private final SplitClauseUnion splitClauses;

	private WorkingQuery(JqlQuery inputQuery, SplitClauseUnion splitClauses) {
		this.inputQuery = inputQuery;
		this.splitClauses = splitClauses;
	}

	/**
	 * Returns null for an empty query, so callers must null-check the result.
	 */
	@Nullable
	public static WorkingQuery of(JqlQuery inputQuery, SplitClauseUnion splitClauses) {
		if (JqlHelper.isEmptyQuery(inputQuery)) {
			return null;
		}
		return new WorkingQuery(inputQuery, splitClauses);
	}

	/**
	 * Skips the emptiness check and always builds an instance, even for an empty query.
	 */
	public static WorkingQuery ofNonNull(JqlQuery inputQuery, SplitClauseUnion splitClauses) {
		return new WorkingQuery(inputQuery, splitClauses);
	}

	public JqlQuery getInputQuery() {
		return inputQuery;
	}

	/**
	 * Delegates to the stored union, so the list keeps the union's order.
	 */
	@Override
	public ImmutableList<SplitClause> asSplitClauseList() {
		return splitClauses.asSplitClauseList();
	}

	// The sorts come from the input query; null if it has none
	@Override
	@Nullable
	public OrderBy getOrderByClause() {
		final var orderByClause = getInputQuery().getOrderByClause();
		// An OrderBy object that holds no sorts is also treated as absent.
		if (JqlHelper.hasSearchSorts(orderByClause)) {
			return orderByClause;
		}
		return null;
	}

}
