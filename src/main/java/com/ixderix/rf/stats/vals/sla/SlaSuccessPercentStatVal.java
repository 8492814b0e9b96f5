package com.ixderix.rf.stats.vals.sla;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.sla.SlaSuccessState;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.ValueFormatter;
import com.ixderix.rf.stats.vals.tally.StatValPercent;
import com.ixderix.rf.web.rest.beans.gadget.StatValFormatBean;

import java.util.Optional;

/**
 * SLA completed percent met or breached.
 */
public final class SlaSuccessPercentStatVal extends SlaFieldStatVal
{
    private final SlaSuccessState successState;
    private final String doneMetLuceneField;
    private final SlaSuccessCountStatVal countStatVal;

    /**
     * @param successState the SLA success state (met or breached) for this percent/count pair
     * @param slaField the SLA custom field
     * @param clauseName the JQL clause name of the SLA field
     * @param doneMetLuceneField the lucene field with the final SLA met state for a completed issue
     */
    public SlaSuccessPercentStatVal(final SlaSuccessState successState, final CustomField slaField,
            final String clauseName, final String doneMetLuceneField)
    {
        // percent = count(success) / count(completed)
        super(
                successState.getPercentSlaType(),
                slaField,
                new StatValPercent(
                        SlaSuccessCountStatVal.tally(doneMetLuceneField, successState, clauseName),
                        SlaDoneCountStatVal.tally(doneMetLuceneField, clauseName)),
                StatValFormat.forPercentages(ValueFormatter.forIntegers()));
        this.successState = successState;
        this.doneMetLuceneField = doneMetLuceneField;
        // Built after super, so getSlaField returns the field just passed in. This count has its
        // own tally, separate from the numerator inside the percent. The denominator reuses the
        // met field: any term counts, so met and breached issues both fall into it.
        this.countStatVal = new SlaSuccessCountStatVal(successState, getSlaField(), clauseName, doneMetLuceneField);
    }

    /**
     * @return the primary lucene field for this SLA stat val
     */
    public String getLuceneField() {
        // The met field serves as both numerator and denominator source here.
        return this.doneMetLuceneField;
    }

    /**
     * @return the SLA success state for this percent
     */
    public SlaSuccessState getSuccessState() {
        return this.successState;
    }

    @Override
    public TotalType getTotalType() {
        // A ratio of totals: 3 met out of 4 completed issues gives 75%, shown with integer
        // formatting.
        return TotalType.TOTAL_RATIO;
    }

    @Override
    public String getCssClass() {
        // Same state key suffix as the matching count, so the two share styling.
        return "qrf-sla-field qrf-sla-success-percent qrf-sla-success-" + getSuccessState().key;
    }

    @Override
    public Optional<String> optCssColor() {
        return Optional.of(this.successState.getCssColor());
    }

    /**
     * @return the percent format
     */
    public StatValFormat.StatValPercentFormat percentFormat() {
        // The cast relies on the constructor always using a forPercentages format.
        return (StatValFormat.StatValPercentFormat) getFormat();
    }

    /**
     * @return the success count statistic value
     */
    public SlaSuccessCountStatVal getSlaSuccessCountStatVal() {
        // Lets callers show the raw count next to the percent without building it again.
        return this.countStatVal;
    }

    @Override
    public <T> T visit(final StatValVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public StatValFormatBean getFormatBean() {
        // Always SLA_PERCENTAGE, unlike the PERCENTAGE bean used for work ratio.
        return StatValFormatBean.SLA_PERCENTAGE;
    }

}
