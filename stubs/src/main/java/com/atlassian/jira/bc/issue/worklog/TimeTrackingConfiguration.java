// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.bc.issue.worklog;

import java.math.BigDecimal;

public interface TimeTrackingConfiguration {
    boolean enabled();

    BigDecimal getDaysPerWeek();

    BigDecimal getHoursPerDay();

    TimeFormat getTimeFormat();

    enum TimeFormat {
        PRETTY
    }
}
