/*
 * Extends a simple axis with per-value formatting, colors and clause lookup, narrowing the stat
 * type to an options stat type.
 */
package com.ixderix.rf.stats.axis;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.mapper.color.OptionColorProvider;
import com.ixderix.rf.stats.mapper.format.OptionFormatter;
import com.ixderix.rf.stats.type.OptionsStatType;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.annotation.Nullable;

public interface OptionsStatAxis< T > extends SimpleStatAxis< T > {
	
	@Override
	OptionsStatType< T > getStatType();
	
	OptionFormatter< T > getOptionsFormatter();
	
	OptionColorProvider< T > getColorProvider();
	
	Optional< SplitClauseUnion > optSplitClauses( @Nullable final T value );
	
	/**
	 * Implementations return the clause with a Boolean, which is false for issue field axes and
	 * true for worklog attribute axes.
	 */
	Optional< Pair< Clause, Boolean > > optClauses( @Nullable final T value );
	
}
