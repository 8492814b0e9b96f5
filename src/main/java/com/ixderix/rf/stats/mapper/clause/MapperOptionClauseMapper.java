/*
 * Turns a stat value into a JQL where clause by asking a StatisticsMapper to apply its search URL
 * suffix to an empty SearchRequest, then passing the resulting where clause through an adjustment
 * function. The empty request is reused until the mapper returns it with a where clause set; after
 * that, each call uses a fresh request. A RuntimeException from the mapper, a null result or a
 * missing where clause gives an empty Optional.
 */
package com.ixderix.rf.stats.mapper.clause;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

public class MapperOptionClauseMapper<T> implements StatOptionClauseMapper<T> {

	private final StatisticsMapper<@Nullable T> statsMapper;
	/**
	 * Applied last to each produced clause; the constructor substitutes identity when null is
	 * passed.
	 */
	private final Function<Clause, Clause> adjustClause;

	private @Nullable SearchRequest cachedEmptySearchRequest = new SearchRequest();

	/**
	 * @param adjustClause
	 *            if null is passed: identity
	 */
	public MapperOptionClauseMapper(StatisticsMapper<@Nullable T> statsMapper, //
			@Nullable Function<Clause, Clause> adjustClause) {
		this.statsMapper = statsMapper;
		this.adjustClause = null == adjustClause ? c -> c : adjustClause;
	}

	public MapperOptionClauseMapper(StatisticsMapper<@Nullable T> statsMapper) {
		this(statsMapper, null);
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
			resultRequest = this.statsMapper.getSearchUrlSuffix(value, emptySearchRequest);
		} catch (RuntimeException e) {
			return Optional.empty();
		}
		// The mapper wrote into the shared request, so dropping it makes later calls allocate
		// their own empty request.
		if (null != resultRequest && resultRequest == this.cachedEmptySearchRequest //
				&& null != resultRequest.getQuery().getWhereClause()) {
			this.cachedEmptySearchRequest = null;
		}
		return Optional.ofNullable(resultRequest) //
				.map(SearchRequest::getQuery) //
				.map(Query::getWhereClause) //
				.map(this.adjustClause);
	}

}
