/*
 * Splits worklog statistics by date: a worklog date mapper gives the Lucene field and maps worklog
 * date terms into the inherited time intervals. The name and the bounding clause come from the
 * date mapper through the SingleDateStatAxis defaults.
 */
package com.ixderix.rf.stats.axis;

import com.ixderix.rf.collect.lucene.LuceneTermsHelper;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.date.WorklogTermsDateMapper;
import com.ixderix.rf.stats.terms.IntervalsTermsMapper;

import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

public final class WorklogDateStatAxis
		extends AbstractDateStatAxis
		implements SingleDateStatAxis, WorklogTermsStatAxis< Integer > {
	
	private final WorklogTermsDateMapper dateMapper;
	
	public WorklogDateStatAxis( WorklogTermsDateMapper worklogAttrDateMapper,
	                            TimeIntervals intervals,
	                            ChartDisplayType displayType ) {
		super( intervals, displayType );
		this.dateMapper = worklogAttrDateMapper;
	}
	
	@Override
	public WorklogTermsDateMapper getDateMapper() {
		return dateMapper;
	}
	
	@Override
	public String getWorklogEntryLuceneField() {
		return dateMapper.getWorklogEntryLuceneField();
	}
	
	/**
	 * Builds a new mapper on each call; the flag passed is true only for the TOTAL display type.
	 */
	@Override
	public IntervalsTermsMapper getTermsMapper( @NonNull LuceneTermsHelper luceneHelper ) {
		return new IntervalsTermsMapper( dateMapper.getIntervalMapper( getIntervals(), luceneHelper ),
		                                 getDisplayType() == ChartDisplayType.TOTAL );
	}
	
	/**
	 * All three special items are turned off here and below, so only value items from the
	 * interface default appear on this axis.
	 */
	@Override
	public final Optional< AxisItem< Integer > > getEmptyTermAxisItem() {
		return Optional.empty();
	}
	
	@Override
	public final Optional< AxisItem< Integer > > getNoWorklogsAxisItem() {
		return Optional.empty();
	}
	
	@Override
	public final Optional< AxisItem< Integer > > getIrrelevantAxisItem() {
		return Optional.empty();
	}
}
