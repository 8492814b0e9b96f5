/*
 * Adapts an issue field options stat type into an axis whose terms are read from the issue index,
 * passing every terms, formatting, color and clause request straight to that stat type. Only the
 * axis name is held separately, given at construction. Both clause lookups go through the stat
 * type's JQL clause for a value, so an empty Optional from it means there is neither a split
 * clause nor a plain clause for that value.
 */
package com.ixderix.rf.stats.axis;

import com.atlassian.query.clause.Clause;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.mapper.color.OptionColorProvider;
import com.ixderix.rf.stats.mapper.format.OptionFormatter;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.type.IssueFieldOptionsStatType;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class IssueFieldSimpleStatAxis< T >
		extends ReflectionToString
		implements OptionsStatAxis< T >, IssueTermsStatAxis< T > {
	private final IssueFieldOptionsStatType< T > statType;
	private final Msg axisName;
	
	public IssueFieldSimpleStatAxis( IssueFieldOptionsStatType< T > statType, Msg axisName ) {
		this.statType = statType;
		this.axisName = axisName;
	}
	
	@Override
	public IssueFieldOptionsStatType< T > getStatType() {
		return statType;
	}
	
	@Override
	public Msg getAxisName() {
		return axisName;
	}
	
	@Override
	public RelevantTermsReaderSrc getTermsReader() {
		return statType.getTermsReader();
	}
	
	/**
	 * The Lucene helper is ignored; the mapper comes from the stat type alone.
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
		return statType.getJqlClause( value )
				.map( IssueClause::new )
				.map( SplitClauseUnion::of );
	}
	
	/**
	 * The Boolean paired with the clause is false here, whereas the worklog attribute axis pairs
	 * its clauses with true.
	 */
	@Override
	public Optional< Pair< Clause, Boolean > > optClauses( @Nullable final T value ) {
		return statType.getJqlClause( value ).map( c -> Pair.of( c, false ) );
	}
}
