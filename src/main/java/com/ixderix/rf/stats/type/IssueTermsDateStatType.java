/*
 * Date stat type backed by an IssueTermsDateMapper; the mapper is handed to the base class for key
 * and names and is also kept here to build a new IssueTermsDateStatAxis for each set of intervals
 * and display type.
 */
package com.ixderix.rf.stats.type;

import com.ixderix.rf.stats.axis.IssueTermsDateStatAxis;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.IssueTermsDateMapper;
import com.ixderix.rf.stats.date.TimeIntervals;

public class IssueTermsDateStatType
extends DateStatType {

    private final IssueTermsDateMapper mapper;

    public IssueTermsDateStatType(final IssueTermsDateMapper mapper) {
        super(mapper);
        this.mapper = mapper;
    }

    @Override
    public final IssueTermsDateStatAxis getDateStatAxis(final TimeIntervals timeIntervals, final ChartDisplayType displayType) {
        return new IssueTermsDateStatAxis(mapper, timeIntervals, displayType);
    }
}
