/*
 * Stat type for a date statistic that forwards display name, mapper key and search type to the
 * DateMapper given at construction. Its identity key and its StatTypeSource are both derived from
 * that mapper once, in the constructor. Subclasses choose which SingleDateStatAxis to build for
 * given time intervals and display type.
 */
package com.ixderix.rf.stats.type;

import com.ixderix.rf.filters.date.DateSearchType;
import com.ixderix.rf.stats.axis.SingleDateStatAxis;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.util.i18n.Msg;

public abstract class DateStatType
extends AbstractStatType {

    private final DateMapper dateMapper;

    private final StatTypeSource statTypeSource;

    public DateStatType(final DateMapper dateMapper) {
        super(StatTypeKey.forDateMapper(dateMapper));
        this.dateMapper = dateMapper;
        // Computed once here, so getStatTypeSource returns a fixed value without asking the mapper
        // again.
        this.statTypeSource = StatTypeSource.fromDateMapperSource(dateMapper.getDateMapperSource());
    }

    @Override
    public final StatTypeSource getStatTypeSource() {
        return this.statTypeSource;
    }

    public final DateMapperKey getDateMapperKey() {
        return dateMapper.getDateMapperKey();
    }

    @Override
    public final Msg getDisplayName() {
        return dateMapper.getDisplayName();
    }

    public final DateSearchType getDateSearchType() {
        return dateMapper.getDateSearchType();
    }

    public abstract SingleDateStatAxis getDateStatAxis(final TimeIntervals timeIntervals,
                                                       final ChartDisplayType displayType);
}
