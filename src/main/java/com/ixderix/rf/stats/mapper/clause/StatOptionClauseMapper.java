package com.ixderix.rf.stats.mapper.clause;

import com.atlassian.query.clause.Clause;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A general interface to a function object that maps stat values to JQL clauses
 * @param <T>
 *            The type of the stat value
 */
public interface StatOptionClauseMapper<T> {

	/**
	 * A null value is the no-value bucket. An empty result means no clause could be built for the
	 * value.
	 */
	Optional<Clause> getClause(String clauseName, @Nullable T value);

}
