// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.Issue;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Sums the issue's times with its sub-tasks' times; a sum stays null when no issue has that time. */
public class AggregateTimeTrackingCalculator {
    public AggregateTimeTrackingBean getAggregates(Issue issue) {
        List<Issue> all = new ArrayList<>(issue.getSubTaskObjects());
        all.add(issue);
        return new AggregateTimeTrackingBean(sum(all, Issue::getOriginalEstimate), sum(all, Issue::getEstimate),
                sum(all, Issue::getTimeSpent));
    }

    private static Long sum(List<Issue> issues, Function<Issue, Long> time) {
        return issues.stream().map(time).filter(t -> t != null).reduce(Long::sum).orElse(null);
    }
}
