/*
 * A statistic value built from a user-defined custom value. Its value type, value source, total
 * type, display name and optional colour all come from that CustomValue. The package-private
 * constructor builds the total form, and issueValue builds the per-issue form from the tally's
 * issue-value tally. The two forms get different keys, customIssue and custom, so they never
 * collide.
 */
package com.ixderix.rf.stats.vals;

import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.vals.tally.StatValTally;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CustomStatVal extends StatisticValue
{
    private static final Logger log = LoggerFactory.getLogger(CustomStatVal.class);

    private final CustomValue customValue;

    /**
     * The flag chooses between the per-issue key and the total key; the value type always comes
     * from the custom value's base value.
     */
    private CustomStatVal(CustomValue customValue, StatValTally tally, StatValFormat format, boolean issueValue)
    {
        super(issueValue ? StatValKey.customIssue(customValue) : StatValKey.custom(customValue), customValue.getBaseValue().getValueType(), tally, format);
        this.customValue = customValue;
    }

    // a custom value is anchored to a base value, which can be derived directly from the issues matching the filter
    // or from the base value in each of those issues.
    CustomStatVal(CustomValue customValue, StatValTally tally, StatValFormat format)
    {
        this(customValue, tally, format, false);
    }

    public final CustomValue getCustomValue()
    {
        return customValue;
    }

    @Override
    public final String getCssClass()
    {
        return "qrf-custom-value";
    }

    @Override
    public Optional<String> optCssColor()
    {
        // Empty unless the custom value has a custom colour, which is then shown as the string
        // form of its ValidColor.
        return getCustomValue().getCustomColor().map(CustomValueColor.CustomCssColor::getCssColor).map(ValidColor::toString);
    }

    @Override
    public Msg getName()
    {
        return customValue.getDisplayName();
    }

    @Override
    public ValueSource getValueSource()
    {
        return getCustomValue().getBaseValue().getValueSource();
    }

    @Override
    public TotalType getTotalType()
    {
        return getCustomValue().getTotalType();
    }

    /**
     * Uses an identity check: if the tally gives back itself as its issue tally, this object is
     * returned unchanged. Otherwise a new value is built with the issue tally, the same format and
     * the per-issue key.
     */
    public CustomStatVal issueValue()
    {
        StatValTally totalValueTally = getTally();
        StatValTally issueValueTally = totalValueTally.getIssueValueTally();
        if (totalValueTally == issueValueTally)
            return this;
        else
            return new CustomStatVal(customValue, issueValueTally, getFormat(), true);
    }

    @Override
    public final <T> T visit(StatValVisitor<T> visitor)
    {
        return visitor.visit(this);
    }
}
