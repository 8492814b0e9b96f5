/*
 * Builds a text filter bound to one navigable issue field. The caller, such as TextSearchHelper,
 * resolves the search type and the unique JQL clause name beforehand. getSplitClause turns query
 * text into an issue-level clause through makeTextClause.
 */
package com.ixderix.rf.filters.text;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.IssueFieldFilterHandler;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.util.ReflectionToString;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A filter issue field that filters an issue field by querying for an entry containing the text
 * field.
 */
public final class IssueFieldTextFilterHandler extends ReflectionToString
		implements DynamicFilterTextHandler, IssueFieldFilterHandler {

	private final DynamicFilterKey key;
	private final NavigableField field;
	private final TextSearchType textSearchType;
	private final String jqlClauseName;

	public IssueFieldTextFilterHandler(NavigableField field, TextSearchType textSearchType,
			String jqlClauseName) {

		// The filter key is derived from the field itself rather than passed in.
		key = DynamicFilterKey.jiraField(field);
		this.field = field;
		this.textSearchType = textSearchType;
		this.jqlClauseName = jqlClauseName;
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
	public Field getJiraField() {
		return field;
	}

	/**
	 * Yields null for a blank query; otherwise the clause uses the pre-resolved clause name and
	 * this field's operator.
	 */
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
