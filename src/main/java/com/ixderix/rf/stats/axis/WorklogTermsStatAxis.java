package com.ixderix.rf.stats.axis;

import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.terms.StatTermsMapper;

import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A stat axis which produces terms directly from worklog index.
 *
 * @param <T> Type of unique Lucene terms as well as resulting axis items.
 */
public interface WorklogTermsStatAxis< T > extends StatAxis< T > {
	
	String getWorklogEntryLuceneField();
	
	StatTermsMapper< T > getTermsMapper( final LuceneTermsHelper luceneHelper );
	
	/**
	 * By default each value, each empty term, missing worklogs and each irrelevant term get their
	 * own item. WorklogDateStatAxis overrides all but values to empty.
	 */
	default Optional< AxisItem< T > > getValueAxisItem( @NonNull final T value ) {
		return Optional.of( AxisItem.optionValue( value ) );
	}
	
	default Optional< AxisItem< T > > getEmptyTermAxisItem() {
		return Optional.of( AxisItem.emptyValue() );
	}
	
	default Optional< AxisItem< T > > getNoWorklogsAxisItem() {
		return Optional.of( AxisItem.noWorklogs() );
	}
	
	default Optional< AxisItem< T > > getIrrelevantAxisItem() {
		return Optional.of( AxisItem.irrelevant() );
	}
}
