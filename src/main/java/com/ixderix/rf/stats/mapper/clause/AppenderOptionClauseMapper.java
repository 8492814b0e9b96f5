/*
 * Turns a stat value into a JQL where clause by letting a SearchRequestAppender append its
 * condition to an empty SearchRequest and reading back the query's where clause. One empty request
 * is reused across calls until the appender is seen to write into it; after that, each call starts
 * from a new request.
 */
package com.ixderix.rf.stats.mapper.clause;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestAppender;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public class AppenderOptionClauseMapper<T> implements StatOptionClauseMapper<T> {

	private final SearchRequestAppender<@Nullable T> appender;

	/**
	 * Shared empty request, reused for each call; it becomes null once the appender returns it
	 * with a where clause set.
	 */
	private @Nullable SearchRequest cachedEmptySearchRequest = new SearchRequest();

	public AppenderOptionClauseMapper(SearchRequestAppender<@Nullable T> appender) {
		this.appender = appender;
	}

	@Override
	public Optional<Clause> getClause(String clauseName, @Nullable T value) {
		SearchRequest emptySearchRequest = this.cachedEmptySearchRequest;
		// if cache was wiped, next time use new empty request as well
		if (null == emptySearchRequest) {
			emptySearchRequest = new SearchRequest();
		}
		final SearchRequest resultRequest;
		try {
			resultRequest = this.appender.appendInclusiveSingleValueClause(value, emptySearchRequest);
		} catch (RuntimeException e) {
			return Optional.empty();
		}
		// The appender modified the shared request in place, so it can no longer serve as an empty
		// starting point.
		if (null != resultRequest && resultRequest == this.cachedEmptySearchRequest //
				&& null != resultRequest.getQuery().getWhereClause()) {
			this.cachedEmptySearchRequest = null;
		}
		return Optional.ofNullable(resultRequest) //
				.map(SearchRequest::getQuery) //
				.map(Query::getWhereClause);
	}

}
