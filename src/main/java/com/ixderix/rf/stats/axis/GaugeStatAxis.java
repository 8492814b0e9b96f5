/*
 * Describes an axis of Boolean values for a gauge chart, exposing the gauge type plus two axis
 * items, one for the gauge value and one for the total.
 */
package com.ixderix.rf.stats.axis;

import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.gauge.GlobalGaugeType;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault( DefaultLocation.RETURN_TYPE )
public interface GaugeStatAxis extends StatAxis< @NonNull Boolean > {
	
	GlobalGaugeType getGaugeType();
	
	AxisItem< Boolean > getGaugeValueItem();
	
	AxisItem< Boolean > getGaugeTotalItem();
}
