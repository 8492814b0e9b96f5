/*
 * A statistic value for a user-defined ratio between two summed figures. construct wraps the
 * numerator and denominator sum tallies in a StatValPercent and takes its formatter and display
 * format from the ratio's settings. Totals are always sums, the value source is always issue
 * fields, and the display name is the ratio's label used verbatim. getFormatBean merges the
 * formatter's format with the ratio's display key.
 */
package com.ixderix.rf.stats.vals;

import com.atlassian.jira.util.DurationFormatterProvider;
import com.ixderix.rf.config.filters.ratio.CustomRatio;
import com.ixderix.rf.stats.base.DisplayFormat;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.tally.StatValPercent;
import com.ixderix.rf.stats.vals.tally.StatValSimple;
import com.ixderix.rf.stats.vals.tally.StatValTally;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.beans.gadget.StatValFormatBean;

public class CustomRatioStatVal extends StatisticValue
{
    private final CustomRatio customRatio;
    private final ValueFormatter valueFormatter;

    private CustomRatioStatVal(StatValKey key, ValueType type, StatValTally tally, StatValFormat format, CustomRatio customRatio, ValueFormatter valueFormatter)
    {
        super(key, type, tally, format);
        this.customRatio = customRatio;
        this.valueFormatter = valueFormatter;
    }

    public static CustomRatioStatVal construct(CustomRatio customRatio,
            StatValSimple numeratorSumTally, StatValSimple denomSumTally,
            DurationFormatterProvider durationFormats)
    {
        ValueFormatter valueFormatter = customRatio.getNumBase().getValueType() == ValueType.TIME_TRACKING
                ? ValueFormatter.forTimeTracking(durationFormats.getFormatter())
                : ValueFormatter.forNumbers();
        StatValPercent statValPercent = new StatValPercent(numeratorSumTally, denomSumTally);
        StatValFormat format = customRatio.getDisplayFormat() == DisplayFormat.RATIO
                               ? StatValFormat.forRatios(customRatio.getDecimalFormatKey(), valueFormatter)
                               : StatValFormat.forPercentages(valueFormatter);
        return new CustomRatioStatVal(StatValKey.customRatio(customRatio), ValueType.CUSTOM_RATIO, statValPercent, format, customRatio, valueFormatter);
    }

    @Override
    public ValueSource getValueSource()
    {
        return ValueSource.ISSUE_FIELD;
    }

    @Override
    public TotalType getTotalType()
    {
        return TotalType.TOTAL_SUM;
    }

    @Override
    public Msg getName()
    {
        return Msg.exact(customRatio.getLabel());
    }

    @Override
    public String getCssClass()
    {
        return null;
    }

    @Override
    public <T> T visit(StatValVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    public ValueFormatter getValueFormat()
    {
        return valueFormatter;
    }

    public CustomRatio getCustomRatio()
    {
        return customRatio;
    }

    /**
     * Starts from the formatter's own format bean and adds the ratio's display format key. From
     * the bean the superclass builds, it keeps only the minimum number of decimals.
     */
    @Override
    public StatValFormatBean getFormatBean()
    {
        return valueFormatter.getStatValFormat()
                .withRatioFormat(customRatio.getDisplayFormatKey())
                .withDecimals(super.getFormatBean().minDec);
    }
}
