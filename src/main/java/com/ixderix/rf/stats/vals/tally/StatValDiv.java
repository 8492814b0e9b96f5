package com.ixderix.rf.stats.vals.tally;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.tally.TallyRatioReader;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.util.data.Ratio;

import java.util.Optional;
import java.util.function.BiFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * StatValDiv tally extends StatValRatio
 *
 * @param <R>
 *            Ratio
 */
public final class StatValDiv<R extends Ratio> extends StatValRatio
{

	/**
	 * The dividend may be null. The divisor is declared non-null.
	 */
	private final BiFunction<? super @Nullable Number, ? super @NonNull Number, ? extends R> divide;

	/**
	 * Constructs StatValDiv
	 *
	 * @param divide
	 *            biFunction from parameters to ratio
	 * @param dividentValue
	 *            dividend
	 * @param divisorValue
	 *            divisor
	 */
	public StatValDiv(BiFunction<? super @Nullable Number, ? super @NonNull Number, ? extends R> divide, //
			StatValSimple dividentValue, StatValSimple divisorValue)
	{
		super(dividentValue, divisorValue);
		this.divide = divide;

		// Neither side may carry filter or value split clauses; the empty and null results below
		// rely on this. It is checked only when assertions are enabled.
		assert !dividentValue.getFilterSplitClauses().isPresent() : this;
		assert !dividentValue.getValueSplitClauses().isPresent() : this;
		assert !divisorValue.getFilterSplitClauses().isPresent() : this;
		assert !divisorValue.getValueSplitClauses().isPresent() : this;
	}

	@Override
	public TallyRatioReader<R> getValueReader(TallyReadersBuilder b)
	{
		TallyReader dividentReader = divident.getValueReader(b);
		TallyReader divisorReader = divisor.getValueReader(b);
		// Both sides read from the same builder, so they cover the same bucket.
		return new TallyRatioReader<>(dividentReader, divisorReader, divide, false);
	}

	@Override
	public TallyReader getSeriesCountTallyReader(TallyReadersBuilder b)
	{
		// The series count follows the divisor, the base the ratio is taken over.
		return divisor.getSeriesCountTallyReader(b);
	}

	@Override
	public TallyReader getPositiveValueReader(TallyReadersBuilder b)
	{
		return getValueReader(b);
	}

	@Override
	public Optional<TallyReader> getNegativeCountReader(TallyReadersBuilder b)
	{
		// Only the plain ratio is read, so there is no negative count.
		return Optional.empty(); // no negation for this simple case: binary division only
	}

	@Override
	public Optional<SplitClauseUnion> getValueSplitClauses()
	{
		return Optional.empty(); // none of the two sides have value split clauses
	}

	@Override
	public @Nullable Clause getValueClauses()
	{
		return null; // none of the two sides have value split clauses
	}

	@Override
	public Optional<SplitClauseUnion> getNegativeSplitClauses()
	{
		return Optional.empty(); // no negative side possible for this simple case: binary division only
	}

	@Override
	public StatValTally getIssueValueTally()
	{
		return this;
	}
}
