package com.ixderix.rf.stats.vals.issue;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.FormulaKey;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.tally.StatValSum;
import com.ixderix.rf.stats.vals.tally.StatValTally;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Issue field sum.
 */
public class FieldSumStatVal extends IssueTermStatVal
{
    /**
     * Shares qrf-term-sum with the aggregate sum; only the second class tells them apart.
     */
    private static final String CSS_CLASS = "qrf-term-sum qrf-field-sum";
    private final Msg fieldName;

    /**
     * @param field issue field
     * @param type value type.
     * @param statValTally the {@link StatValTally} value tally for field.
     * @param format the value format
     */
    FieldSumStatVal(final NavigableField field, final ValueType type,
            final StatValSum<TallyReadersBuilder.NumberFieldBuilder> statValTally, StatValFormat format)
    {
        // The key depends only on the SUM formula and the field, not on the value type or format.
        super(StatValKey.formula(FormulaKey.SUM, field), type, statValTally, format);
        // Resolved once here; getName returns this stored message.
        this.fieldName = Msg.fieldName(field);
    }

    /**
     * @param field issue field
     * @param statsMapper mapper to get value to tally from issues.
     * @param jqlClauseName the JQL clause name for the statistic
     */
    public FieldSumStatVal(final NavigableField field,
            final StatisticsMapper<? extends @Nullable Number> statsMapper, String jqlClauseName) {
        // Plain numeric sums pass false as the last tally argument, where the time tracking
        // subclass passes true.
        this(field, ValueType.NUMERIC_VAL, StatValTally.issueFieldSum(field, statsMapper, jqlClauseName, false),
                StatValFormat.forNumbers());
    }

    /**
     * Final, so subclasses such as the time tracking sum always report ISSUE_FIELD.
     */
    @Override
    public final ValueSource getValueSource() {
        return ValueSource.ISSUE_FIELD;
    }

    @Override
    public TotalType getTotalType() {
        return TotalType.TOTAL_SUM;
    }

    @Override
    public Msg getName() {
        return this.fieldName;
    }

    @Override
    public String getCssClass() {
        return CSS_CLASS;
    }

    /**
     * @return the sum tally
     */
    public StatValSum<TallyReadersBuilder.NumberFieldBuilder> getSumTally() {
        // The cast relies on every constructor handing a StatValSum to the superclass as the
        // tally.
        return (StatValSum<TallyReadersBuilder.NumberFieldBuilder>) getTally();
    }

    @Override
    public <T> T visit(final StatValVisitor<T> visitor) {
        // Overridden here and in each subclass so the visitor overload for the runtime class is
        // the one chosen.
        return visitor.visit(this);
    }

}
