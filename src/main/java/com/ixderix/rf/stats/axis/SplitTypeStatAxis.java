package com.ixderix.rf.stats.axis;

import com.ixderix.rf.stats.split.Slice;
import com.ixderix.rf.stats.split.SplitType;

/**
 * Values are Slice items; canHaveOverlap governs nesting of the same split type.
 */
public interface SplitTypeStatAxis extends StatAxis< Slice > {
	
	SplitType getSplitType();
	
	/**
	 * Whether this axis is able to accept multiple-nested splits of the same `getSplitType()`
	 */
	boolean canHaveOverlap();
	
}
