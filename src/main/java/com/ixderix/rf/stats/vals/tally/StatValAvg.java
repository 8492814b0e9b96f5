package com.ixderix.rf.stats.vals.tally;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.tally.TallyAverageReader;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.query.split.SplitClauseUnion;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * StatValAvg extends StatValRatio
 */
public final class StatValAvg extends StatValRatio
{

	/**
	 * Constructs StatValAvg
	 *
	 * @param dividentValue
	 *            e.g. a sum
	 * @param divisorValue
	 *            e.g. a count
	 */
	public StatValAvg(StatValSum<?> dividentValue, StatValCount divisorValue)
	{
		super(dividentValue, divisorValue);
	}

	/**
	 * @param total
	 *            sum divided by the count of its values
	 */
	public StatValAvg(StatValSum<?> total)
	{
		// The divisor counts the values the sum itself saw, restricted to its non-empty split
		// clauses, so issues without a value do not lower the average.
		this(total, StatValCount.valueCount(total, total.getNonEmptySplitClauses()));
	}

	@Override
	public TallyAverageReader getValueReader(TallyReadersBuilder b)
	{
		TallyReader sumReader = divident.getValueReader(b);
		TallyReader countReader = divisor.getValueReader(b);
		return TallyReader.average(sumReader, countReader);
	}

	@Override
	public TallyReader getSeriesCountTallyReader(TallyReadersBuilder b)
	{
		// The series count is the number of averaged entries, taken from the divisor.
		return divisor.getSeriesCountTallyReader(b);
	}

	@Override
	public TallyReader getPositiveValueReader(TallyReadersBuilder b)
	{
		// An average has no positive/negative split, so the positive reader is the full average.
		return getValueReader(b);
	}

	@Override
	public Optional<TallyReader> getNegativeCountReader(TallyReadersBuilder b)
	{
		return Optional.empty(); // average has no separate negative side
	}

	@Override
	public Optional<SplitClauseUnion> getValueSplitClauses()
	{
		return divisor.getValueSplitClauses(); // count stated on right side
	}

	@Override
	public @Nullable Clause getValueClauses()
	{
		return divisor.getValueClauses(); // count stated on right side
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
