/*
 * Gives the column and row axis items a two-axis tally run produced, and the raw double[] tally
 * for a column/row pair as an Optional.
 */
package com.ixderix.rf.collect.twod;

import com.ixderix.rf.collect.tally.mapper.TallyMapper;
import com.ixderix.rf.stats.axis.item.AxisItem;

import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

public interface TwoAxesTallyMapper<X, Y> extends TallyMapper {
    List<@NonNull AxisItem<X>> getColumns();
    /**
     * Both overlap checks throw unless an implementation overrides them.
     */
    default boolean hasColumnsOverlap() { throw new UnsupportedOperationException(getClass().toString()); }
    List<@NonNull AxisItem<Y>> getRows();
    default boolean hasRowsOverlap() { throw new UnsupportedOperationException(getClass().toString()); }
    Optional<double[]> getTally(AxisItem<X> column, AxisItem<Y> row);
}
