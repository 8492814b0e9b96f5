/*
 * Shared base of FieldSumStatVal and AggFieldSumStatVal. It only passes key, type, tally and
 * format to StatisticValue, and its package-private constructor keeps subclasses inside this
 * package.
 */
package com.ixderix.rf.stats.vals.issue;

import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.tally.StatValTally;

/**
 * An issue value that is derived from an issue metric.
 */
public abstract class IssueTermStatVal extends StatisticValue
{
    IssueTermStatVal(final StatValKey key, ValueType type, StatValTally tally, StatValFormat format) {
        super(key, type, tally, format);
    }
}
