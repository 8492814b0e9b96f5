// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

public final class WorkRatio {
    private WorkRatio() {}

    /** Time spent as a whole percentage of the original estimate; -1 without a positive original estimate. */
    public static long getWorkRatio(Issue issue) {
        Long estimate = issue.getOriginalEstimate();
        if (estimate == null || estimate <= 0) return -1;
        Long spent = issue.getTimeSpent();
        return (spent == null ? 0 : spent) * 100 / estimate;
    }
}
