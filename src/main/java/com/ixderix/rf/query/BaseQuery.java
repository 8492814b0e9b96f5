/*
 * Pairs a saved Jira filter with its wrapped JQL query, its split clauses and optional worklog
 * query information. Split clauses and ordering come from different parts: asSplitClauseList
 * delegates to the union, while getOrderByClause reads the JQL query. GadgetQuery starts from this
 * object and intersects its other clause sources into it.
 */
package com.ixderix.rf.query;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.query.order.OrderBy;
import com.google.common.collect.ImmutableList;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

public final class BaseQuery extends ReflectionToString implements SplitQuery {
    private final SearchRequest jiraFilter;
    private final JqlQuery jiraFilterQuery;
    private final SplitClauseUnion splitClauses;
    /**
     * The Optional itself is never null here; an empty Optional, rather than null, signals that
     * there is no worklog information.
     */
    private final @NonNullByDefault(DefaultLocation.FIELD) Optional<WorklogQueryInfo> worklogQueryInfo;

    @NonNullByDefault(DefaultLocation.PARAMETER)
    public BaseQuery(SearchRequest jiraFilter,
            JqlQuery jiraFilterQuery, SplitClauseUnion splitClauses, Optional<WorklogQueryInfo> worklogQueryInfo) {
        this.jiraFilter = jiraFilter;
        this.jiraFilterQuery = jiraFilterQuery;
        this.splitClauses = splitClauses;
        this.worklogQueryInfo = worklogQueryInfo;
    }

    public SearchRequest getJiraFilter() {
        return jiraFilter;
    }

    public Long getJiraFilterId() {
        // Routes the possibly null filter id through Utils.nn to give a non-null Long, so callers
        // rely on the filter having an id.
        return Utils.nn(jiraFilter.getId());
    }

    public JqlQuery getJiraFilterQuery() {
        return jiraFilterQuery;
    }

    @Override
    public ImmutableList<SplitClause> asSplitClauseList() {
        return splitClauses.asSplitClauseList();
    }

    @Override
    public @Nullable OrderBy getOrderByClause() {
        // Ordering comes only from the wrapped JQL, never from the split clauses, and it may be
        // null.
        return getJiraFilterQuery().getOrderByClause();
    }

    public @NonNullByDefault(DefaultLocation.RETURN_TYPE) Optional<WorklogQueryInfo> getWorklogQueryInfo() {
        return worklogQueryInfo;
    }
}
