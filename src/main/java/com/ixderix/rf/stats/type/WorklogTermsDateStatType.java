/*
 * A date statistic type for worklog dates. It keeps the WorklogTermsDateMapper with its own type
 * so each date axis can be built from it.
 */
package com.ixderix.rf.stats.type;

import com.ixderix.rf.stats.axis.WorklogDateStatAxis;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.date.WorklogTermsDateMapper;
import com.ixderix.rf.stats.worklog.WorklogAttrStatType;

public class WorklogTermsDateStatType extends DateStatType implements WorklogAttrStatType {
    private final WorklogTermsDateMapper mapper;

    public WorklogTermsDateStatType(WorklogTermsDateMapper mapper) {
        super(mapper);
        this.mapper = mapper;
    }

    @Override
    public final WorklogDateStatAxis getDateStatAxis(TimeIntervals timeIntervals, ChartDisplayType displayType) {
        return new WorklogDateStatAxis(mapper, timeIntervals, displayType);
    }
}
