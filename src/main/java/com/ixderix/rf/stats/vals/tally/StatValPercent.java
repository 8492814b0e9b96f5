/*
 * Expresses one stat value as a percentage of another, with the reading strategy and the value
 * clause lookups fixed at construction in three functional fields. Two count operands use
 * TallyReader.percentage and take value split clauses and value clauses from the dividend; other
 * simple operands use TallyReader.zeroSafeDivisor and report the dividend's filter clauses as
 * value clauses instead. Series counts come from the dividend, and no negative side exists.
 */
package com.ixderix.rf.stats.vals.tally;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.tally.TallyPercentageReader;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.query.split.SplitClauseUnion;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.Nullable;

/**
 * CLASS StatValPercent extends StatValRatio
 */
public final class StatValPercent extends StatValRatio
{
	final Function<TallyReadersBuilder, TallyPercentageReader> getValueReaderFn;
	final Supplier<Optional<SplitClauseUnion>> valueSplitClauseSupplier;
	final Supplier<@Nullable Clause> valueClauseSupplier;

	private StatValPercent(StatValCount dividentValue, StatValCount divisorValue, boolean clausesShouldMatch)
	{
		super(dividentValue, divisorValue);

		// Only the public count constructor passes true, requiring both counts to share the same
		// filter split clauses as compared by Optional.equals; assertions run only when enabled.
		assert !clausesShouldMatch //
				|| dividentValue.getFilterSplitClauses().equals(divisorValue.getFilterSplitClauses()) : this;

		this.getValueReaderFn = b -> {
			TallyReader partReader = dividentValue.getValueReader(b);
			TallyReader totalReader = divisorValue.getValueReader(b);
			return TallyReader.percentage(partReader, totalReader);
		};
		// Bound method references query the dividend on each call rather than capturing its
		// clauses now.
		this.valueSplitClauseSupplier = dividentValue::getValueSplitClauses;
		this.valueClauseSupplier = dividentValue::getValueClauses;
	}

	/**
	 * Constructs a StatValPercent
	 *
	 * @param dividentValue
	 *            dividend value
	 * @param divisorValue
	 *            divisor value
	 */
	public StatValPercent(StatValCount dividentValue, StatValCount divisorValue)
	{
		this(dividentValue, divisorValue, true);
	}

	/**
	 * Constructs a StatValPercent
	 *
	 * @param dividentValue
	 *            dividend value
	 * @param divisorValue
	 *            divisor value
	 */
	public StatValPercent(StatValSimple dividentValue, StatValSimple divisorValue)
	{
		// Java picks this overload only when an argument's static type is not StatValCount; two
		// counts resolve to the overload above.
		super(dividentValue, divisorValue);

		this.getValueReaderFn = b -> {
			TallyReader partReader = dividentValue.getValueReader(b);
			TallyReader totalReader = divisorValue.getValueReader(b);
			return TallyReader.zeroSafeDivisor(partReader, totalReader);
		};
		// Here the dividend's filter clauses stand in as value clauses, so getValueSplitClauses
		// reports what restricts the part.
		this.valueSplitClauseSupplier = dividentValue::getFilterSplitClauses;
		this.valueClauseSupplier = dividentValue::getFilterClauses;
	}

	@Override
	public TallyPercentageReader getValueReader(TallyReadersBuilder b)
	{
		return getValueReaderFn.apply(b);
	}

	@Override
	public TallyReader getPositiveValueReader(TallyReadersBuilder b)
	{
		return getValueReader(b);
	}

	@Override
	public Optional<TallyReader> getNegativeCountReader(TallyReadersBuilder b)
	{
		return Optional.empty();
	}

	@Override
	public TallyReader getSeriesCountTallyReader(TallyReadersBuilder b)
	{
		return this.divident.getSeriesCountTallyReader(b);

	}

	@Override
	public Optional<SplitClauseUnion> getValueSplitClauses()
	{
		return this.valueSplitClauseSupplier.get();
	}

	@Override
	public @Nullable Clause getValueClauses()
	{
		return this.valueClauseSupplier.get();
	}

	@Override
	public Optional<SplitClauseUnion> getNegativeSplitClauses()
	{
		return Optional.empty();
	}

	@Override
	public StatValTally getIssueValueTally()
	{
		return this;
	}
}
