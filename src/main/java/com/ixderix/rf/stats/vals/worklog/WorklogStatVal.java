/*
 * Base for worklog statistic values. The constructor scopes the given key under the time-tracking
 * plugin's worklogs feature, then passes it with the type, tally and format to StatisticValue, and
 * keeps the value source separately. All subclasses share one CSS class, and the value source
 * cannot be overridden.
 */
package com.ixderix.rf.stats.vals.worklog;

import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.tally.StatValTally;

public abstract class WorklogStatVal extends StatisticValue {

    private static final String CSS_CLASS = "qrf-worklog-value";

    /**
     * Returned by the final getValueSource and not passed to the superclass.
     */
    private final ValueSource statValSource;

    protected WorklogStatVal(
            StatValKey worklogStatValKey,
            ValueType valueType, ValueSource statValSource,
            StatValTally tally, StatValFormat format) {

        super(StatValKey.plugin(RichPluginKey.RF_TIME_TRACKING, TimeTrackingDashboards.WORKLOGS_FEATURE,
                worklogStatValKey),
                valueType, tally, format);

        this.statValSource = statValSource;
    }

    @Override
    public final ValueSource getValueSource() {
        return this.statValSource;
    }

    @Override
    public String getCssClass() {
        return CSS_CLASS;
    }

}
