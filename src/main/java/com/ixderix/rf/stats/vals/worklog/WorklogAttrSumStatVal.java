/*
 * A statistic value summing one worklog attribute. Its key is the SUM formula for that attribute,
 * and its value type, formatting and tally come from the attribute's value mapper. The tally is a
 * StatValSum over the attribute, with negative and non-empty clauses for numeric types. Its
 * display name is a localized message with the attribute name inserted, and its totals are sums.
 */
package com.ixderix.rf.stats.vals.worklog;

import com.ixderix.rf.plugin.rfttd.attr.WorklogAttribute;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.vals.FormulaKey;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.tally.StatValSum;
import com.ixderix.rf.util.i18n.Msg;

public final class WorklogAttrSumStatVal extends WorklogStatVal {

    private static final String WORKLOG_ATTR_SUM_STAT_VAL_NAME_KEY =
            "com.ixderix.qrf.plugin.rfttd.worklog-attr.statistic-value.sum.name";

    /**
     * Static, so the name can be built from an attribute name without an instance.
     */
    public static Msg getStatValName(Msg attrName) {
        return Msg.text(WORKLOG_ATTR_SUM_STAT_VAL_NAME_KEY, attrName);
    }

    private final WorklogAttribute attr;

    public WorklogAttrSumStatVal(WorklogAttribute attr, WorklogAttrValueMapper valMapper) {
        super(StatValKey.formula(FormulaKey.SUM, attr), valMapper.getValueType(), ValueSource.WORKLOG_ATTR,
                StatValSum.worklogAttr(valMapper), StatValFormat.forFormatter(valMapper.getValueFormatter()));
        this.attr = attr;
    }

    public Msg getAttrName() {
        return attr.getWorklogAttrName();
    }

    @Override
    public Msg getName() {
        return getStatValName(getAttrName());
    }

    @Override
    public TotalType getTotalType() {
        return TotalType.TOTAL_SUM;
    }

    @Override
    public final <T> T visit(StatValVisitor<T> visitor) {
        return visitor.visit(this);
    }

}
