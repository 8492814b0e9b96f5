// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.jira;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.util.DurationFormatterProvider;
import com.atlassian.jira.util.JiraDurationUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Time tracking switched on, with working days and weeks of the given length. */
public final class TimeTracking implements TimeTrackingConfiguration, DurationFormatterProvider, JiraDurationUtils.DurationFormatter {
    private final BigDecimal hoursPerDay;
    private final BigDecimal daysPerWeek;

    public TimeTracking(BigDecimal hoursPerDay, BigDecimal daysPerWeek) {
        this.hoursPerDay = hoursPerDay;
        this.daysPerWeek = daysPerWeek;
    }

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public BigDecimal getDaysPerWeek() {
        return daysPerWeek;
    }

    @Override
    public BigDecimal getHoursPerDay() {
        return hoursPerDay;
    }

    @Override
    public TimeFormat getTimeFormat() {
        return TimeFormat.PRETTY;
    }

    @Override
    public JiraDurationUtils.DurationFormatter getFormatter() {
        return this;
    }

    /** Whole weeks, days, hours and minutes, e.g. "1w 2d 3h 30m"; under a minute gives "0m". */
    @Override
    public String shortFormat(Long seconds, Locale locale) {
        long minutes = Math.abs(seconds) / 60;
        long day = hoursPerDay.multiply(BigDecimal.valueOf(60)).longValue();
        long[] sizes = {daysPerWeek.multiply(BigDecimal.valueOf(day)).longValue(), day, 60, 1};
        String[] units = {"w", "d", "h", "m"};
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] > 0 && minutes >= sizes[i]) {
                parts.add(minutes / sizes[i] + units[i]);
                minutes %= sizes[i];
            }
        }
        return parts.isEmpty() ? "0m" : (seconds < 0 ? "-" : "") + String.join(" ", parts);
    }
}
