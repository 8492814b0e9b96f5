/*
 * Adapts a worklog options stat type into an axis whose terms are read from the worklog index,
 * delegating the name, terms mapper, formatting and colors to that stat type. Clauses are built by
 * the stat type's clause handler from its WQL clause name and a value, and split clauses are
 * wrapped as worklog clauses.
 */
package com.ixderix.rf.stats.axis;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.stats.mapper.color.OptionColorProvider;
import com.ixderix.rf.stats.mapper.format.OptionFormatter;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.type.WorklogOptionsStatType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class WorklogAttrSimpleStatAxis< T >
		extends ReflectionToString
		implements WorklogTermsStatAxis< T >, OptionsStatAxis< T > {
	
	private final WorklogOptionsStatType< T > statType;
	
	public WorklogAttrSimpleStatAxis( WorklogOptionsStatType< T > statType ) {
		this.statType = statType;
	}
	
	@Override
	public final WorklogOptionsStatType< T > getStatType() {
		return statType;
	}
	
	@Override
	public Msg getAxisName() {
		return statType.getDisplayName();
	}
	
	/**
	 * The worklog field name is the stat type's issue index Lucene field.
	 */
	@Override
	public String getWorklogEntryLuceneField() {
		return statType.getIssueIndexLuceneField();
	}
	
	/**
	 * The Lucene helper is ignored.
	 */
	@Override
	public StatTermsMapper< T > getTermsMapper( @NonNull final LuceneTermsHelper luceneHelper ) {
		return statType.getTermsMapper();
	}
	
	@Override
	public OptionFormatter< T > getOptionsFormatter() {
		return statType.getOptionsFormatter();
	}
	
	@Override
	public OptionColorProvider< T > getColorProvider() {
		return statType.getOptionColorProvider();
	}
	
	@Override
	public Optional< SplitClauseUnion > optSplitClauses( @Nullable final T value ) {
		return statType.getClauseHandler().getClause( statType.getWqlClauseName(), value )
				.map( WorklogClause::new )
				.map( SplitClauseUnion::of );
	}
	
	/**
	 * Uses the same lookup as optSplitClauses, but pairs the clause with true, unlike the false
	 * used by the issue field axis.
	 */
	@Override
	public Optional< Pair< Clause, Boolean > > optClauses( @Nullable final T value ) {
		return statType.getClauseHandler().getClause( statType.getWqlClauseName(), value )
				.map( c -> Pair.of( c, true ) );
	}
}
