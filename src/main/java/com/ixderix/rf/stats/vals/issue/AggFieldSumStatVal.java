/*
 * Wraps an existing issue field sum as a second, aggregated statistic. The key comes from
 * StatValKey.sigmaSum, the tally is a StatValSigma built on the base, and the value type, format
 * and value source are all taken from the base. Only the total type (SIGMA_SUM), the CSS class and
 * the name differ.
 */
package com.ixderix.rf.stats.vals.issue;

import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.tally.StatValSigma;
import com.ixderix.rf.util.i18n.Msg;

/**
 * Aggregate issue field sum.
 */
public final class AggFieldSumStatVal extends IssueTermStatVal
{
    private static final String CSS_CLASS = "qrf-term-sum qrf-aggregate-sum";
    /**
     * This message key takes the base value's name as its argument, so every aggregate label is
     * derived from its base.
     */
    private static final String AGG_FIELD_SUM_LABEL = "com.ixderix.qrf.value.aggregate.field-sum";

    /**
     * @param baseValName name of the base value.
     * @return the aggregate name built from the given name.
     */
    public static Msg getStatValName(final Msg baseValName) {
        return Msg.text(AGG_FIELD_SUM_LABEL, baseValName);
    }

    /**
     * Kept so that the name and value source follow the base. FieldSumStatVal returns ISSUE_FIELD
     * from a final method, so this value reports ISSUE_FIELD as well.
     */
    private final FieldSumStatVal base;

    /**
     * @param base the base field sum
     */
    public AggFieldSumStatVal(final FieldSumStatVal base) {
        super(StatValKey.sigmaSum(base), base.getValueType(), new StatValSigma(base), base.getFormat());
        this.base = base;
    }

    /**
     * @return the base field sum
     */
    public FieldSumStatVal getBaseStatVal() {
        return this.base;
    }

    @Override
    public ValueSource getValueSource() {
        return base.getValueSource();
    }

    @Override
    public TotalType getTotalType() {
        return TotalType.SIGMA_SUM;
    }

    @Override
    public Msg getName() {
        return getStatValName(base.getName());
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
