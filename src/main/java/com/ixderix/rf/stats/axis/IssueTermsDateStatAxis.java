/*
 * Splits issue statistics by date: a date mapper reads date terms from the issue index and maps
 * them into the inherited time intervals. The axis name and the bounding clause come from the date
 * mapper through the SingleDateStatAxis defaults.
 */
package com.ixderix.rf.stats.axis;

import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReaderSrc;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.IssueTermsDateMapper;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.terms.IntervalsTermsMapper;

import java.util.Optional;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

public final class IssueTermsDateStatAxis
		extends AbstractDateStatAxis
		implements SingleDateStatAxis, IssueTermsStatAxis< Integer > {
	
	private final IssueTermsDateMapper dateMapper;
	
	public IssueTermsDateStatAxis( IssueTermsDateMapper dateMapper, TimeIntervals intervals,
	                               ChartDisplayType displayType ) {
		super( intervals, displayType );
		this.dateMapper = dateMapper;
	}

	@Override
	public IssueTermsDateMapper getDateMapper() {
		return dateMapper;
	}
	
	@Override
	public RelevantTermsReaderSrc getTermsReader() {
		return dateMapper.getTermsReader();
	}
	
	/**
	 * Builds a new mapper on each call from the date mapper's interval mapper for these intervals;
	 * the flag is true only when the display type is TOTAL and false for any other type.
	 */
	@Override
	public IntervalsTermsMapper getTermsMapper( LuceneTermsHelper luceneHelper ) {
		return new IntervalsTermsMapper( dateMapper.getIntervalMapper( getIntervals(), luceneHelper ),
		                                 getDisplayType() == ChartDisplayType.TOTAL );
	}
	
	/**
	 * Returns empty here and in the next method, so unlike the interface defaults no empty-value
	 * or irrelevant item is produced for this axis.
	 */
	@NonNullByDefault( DefaultLocation.RETURN_TYPE )
	@Override
	public final Optional< AxisItem< @NonNull Integer > > getEmptyTermAxisItem() {
		return Optional.empty();
	}
	
	@NonNullByDefault( DefaultLocation.RETURN_TYPE )
	@Override
	public final Optional< AxisItem< @NonNull Integer > > getIrrelevantAxisItem() {
		return Optional.empty();
	}
}
