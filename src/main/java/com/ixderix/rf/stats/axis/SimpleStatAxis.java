/*
 * Axis backed by one stat type; its stat type source is read from that type, and colors default to
 * off.
 */
package com.ixderix.rf.stats.axis;

import com.ixderix.rf.stats.type.SimpleStatType;
import com.ixderix.rf.stats.type.StatTypeSource;

public interface SimpleStatAxis< T > extends StatAxis< T > {
	
	SimpleStatType< T > getStatType();
	
	default boolean hasColors() {
		return false;
	}
	
	default StatTypeSource getStatTypeSource() {
		return getStatType().getStatTypeSource();
	}
	
}
