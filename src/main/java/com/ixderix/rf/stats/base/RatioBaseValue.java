/*
 * The base of a custom ratio: a key, label, value type, optional field and optional constant.
 * Factories build the constant, same-as-numerator and estimated-total-time bases, and the public
 * constructor accepts others. getDbKey turns a base into its stored string, and the is checks read
 * either the value type or the key.
 */
package com.ixderix.rf.stats.base;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

public class RatioBaseValue
{
    private final BaseValKey key;
    private final Msg name;
    private final ValueType valueType;
    private final Optional<NavigableField> field;
    private final Optional<Long> constantValue;

    /**
     * The only factory that fills constantValue; it pairs it with ValueType.CONSTANT, which
     * getDbKey and isConstant rely on.
     */
    public static RatioBaseValue CONSTANT(Long constantValue){
        return new RatioBaseValue(BaseValKey.CONSTANT, Msg.of("com.ixderix.qrf.admin.rf.custom-ratios.base.constant"), ValueType.CONSTANT, Optional.empty(), Optional.of(constantValue));
    }

    public static RatioBaseValue SAME_AS_NUMERATOR(){
        return new RatioBaseValue(BaseValKey.SAME_AS_NUMERATOR, Msg.of("com.ixderix.qrf.admin.rf.custom-ratios.base.same-as-num"), ValueType.NUMERIC_VAL, Optional.empty(), Optional.empty());
    }

    /**
     * Uses the same label message as BaseValue.estimatedTotalTimeValue, so both display the same
     * text.
     */
    public static RatioBaseValue TOTAL_ESTIMATE(
        Field timeSpent,
        Field remainingEstimate)
    {
        return new RatioBaseValue(
            BaseValKey.ESTIMATED_TOTAL_TIME,
            Msg.text("com.ixderix.qrf.base-vals.estimated-total-time.label",
                Msg.fieldName(timeSpent),
                Msg.fieldName(remainingEstimate)),
            ValueType.TIME_TRACKING,
            Optional.<NavigableField>empty(),
            Optional.<Long>empty());
    }

    public RatioBaseValue(BaseValKey key, Msg name, ValueType valueType, Optional<NavigableField> field, Optional<Long> constantValue) {
        this.key = key;
        this.name = name;
        this.valueType = valueType;
        this.field = field;
        this.constantValue = constantValue;
    }

    public ValueType getValueType() {
        return this.valueType;
    }

    @SuppressWarnings("null")
    public String getDbKey() {
        // For a CONSTANT base, the key string is followed by ":" and the number, so a constant of
        // 100 appends ":100". Such a base must carry a constant, or get() throws
        // NoSuchElementException.
        return valueType == ValueType.CONSTANT ? this.key.keyString + ":" + constantValue.get() : this.key.keyString;
    }

    public BaseValKey getKey() {
        return key;
    }

    public Msg getName() {
        return name;
    }

    public Optional<NavigableField> optField() {
        return field;
    }

    @SuppressWarnings("null")
    public Optional<Long> getConstantValue() {
        return constantValue;
    }

    public boolean isConstant() {
        return valueType == ValueType.CONSTANT;
    }

    public boolean isIssueCount() {
        return valueType == ValueType.ENTITY_COUNT;
    }

    public boolean isTotalEstimate() {
        // Compares by reference against the shared BaseValKey constant.
        return key == BaseValKey.ESTIMATED_TOTAL_TIME;
    }

    public boolean isSameAsNumerator() {
        return key == BaseValKey.SAME_AS_NUMERATOR;
    }
}
