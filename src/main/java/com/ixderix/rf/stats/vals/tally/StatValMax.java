/*
 * Reports the maximum of the numbers a numeric stat value collects, read through its filter split
 * clauses. Instances are built straight from a number builder, or derived from another numeric
 * value by filtered, which intersects that value's filter and negative split clauses with a value
 * filter and ANDs the query clauses. The value reader takes max over the numbers, the positive
 * reader applies positive() before max, and the negative count reader is inherited from the base.
 */
package com.ixderix.rf.stats.vals.tally;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.split.SplitClauseUnion;

import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

/**
 * StatValMax extends StatValNumeric
 */
public final class StatValMax extends StatValNumeric<TallyReadersBuilder.NumberTotalsBuilder>
{
	private final Optional<SplitClauseUnion> negativeClause;

	/**
	 * Constructs StatValMax
	 *
	 * @param numberBuilder
	 *            number builder
	 * @param filterSplitClauses
	 *            filter split clauses
	 * @param filterClause
	 *            filter clause
	 * @param negativeClause
	 *            negative clause
	 */
	public StatValMax(Function<TallyReadersBuilder, ? extends TallyReadersBuilder.NumberTotalsBuilder> numberBuilder, //
			@Nullable SplitClauseUnion filterSplitClauses, @Nullable Clause filterClause, //
			@Nullable SplitClauseUnion negativeClause)
	{
		super(numberBuilder, filterSplitClauses, filterClause);
		// An empty union is stored as absent, so getNegativeSplitClauses never returns an empty
		// union, only a non-empty one or nothing.
		this.negativeClause = Optional.ofNullable(negativeClause).filter(SplitClauseUnion::isNotEmpty);
	}

	/**
	 * Constructs StatValMax
	 *
	 * @param numberBuilder
	 *            number builder
	 */
	public StatValMax(Function<TallyReadersBuilder, ? extends TallyReadersBuilder.NumberTotalsBuilder> numberBuilder)
	{
		this(numberBuilder, null, null, null);
	}

	/**
	 * @param number
	 *            numeric
	 * @param valueFilter
	 *            query value filter
	 * @param valueFilterClause
	 *            query filter clause
	 * @return StatValMax
	 */
	public static StatValMax filtered(StatValNumeric<? extends TallyReadersBuilder.NumberTotalsBuilder> number, //
			SplitClauseUnion valueFilter, @Nullable Clause valueFilterClause)
	{
		// Without base filter split clauses the value filter alone applies; otherwise both are
		// intersected, e.g. base A with filter B gives intersection(A, B).
		SplitClauseUnion filterSplitClauses = number.getFilterSplitClauses()
				.map(base -> QueryHelper.intersection(base, valueFilter))
				.orElse(valueFilter);

		// Stays null when the base has no negative clauses; the constructor then also drops an
		// empty intersection.
		SplitClauseUnion negativeClause = number.getNegativeSplitClauses()
				.map(base -> QueryHelper.intersection(base, valueFilter))
				.orElse(null);

		return new StatValMax(number.numberBuilder, //
				filterSplitClauses, number.filterClausesAnd(valueFilterClause), negativeClause);
	}

	/**
	 * @param number
	 *            numeric
	 * @return StatValMax
	 */
	public static StatValMax unfiltered(StatValNumeric<? extends TallyReadersBuilder.NumberTotalsBuilder> number)
	{
		// With no base filter split clauses the empty union is dropped to absent, and the query
		// clause carries over unchanged because filterClausesAnd(null) returns it.
		return filtered(number, SplitClauseUnion.empty(), null);
	}

	@Override
	public TallyReader getValueReader(TallyReadersBuilder b)
	{
		return numbers(b).max();
	}

	@Override
	public TallyReader getPositiveValueReader(TallyReadersBuilder b)
	{
		return numbers(b).positive().max();
	}

	@Override
	public StatValTally getIssueValueTally()
	{
		return this;
	}

	@Override
	public Optional<SplitClauseUnion> getNegativeSplitClauses()
	{
		return this.negativeClause;
	}
}
