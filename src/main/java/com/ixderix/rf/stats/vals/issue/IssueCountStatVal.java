/*
 * Counts issues through one shared instance. The private constructor keys it with
 * StatValKey.COUNT, tallies with StatValCount.issueCount() and formats results as integers. OPTION
 * exposes that same instance as a selectable count.
 */
package com.ixderix.rf.stats.vals.issue;

import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatValOpt;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.tally.StatValCount;
import com.ixderix.rf.util.i18n.Msg;

/**
 * Issue count.
 */
public final class IssueCountStatVal extends StatisticValue
{
    /** The {@link IssueCountStatVal} singleton. */
    public static final IssueCountStatVal INSTANCE = new IssueCountStatVal();
    /** The option for the {@link IssueCountStatVal} singleton. */
    public static final StatValOpt OPTION = StatValOpt.count(INSTANCE);

    private static final String CSS_CLASS = "qrf-issue-count";

    /**
     * Private, so INSTANCE stays the only object. INSTANCE must stay declared above OPTION: static
     * fields initialize in text order, and OPTION would otherwise be built from null.
     */
    private IssueCountStatVal() {
        super(StatValKey.COUNT, ValueType.ENTITY_COUNT, StatValCount.issueCount(), StatValFormat.forIntegers());
    }

    @Override
    public ValueSource getValueSource() {
        return ValueSource.ISSUE_ENTITY;
    }

    @Override
    public TotalType getTotalType() {
        return TotalType.TOTAL_COUNT;
    }

    @Override
    public Msg getName() {
        // A fixed message key, not tied to any field, since the count has no field.
        return Msg.of("com.ixderix.qrf.axis.stat-vals.issue-count.label");
    }

    @Override
    public String getCssClass() {
        return CSS_CLASS;
    }

    @Override
    public <T> T visit(final StatValVisitor<T> visitor) {
        return visitor.visit(this);
    }

}
