/*
 * Reports time spent as a percentage of the time estimate for the work-ratio field. StatValDiv
 * takes the sum tally of one TimeTrackingSumStatVal as numerator and the other's as denominator,
 * combining them with Percentage::of. The name comes from the work-ratio field, and the format
 * bean is fixed to PERCENTAGE.
 */
package com.ixderix.rf.stats.vals.issue;

import com.atlassian.jira.issue.fields.NavigableField;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.tally.StatValDiv;
import com.ixderix.rf.util.data.Percentage;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.beans.gadget.StatValFormatBean;

/**
 * Time tracking ratio (time spent / time estimate).
 */
public final class WorkRatioStatVal extends StatisticValue
{
    private static final String CSS_CLASS = "qrf-work-ratio";
    /**
     * Resolved once from the work-ratio field at construction; the two time-tracking inputs do not
     * affect it.
     */
    private final Msg name;

    /**
     * @param workRatio the work ratio field
     * @param timeSpent the ratio numerator (time spent sum)
     * @param timeEstimate the ratio denominator (time estimate sum)
     */
    public WorkRatioStatVal(final NavigableField workRatio, final TimeTrackingSumStatVal timeSpent,
            final TimeTrackingSumStatVal timeEstimate) {
        // Argument order decides the ratio: swapping the tallies would turn spent/estimate into
        // estimate/spent.
        super(StatValKey.WORK_RATIO, ValueType.WORK_RATIO,
                new StatValDiv<>(Percentage::of, timeSpent.getSumTally(), timeEstimate.getSumTally()),
                StatValFormat.forPercentages(2));
        this.name = Msg.fieldName(workRatio);
    }

    @Override
    public ValueSource getValueSource() {
        return ValueSource.ISSUE_FIELD;
    }

    @Override
    public TotalType getTotalType() {
        // TOTAL_RATIO, since totals come from dividing the summed tallies.
        return TotalType.TOTAL_RATIO;
    }

    @Override
    public Msg getName() {
        return name;
    }

    @Override
    public String getCssClass() {
        return CSS_CLASS;
    }

    @Override
    public <T> T visit(final StatValVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Overridden so clients get the PERCENTAGE bean regardless of the format passed to the
     * constructor.
     */
    @Override
    public StatValFormatBean getFormatBean() {
        return StatValFormatBean.PERCENTAGE;
    }

}
