package com.ixderix.rf.stats.vals.sla;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.tally.StatValTally;
import com.ixderix.rf.util.i18n.Msg;

/**
 * SLA statistic based on a SLA field.
 */
public abstract class SlaFieldStatVal extends StatisticValue
{
    private final SlaType slaType;
    private final CustomField slaField;

    /**
     * @param slaType the SLA stat val type.
     * @param slaField the SLA custom field.
     * @param tally the value tally.
     * @param format the value format
     */
    SlaFieldStatVal(final SlaType slaType, final CustomField slaField, final StatValTally tally,
            final StatValFormat format) {
        // The key combines the SLA type and the field, so one SLA field yields a distinct key for
        // each type. The value type also comes from the SLA type.
        super(StatValKey.sla(SlaValueKey.of(slaType, slaField)), slaType.getValueType(), tally, format);
        this.slaType = slaType;
        this.slaField = slaField;
    }

    @Override
    public final ValueSource getValueSource() {
        // Final, so every SLA statistic reports SLA_FIELD.
        return ValueSource.SLA_FIELD;
    }

    /**
     * @return the field name
     */
    public final Msg getFieldName() {
        // Resolved on every call, not cached.
        return Msg.fieldName(this.slaField);
    }

    @Override
    public final Msg getName() {
        // Final; the SLA type wraps the field name, giving each statistic on the same field its
        // own name.
        return slaType.getStatValName(getFieldName());
    }

    /**
     * @return the type of SLA statistic to compute
     */
    public final SlaType getSlaType() {
        return slaType;
    }

    /**
     * @return the SLA custom field
     */
    public final CustomField getSlaField() {
        return slaField;
    }

}
