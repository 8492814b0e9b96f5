/*
 * Translates selected option keys into a JQL clause by asking a Jira StatisticsMapper, for each
 * key, to build a search request and then taking that request's where clause. getOptionsClause
 * picks an ANY, ALL or NONE builder from the match mode. All three builders share mapToClauses,
 * which converts keys one at a time, passes each clause through adjustClause and records whether
 * any key mapped to the empty value. ANY joins the clauses with OR, ALL joins them with AND, and
 * NONE negates their OR and may OR a clause for the empty value back in.
 */
package com.ixderix.rf.filters.options.clause;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.ixderix.rf.filters.options.FilterMatchMode;
import com.ixderix.rf.filters.options.NonEmptyOption;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

public final class StatsMapperOptionKeysClauseMapper<T> extends ReflectionToString implements OptionKeysClauseMapper
{
	private final static Logger log = Utils.getLogger( StatsMapperOptionKeysClauseMapper.class );

	private final StatisticsMapper<@Nullable T> mapper;
	private final Set<FilterMatchMode> allowedMatchModes;
	/**
	 * True when the option says the field never holds empty values. NONE then skips the
	 * empty-value clause, and a null value from a key is logged as unexpected.
	 */
	private final boolean fieldCannotBeEmpty;
	/**
	 * Applied to every clause the mapper produces, including the empty-value clause, and the
	 * identity when none is given.
	 */
	private final Function<Clause,Clause> adjustClause;

	public StatsMapperOptionKeysClauseMapper( final StatisticsMapper<@Nullable T> mapper, final Set<FilterMatchMode> allowedMatchModes, final NonEmptyOption nonEmptyFieldOption, final @Nullable Function<Clause,Clause> adjustClause )
	{
		this.mapper = mapper;
		this.allowedMatchModes = allowedMatchModes;
		this.fieldCannotBeEmpty = NonEmptyOption.CANNOT_HAVE_EMPTY_VALUES == nonEmptyFieldOption;
		this.adjustClause = null == adjustClause ? c -> c : adjustClause;
	}

	public StatsMapperOptionKeysClauseMapper( final StatisticsMapper<@Nullable T> mapper, final Set<FilterMatchMode> allowedMatchModes, final NonEmptyOption nonEmptyFieldOption )
	{
		this( mapper, allowedMatchModes, nonEmptyFieldOption, null );
	}

	@Override
	public Set<FilterMatchMode> getMatchModes()
	{
		return allowedMatchModes;
	}

	@Override
	public @Nullable Clause getOptionsClause( final String clauseName, final Set<@Nullable String> selectedOptionKeys, final FilterMatchMode matchMode )
	{
		final BiFunction<String,Set<@Nullable String>,@Nullable Clause> optionClauseFunction = selectClauseFunction( matchMode );
		return optionClauseFunction.apply( clauseName, selectedOptionKeys );
	}

	private BiFunction<String,Set<@Nullable String>,@Nullable Clause> selectClauseFunction( final FilterMatchMode matchMode )
	{
		// A mode outside the allowed set is not rejected; it falls through to the ANY builder
		// below.
		if ( allowedMatchModes.contains( matchMode ) )
	 	{
			switch ( matchMode )
			{
				case ANY:
					return this::getAnyOptionsClause;
				case ALL:
					return this::getAllOptionsClause;
				case NONE:
					return this::getNoneOptionsClause;
				default:
					// Reached only for an allowed mode other than the three handled here.
					throw new AssertionError( matchMode );
			}
		}

		return this::getAnyOptionsClause;
	}

	private @Nullable Clause getAnyOptionsClause( final String clauseName, final Set<@Nullable String> selectedOptionKeys )
	{
		// Returns null both for an empty selection and when no key could be mapped to a clause.
		if ( selectedOptionKeys.isEmpty() ) return null;

		final List<Clause> clauses = mapToClauses( selectedOptionKeys ).getLeft();
		if ( clauses.isEmpty() ) return null;

		// A lone clause is returned unwrapped rather than as a one-child OrClause.
		if ( clauses.size() == 1 ) return clauses.get( 0 );

		return new OrClause( clauses );
	}

	private @Nullable Clause getAllOptionsClause( final String clauseName, final Set<@Nullable String> selectedOptionKeys )
	{
		if ( selectedOptionKeys.isEmpty() ) return null;

		final List<Clause> clauses = mapToClauses( selectedOptionKeys ).getLeft();
		if ( clauses.isEmpty() ) return null;

		if ( clauses.size() == 1 ) return clauses.get( 0 );

		return new AndClause( clauses );
	}

	/**
	 * Enumerate the positive values which should not match, then negate the entire
	 * clause, also matching empty values unless the field cannot be empty.
	 */
	private @Nullable Clause getNoneOptionsClause( final String clauseName, final Set<@Nullable String> selectedOptionKeys )
	{
		if ( selectedOptionKeys.isEmpty() ) return null;

		final Pair<List<Clause>,Boolean> mappedClauses = mapToClauses( selectedOptionKeys );
		final List<Clause> clauses = mappedClauses.getLeft();
		final boolean hasEmptyValueClause = mappedClauses.getRight();

		if ( clauses.isEmpty() ) return null;

		final NotClause negativeClause;
		if ( clauses.size() == 1 ) negativeClause = new NotClause( clauses.get( 0 ) );
		else negativeClause = new NotClause( new OrClause( clauses ) );

		// If a selected key already produced the empty-value clause, or the field is never empty,
		// the negation alone is returned. Otherwise selecting "A" and "B" gives NOT (A OR B) OR
		// <empty-value clause>, so items with no value still match.
		if ( hasEmptyValueClause || fieldCannotBeEmpty ) return negativeClause;

		try
		{
			// Passing null to the mapper asks it for the empty-value clause, and a fresh
			// SearchRequest keeps that clause independent of any earlier query.
			final SearchRequest request = mapper.getSearchUrlSuffix( null, new SearchRequest() );
			if ( null == request )
			{
				log.debug( "Stats mapper {} returned null when mapping NULL value", mapper );
				return negativeClause;
			}

			final Clause emptyValueClause = request.getQuery().getWhereClause();
			if ( null == emptyValueClause )
			{
				log.debug( "Stats mapper {} return no clause when mapping NULL value", mapper );
				return negativeClause;
			}

			final Clause adjustedEmptyValueClause = adjustClause.apply( emptyValueClause );
			return new OrClause( negativeClause, adjustedEmptyValueClause );
		}
		catch ( final RuntimeException e )
		{
			// Any failure while building the empty-value part still yields the plain negation
			// instead of losing the whole clause.
			log.warn( "Unexpected exception", e );
			log.debug( "Encountered exception mapping NULL key with statistics mapper {}", mapper );
			return negativeClause;
		}
	}

	/**
	 * Returns the adjusted clauses in the set's iteration order, plus a flag that tells
	 * getNoneOptionsClause whether the empty-value clause is already among them.
	 */
	private Pair<List<Clause>,Boolean> mapToClauses( final Set<@Nullable String> selectedOptionKeys )
	{
		final List<Clause> clauses = new ArrayList<>();
		boolean hasEmptyValueClause = false;
		// One base request is reused across all keys; the reset further down keeps the keys apart.
		final SearchRequest cachedRequest = new SearchRequest();
		for ( final String key : selectedOptionKeys )
		{
			try
			{
				// A null key becomes a null value, which the mapper turns into the clause for an
				// empty field. A non-null key that the mapper decodes to null sets the flag in the
				// same way.
				final @Nullable T value = null == key ? null : mapper.getValueFromLuceneField( key );
				final SearchRequest request = mapper.getSearchUrlSuffix( value, cachedRequest );
				if ( null == request )
				{
					log.debug( "Stats mapper {} returned null when mapping '{}' (key='{}')", mapper, value, key );
					continue;
				}

				final Clause clause = request.getQuery().getWhereClause();
				if ( null == clause )
				{
					log.debug( "Stats mapper {} return no clause when mapping '{}' (key='{}')", mapper, value, key );
					continue;
				}

				final Clause adjustedClause = adjustClause.apply( clause );
				clauses.add( adjustedClause );
				if ( null == value )
				{
					hasEmptyValueClause = true;
					if ( fieldCannotBeEmpty )
					{
						// A null value on a field declared never-empty is only logged, and its
						// clause is still kept.
						log.warn( "Found unexpected null value for key {} and stats mapper {}, mapped to '{}'", key, mapper, clause );
					}
				}
				// If the mapper filled in and returned the shared request itself, its query is
				// reset to JqlQuery.EMPTY after the clause is read, so the next key does not start
				// from this key's query.
				if ( request == cachedRequest )
				{
					cachedRequest.setQuery( JqlQuery.EMPTY );
				}
			}
			catch ( final RuntimeException e )
			{
				// A failing key is logged and skipped, and the loop goes on with the remaining
				// keys.
				log.warn( "Unexpected exception", e );
				log.debug( "Encountered exception mapping key '{}' with statistics mapper {}", key, mapper );
			}
		}

		return Utils.nn( Pair.of( clauses, hasEmptyValueClause ) );
	}
}
