/*
 * Binds a date-searchable issue field to its precision and JQL clause name. It turns date bounds
 * into an IssueClause used for query splitting, through the shared date-range clause builder. The
 * filter key is derived from the field itself, so two handlers for the same field share one key.
 */
package com.ixderix.rf.filters.date;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.IssueFieldFilterHandler;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.web.rest.beans.DateBoundsBean;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Represents a date search issue field, used to create dynamic filter options containing date ranges.
 */
public class IssueFieldDateFilterHandler extends ReflectionToString
		implements DynamicFilterDateHandler, IssueFieldFilterHandler {
	private final DynamicFilterKey key;
	private final NavigableField field;
	private final DateSearchType dateSearchType;
	private final String jqlClauseName;

	public IssueFieldDateFilterHandler(NavigableField field, DateSearchType dateSearchType, String jqlClauseName) {
		this.key = DynamicFilterKey.jiraField(field);
		this.field = field;
		this.dateSearchType = dateSearchType;
		this.jqlClauseName = jqlClauseName;
	}

	@Override
	public DynamicFilterKey getKey() {
		return key;
	}

	@Override
	public DateSearchType getDateSearchType() {
		return dateSearchType;
	}

	@Override
	public Field getJiraField() {
		return field;
	}

	@Override
	public @Nullable IssueClause getSplitClause(DateBoundsBean bounds) {
		Clause jqlClause = DynamicFilterDateHandler.makeDateRangeClause(jqlClauseName, dateSearchType, bounds);
		if (null != jqlClause)
			return new IssueClause(jqlClause);
		else
			return null;
	}
}
