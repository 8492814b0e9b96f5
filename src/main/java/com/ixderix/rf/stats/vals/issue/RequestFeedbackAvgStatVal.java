/*
 * Averages a request-feedback field over issues. The tally sums the field's indexed values,
 * reading each through Utils::tryParseInt, and StatValAvg turns that sum into an average shown
 * with a rating format. The key nests the field's AVG formula key inside the service-desk plugin's
 * request-feedback feature key. The display name is one fixed message rather than the field name.
 */
package com.ixderix.rf.stats.vals.issue;

import com.atlassian.jira.issue.fields.NavigableField;
import com.ixderix.rf.plugin.RichPluginKey;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboards;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.FormulaKey;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.tally.StatValAvg;
import com.ixderix.rf.stats.vals.tally.StatValTally;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

/**
 * Request feedback average. Represents the average of a request feedback field.
 */
public class RequestFeedbackAvgStatVal extends StatisticValue
{
    private static final String CSS_CLASS = "qrf-field-avg qrf-sd-req-feedback";

    /**
     * @return the request feedback average statistic value name
     */
    public static Msg getStatValName() {
        // The same name for every feedback field, so two such values on one view show the same
        // label.
        return Msg.of("com.ixderix.qrf.plugin.rfsdd.req.feedback.statistic-value.name");
    }

    /**
     * @param field the request feedback field
     * @param luceneFieldId the ID of the field in the lucene index
     */
    public RequestFeedbackAvgStatVal(final NavigableField field, final String luceneFieldId)
    {
        // The lucene field is addressed by luceneFieldId, not by the NavigableField, which is used
        // only for the key and passed alongside. StatValAvg receives just the sum tally here,
        // unlike SlaAverageStatVal, which also passes a count tally.
        super(
                StatValKey.plugin(RichPluginKey.RF_SERVICE_DESK, ServiceDeskDashboards.REQUEST_FEEDBACK_FEATURE,
                        StatValKey.formula(FormulaKey.AVG, field)),
                ValueType.REQUEST_FEEDBACK,
                new StatValAvg(StatValTally.issueFieldSum(luceneFieldId, Utils::tryParseInt, field, null, true)),
                StatValFormat.forRating());
    }

    @Override
    public ValueSource getValueSource() {
        return ValueSource.ISSUE_FIELD;
    }

    @Override
    public TotalType getTotalType() {
        // ISSUE_AVG marks the total as an average over issues rather than a sum.
        return TotalType.ISSUE_AVG;
    }

    @Override
    public Msg getName() {
        return getStatValName();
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
