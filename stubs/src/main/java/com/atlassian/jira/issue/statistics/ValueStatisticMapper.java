// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.statistics;

import java.util.Comparator;

public interface ValueStatisticMapper<T> extends StatisticsMapper<T> {
    Comparator<T> getValueComparator();
}
