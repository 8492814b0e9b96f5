/*
 * Supplies a fixed number as a tally value: both value readers ignore the tally they receive and
 * return the same constant, and no negative split clauses are reported.
 */
package com.ixderix.rf.stats.vals.tally;

import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.query.split.SplitClauseUnion;

import java.util.Optional;

/**
 * StatValConstant tally extends StatValNumeric
 */
public class StatValConstant extends StatValNumeric
{
	private final Number constantValue;

	/**
	 * @param constantValue constant value
	 */
	public StatValConstant(Number constantValue)
	{
		// Null filters leave the inherited series count reading the builder's hit count without
		// filtering.
		super(builder -> null, null, null);
		this.constantValue = constantValue;
	}

	@Override
	public Optional<SplitClauseUnion> getNegativeSplitClauses()
	{
		return Optional.empty();
	}

	@Override
	public TallyReader getValueReader(TallyReadersBuilder b)
	{
		return tally -> constantValue;
	}

	@Override
	public TallyReader getPositiveValueReader(TallyReadersBuilder b)
	{
		return tally -> constantValue;
	}

	@Override
	public StatValTally getIssueValueTally()
	{
		return this;
	}
}
