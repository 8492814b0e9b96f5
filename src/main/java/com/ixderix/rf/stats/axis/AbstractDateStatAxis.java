/*
 * Holds the time intervals and chart display type that date axes share, fixed at construction and
 * exposed through final getters so subclasses cannot override them; subclasses supply the date
 * mapper and the terms handling.
 */
package com.ixderix.rf.stats.axis;

import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.util.ReflectionToString;

public abstract class AbstractDateStatAxis extends ReflectionToString implements DateStatAxis {
	private final TimeIntervals intervals;
	private final ChartDisplayType displayType;
	
	public AbstractDateStatAxis( TimeIntervals intervals, ChartDisplayType displayType ) {
		this.intervals = intervals;
		this.displayType = displayType;
	}
	
	@Override
	public final TimeIntervals getIntervals() {
		return intervals;
	}
	
	@Override
	public final ChartDisplayType getDisplayType() {
		return displayType;
	}
}
