package com.ixderix.rf.stats.vals.sla;

import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.plugin.rfsdd.sla.SlaDurationFormat;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.ValueFormatter;
import com.ixderix.rf.stats.vals.tally.StatValAvg;
import com.ixderix.rf.stats.vals.tally.StatValTally;
import com.ixderix.rf.util.Utils;

/**
 * SLA completed elapsed average.
 */
public final class SlaAverageStatVal extends SlaFieldStatVal
{
    /**
     * @param slaField the SLA custom field
     * @param clauseName the JQL clause name of the SLA field
     * @param durationFormatter formats SLA durations for humans
     * @param doneElapsedLuceneField the lucene field with SLA elapsed time for a completed issue
     */
    public SlaAverageStatVal(final CustomField slaField, final String clauseName,
            final SlaDurationFormat durationFormatter,
            final String doneElapsedLuceneField)
    {
        // average = sum(elapsed) / count(completed)
        super(
                SlaType.AVERAGE,
                slaField,
                new StatValAvg(
                        StatValTally.issueFieldSum(doneElapsedLuceneField, Utils::tryParseLong, null, null, true),
                        SlaDoneCountStatVal.tally(doneElapsedLuceneField, clauseName)),
                StatValFormat.forFormatter(ValueFormatter.forSlaDurations(durationFormatter)).forAverages());
    }

    /**
     * Reported as a per-issue average. The constructor divides the summed completed elapsed times
     * by the completed count, both read from the same lucene field. For example, 2h and 4h on two
     * completed issues give 3h.
     */
    @Override
    public TotalType getTotalType() {
        return TotalType.ISSUE_AVG;
    }

    @Override
    public String getCssClass() {
        return "qrf-sla-field qrf-sla-field-average";
    }

    @Override
    public <T> T visit(final StatValVisitor<T> visitor) {
        // Overload chosen by this class's static type.
        return visitor.visit(this);
    }

}
