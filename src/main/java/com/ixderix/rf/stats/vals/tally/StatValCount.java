package com.ixderix.rf.stats.vals.tally;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.query.split.SplitClauseUnion;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

/**
 * StatValCount extends StatValSimple
 */
public final class StatValCount extends StatValSimple
{

	private final Function<TallyReadersBuilder, ? extends TallyReader> valueReader;
	private final Optional<SplitClauseUnion> filterSplitClauses;
	private final Optional<SplitClauseUnion> valueSplitClauses;
	private final @Nullable Clause filterClause;
	private final @Nullable Clause valueClause;

	/**
	 * Constructs a StatValCount
	 *
	 * @param valueReader
	 *            tally reader
	 * @param filterSplitClauses
	 *            filter split clauses
	 * @param valueSplitClauses
	 *            value split clauses
	 * @param filterClause
	 *            filter query clause
	 * @param valueClause
	 *            value query clause
	 */
	public StatValCount(Function<TallyReadersBuilder, ? extends TallyReader> valueReader, //
			@Nullable SplitClauseUnion filterSplitClauses, @Nullable SplitClauseUnion valueSplitClauses, //
			@Nullable Clause filterClause, @Nullable Clause valueClause)
	{
		this.valueReader = valueReader;
		// Null clauses are stored as empty Optionals. Unlike StatValNumeric, an empty union is
		// kept as present.
		this.filterSplitClauses = Optional.ofNullable(filterSplitClauses);
		this.valueSplitClauses = Optional.ofNullable(valueSplitClauses);
		this.filterClause = filterClause;
		this.valueClause = valueClause;
	}

	/**
	 * @param valueReader
	 *            tally reader
	 * @param filterSplitClauses
	 *            filter split clauses
	 * @param filterClause
	 *            filter query clause
	 */
	public StatValCount(Function<TallyReadersBuilder, ? extends TallyReader> valueReader, //
			@Nullable SplitClauseUnion filterSplitClauses, @Nullable Clause filterClause)
	{
		// A count built this way has no value split clauses and no value clause.
		this(valueReader, filterSplitClauses, null, filterClause, null);
	}

	/**
	 * @return StatValCount for issue count
	 */
	public static StatValCount issueCount()
	{
		// Counts every hit of the builder it is given, with no filter of its own.
		return new StatValCount(TallyReadersBuilder::hitCount, null, null);
	}

	/**
	 * @return StatValCount for worklog count
	 */
	public static StatValCount worklogCount()
	{
		return new StatValCount(b -> b.worklog().entryCount(), null, null);
	}

	/**
	 * @param numericValue
	 *            the numeric value whose values are counted
	 * @param valueSplitClauses
	 *            value split clauses
	 *
	 * @return StatValCount for counting the number of values
	 */
	public static StatValCount valueCount(StatValNumeric<? extends TallyReadersBuilder.NumberTotalsBuilder> numericValue, //
			Optional<SplitClauseUnion> valueSplitClauses)
	{
		// The numeric must not already carry value split clauses, because the count supplies them.
		// This is checked only when assertions are enabled.
		assert !numericValue.getValueSplitClauses().isPresent() : numericValue;
		// The count reuses the numeric's filter splits and clauses, so it counts values over the
		// same issues the numeric reads.
		return new StatValCount(b -> numericValue.numbers(b).hasValueCount(), //
				numericValue.filterSplitClauses.orElse(null), valueSplitClauses.orElse(null), //
				numericValue.getFilterClauses(), numericValue.getValueClauses());
	}

	/**
	 * @param filterSplitClauses
	 *            filter splits
	 * @param filteredClause
	 *            query filter
	 * @return StatValCount for counting the number of issues
	 */
	public static StatValCount filteredIssues(SplitClauseUnion filterSplitClauses, @Nullable Clause filteredClause)
	{
		// The same split clauses filter the reader and are reported by getFilterSplitClauses, so
		// the query and the tally agree.
		return new StatValCount(b -> b.filtered(filterSplitClauses).hitCount(), filterSplitClauses, filteredClause);
	}

	/**
	 * @param filterSplitClauses
	 *            filter splits
	 * @param filteredClause
	 *            query filter
	 * @return StatValCount for counting the number of worklogs
	 */
	public static StatValCount filteredWorklogs(SplitClauseUnion filterSplitClauses, @Nullable Clause filteredClause)
	{
		// Counts worklog entries, not issues, inside the filtered issues.
		return new StatValCount(b -> b.filtered(filterSplitClauses).worklog().entryCount(), //
				filterSplitClauses, filteredClause);
	}

	@Override
	public TallyReader getValueReader(TallyReadersBuilder b)
	{
		return this.valueReader.apply(b);
	}

	@Override
	public TallyReader getSeriesCountTallyReader(TallyReadersBuilder b)
	{
		// For a count, the series count is the count itself.
		return getValueReader(b);
	}

	@Override
	public Optional<SplitClauseUnion> getFilterSplitClauses()
	{
		return this.filterSplitClauses;
	}

	@Override
	public @Nullable Clause getFilterClauses()
	{
		return this.filterClause;
	}

	@Override
	public @Nullable Clause getValueClauses()
	{
		return this.valueClause;
	}

	@Override
	public Optional<SplitClauseUnion> getValueSplitClauses()
	{
		return this.valueSplitClauses;
	}

	/**
	 * These overrides are final: a count never has a negative side.
	 */
	@Override
	public final TallyReader getPositiveValueReader(TallyReadersBuilder b)
	{
		return getValueReader(b);
	}

	@Override
	public final Optional<TallyReader> getNegativeCountReader(TallyReadersBuilder b)
	{
		return Optional.empty();
	}

	@Override
	public final Optional<SplitClauseUnion> getNegativeSplitClauses()
	{
		return Optional.empty();
	}

	@Override
	public StatValTally getIssueValueTally()
	{
		return this;
	}
}
