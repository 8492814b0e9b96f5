/*
 * Singleton statistic value counting worklog entities, with integer formatting, the COUNT key
 * under the worklogs feature and count totals. OPTION wraps the single instance as a count option.
 */
package com.ixderix.rf.stats.vals.worklog;

import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatValOpt;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.tally.StatValCount;
import com.ixderix.rf.util.i18n.Msg;

public final class WorklogCountStatVal extends WorklogStatVal {

    /**
     * Must stay above OPTION, which reads INSTANCE during class initialization, because static
     * fields initialize in textual order.
     */
    public final static WorklogCountStatVal INSTANCE = new WorklogCountStatVal();

    public final static StatValOpt OPTION = StatValOpt.count(INSTANCE);

    /**
     * Private, so INSTANCE is the only instance.
     */
    private WorklogCountStatVal() {
        super(StatValKey.COUNT, ValueType.ENTITY_COUNT, ValueSource.WORKLOG_ENTITY,
                StatValCount.worklogCount(), StatValFormat.forIntegers());
    }

    @Override
    public Msg getName() {
        return Msg.of("com.ixderix.qrf.plugin.rfttd.worklog.count.statistic-value.name");
    }

    @Override
    public TotalType getTotalType() {
        return TotalType.TOTAL_COUNT;
    }

    @Override
    public final <T> T visit(StatValVisitor<T> visitor) {
        return visitor.visit(this);
    }

}
