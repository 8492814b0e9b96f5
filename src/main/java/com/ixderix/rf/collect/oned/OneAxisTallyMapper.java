/*
 * Contract for one-axis tally mappers: getItems gives the rows, getTally gives each row's tally
 * array, and hasOverlap tells whether a document was counted in several rows.
 */
package com.ixderix.rf.collect.oned;

import com.ixderix.rf.collect.tally.mapper.TallyMapper;
import com.ixderix.rf.stats.axis.item.AxisItem;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

public interface OneAxisTallyMapper<T>
	extends TallyMapper
{
	public List<@NonNull AxisItem<T>> getItems();
	
	public Optional<double[]> getTally(final AxisItem<T> item);
	
	public boolean hasOverlap();
}
