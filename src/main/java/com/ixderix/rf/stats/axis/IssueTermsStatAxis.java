/*
 * Contract for axes whose values come straight from issue index terms: an implementation names a
 * terms reader source and a mapper, and the defaults supply value, empty and irrelevant axis
 * items.
 */
package com.ixderix.rf.stats.axis;

import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.terms.StatTermsMapper;

import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A stat axis which produces terms directly from issue index of type T.
 *
 * @param <T> Type of terms & values
 */
@NonNullByDefault( DefaultLocation.RETURN_TYPE )
public interface IssueTermsStatAxis< T > extends StatAxis< T > {
	
	RelevantTermsReaderSrc getTermsReader();
	
	/**
	 * Resolves the reader source through the given helper into a reader.
	 */
	default RelevantTermsReader getTermsReader( LuceneReaderHelper luceneHelper ) {
		return luceneHelper.relevantTermReader( getTermsReader() );
	}
	
	StatTermsMapper< T > getTermsMapper( @NonNull LuceneTermsHelper luceneHelper );
	
	default Optional< AxisItem< T > > getValueAxisItem( @NonNull final T value ) {
		return Optional.of( AxisItem.optionValue( value ) );
	}
	
	/**
	 * The date axis overrides this and the next default to return empty, so callers must handle an
	 * absent item.
	 */
	default Optional< AxisItem< T > > getEmptyTermAxisItem() {
		return Optional.of( AxisItem.emptyValue() );
	}
	
	default Optional< AxisItem< T > > getIrrelevantAxisItem() {
		return Optional.of( AxisItem.irrelevant() );
	}
}
