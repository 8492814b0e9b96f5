/*
 * Builds a text filter for a clause known only by its ClauseInformation, not by an issue field.
 * The constructor fixes the clause's primary JQL name and picks the search type from the operators
 * the clause supports. getSplitClause then turns query text into an issue-level clause through the
 * shared makeTextClause helper.
 */
package com.ixderix.rf.filters.text;

import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.ClauseInformation;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operator.Operator;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public final class GlobalTextFilterHandler extends ReflectionToString implements DynamicFilterTextHandler {

	private final DynamicFilterKey key;
	private final TextSearchType textSearchType;
	private final Msg displayName;
	private final String jqlClauseName;

	public GlobalTextFilterHandler(DynamicFilterKey key, Msg displayName,
			ClauseInformation clauseInfo) {
		// Only text-typed clauses are expected; this check runs only when assertions are enabled.
		assert JiraDataTypes.TEXT.equals(clauseInfo.getDataType()) :
			ReflectionToString.toString(clauseInfo);

		this.key = key;
		this.displayName = displayName;
		this.jqlClauseName = Utils.nn(clauseInfo.getJqlClauseNames().getPrimaryName());

		// LIKE is checked first, so a clause supporting both operators gets FULL_TEXT. A clause
		// with neither operator fails construction even when assertions are disabled.
		if (clauseInfo.getSupportedOperators().contains(Operator.LIKE)) {
			textSearchType = TextSearchType.FULL_TEXT;
		} else if (clauseInfo.getSupportedOperators().contains(Operator.EQUALS)) {
			textSearchType = TextSearchType.EXACT_TEXT;
		} else {
			throw new AssertionError(ReflectionToString.toString(clauseInfo));
		}
	}

	@Override
	public DynamicFilterKey getKey() {
		return key;
	}

	@Override
	public TextSearchType getTextSearchType() {
		return textSearchType;
	}

	@Override
	public Msg getDisplayName() {
		return displayName;
	}

	/**
	 * Yields null for a blank query, leaving no clause to wrap.
	 */
	@SuppressWarnings("null")
	@Override
	public @Nullable IssueClause getSplitClause(@Nullable String textQuery) {
		Clause jqlClause = DynamicFilterTextHandler.makeTextClause(
				jqlClauseName, textSearchType, textQuery);

		if (null == jqlClause) {
			return null;
		}

		return new IssueClause(jqlClause);
	}

}
