/*
 * Date axis driven by one date mapper, which supplies both the axis name and the query bounding
 * clause built from the intervals and the display type.
 */
package com.ixderix.rf.stats.axis;

import com.ixderix.rf.query.BoundingClause;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.util.i18n.Msg;

public interface SingleDateStatAxis extends DateStatAxis {
	
	DateMapper getDateMapper();
	
	@Override
	default Msg getAxisName() {
		return getDateMapper().getDisplayName();
	}
	
	@Override
	default BoundingClause getBoundingClause() {
		return getDateMapper().getBoundingClause( getIntervals(), getDisplayType() );
	}
}
