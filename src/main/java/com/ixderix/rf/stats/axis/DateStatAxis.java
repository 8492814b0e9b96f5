package com.ixderix.rf.stats.axis;

import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.TimeIntervals;

/**
 * Represents an axis of time intervals on which a user may split stats.
 */
public interface DateStatAxis extends BoundedAxis< Integer > {
	
	/**
	 * Axis values are Integer. These intervals, with the display type, feed the query bounds.
	 */
	TimeIntervals getIntervals();
	
	ChartDisplayType getDisplayType();
}
