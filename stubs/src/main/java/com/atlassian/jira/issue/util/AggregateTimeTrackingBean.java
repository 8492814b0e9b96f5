// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.util;

public class AggregateTimeTrackingBean {
    private final Long originalEstimate;
    private final Long remainingEstimate;
    private final Long timeSpent;

    public AggregateTimeTrackingBean(Long originalEstimate, Long remainingEstimate, Long timeSpent) {
        this.originalEstimate = originalEstimate;
        this.remainingEstimate = remainingEstimate;
        this.timeSpent = timeSpent;
    }

    public Long getOriginalEstimate() { return originalEstimate; }

    public Long getRemainingEstimate() { return remainingEstimate; }

    public Long getTimeSpent() { return timeSpent; }
}
