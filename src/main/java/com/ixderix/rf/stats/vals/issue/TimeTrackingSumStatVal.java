package com.ixderix.rf.stats.vals.issue;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatValVisitor;
import com.ixderix.rf.stats.vals.tally.StatValTally;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Time tracking sum.
 */
public final class TimeTrackingSumStatVal extends FieldSumStatVal
{
    /**
     * @param field the time tracking field
     * @param statsMapper mapper to get value to tally from issues.
     * @param durationFormatter the formatter that handles JIRA duration formatting
     * @param jqlClauseName the JQL clause name for the statistic
     */
    public TimeTrackingSumStatVal(final NavigableField field,
            final StatisticsMapper<? extends @Nullable Number> statsMapper,
            JiraDurationUtils.DurationFormatter durationFormatter, String jqlClauseName) {
        // Passes true where a plain field sum passes false. Values are formatted as Jira durations
        // with the given formatter, not as plain numbers.
        super(field, ValueType.TIME_TRACKING,
                StatValTally.issueFieldSum(field, statsMapper, jqlClauseName, true),
                StatValFormat.forTimeTracking(durationFormatter));
    }

    @Override
    public <T> T visit(final StatValVisitor<T> visitor) {
        // Needed even though the parent overrides visit: here `this` has this class's static type,
        // so the time tracking overload of the visitor is the one selected.
        return visitor.visit(this);
    }
}
