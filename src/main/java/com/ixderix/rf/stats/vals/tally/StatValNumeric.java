package com.ixderix.rf.stats.vals.tally;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.query.split.SplitClauseUnion;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

/**
 * StatValNumeric is a StatValSimple tally
 *
 * @param <NB>
 *            NumberBuilder
 */
public abstract class StatValNumeric<NB extends TallyReadersBuilder.NumberTotalsBuilder> extends StatValSimple
{
	/** result function */
	protected final Function<TallyReadersBuilder, ? extends NB> numberBuilder;
	/** filterable split clauses */
	protected final Optional<SplitClauseUnion> filterSplitClauses;
	/** filterable clauses */
	protected final @Nullable Clause filterClauses;

	/**
	 * Constructs StatValNumeric
	 *
	 * @param numberBuilder
	 *            number builder
	 * @param filterSplitClauses
	 *            filter split clauses
	 * @param filterClauses
	 *            filter query clauses
	 */
	public StatValNumeric( //
			Function<TallyReadersBuilder, ? extends NB> numberBuilder, //
			@Nullable SplitClauseUnion filterSplitClauses, //
			@Nullable Clause filterClauses)
	{
		this.numberBuilder = numberBuilder;
		// An empty union is treated like null, so filtered(b) skips b.filtered for it.
		this.filterSplitClauses = Optional.ofNullable(filterSplitClauses).filter(SplitClauseUnion::isNotEmpty);
		this.filterClauses = filterClauses;
	}

	/**
	 * @param b
	 *            tally readers builder
	 * @return NB
	 */
	protected final NB numbers(TallyReadersBuilder b)
	{
		// The filter is applied before the builder function, so every reader derived from numbers
		// sees only filtered issues.
		return numberBuilder.apply(filtered(b));
	}

	/**
	 * @param valueFilterClause
	 *            query filter clause of a value filter
	 * @return the filter clauses narrowed by the value filter clause; either may be null
	 */
	protected final @Nullable Clause filterClausesAnd(@Nullable Clause valueFilterClause)
	{
		return null == filterClauses ? valueFilterClause
				: null == valueFilterClause ? filterClauses
				: new AndClause(filterClauses, valueFilterClause);
	}

	private TallyReadersBuilder filtered(TallyReadersBuilder b)
	{
		return filterSplitClauses
				.map(splitClauses -> b.filtered(splitClauses))
				.orElse(b);
	}

	@Override
	public Optional<TallyReader> getNegativeCountReader(TallyReadersBuilder b)
	{
		// Numerics always report a negative count, taken from the filtered numbers.
		TallyReader negativeCountReader = numbers(b).negativeCount();
		return Optional.of(negativeCountReader);
	}

	@Override
	public final TallyReader getSeriesCountTallyReader(TallyReadersBuilder b)
	{
		// The series count is the number of filtered hits, not the number of values.
		return filtered(b).hitCount();
	}

	@Override
	public final Optional<SplitClauseUnion> getFilterSplitClauses()
	{
		return this.filterSplitClauses;
	}

	@Override
	public final @Nullable Clause getFilterClauses()
	{
		return this.filterClauses;
	}
}
