// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.comparator;

import com.atlassian.jira.issue.Issue;

import java.util.Comparator;

public final class IssueKeyComparator {
    public static final Comparator<Issue> COMPARATOR = Comparator.comparing(Issue::getKey, KeyComparator.COMPARATOR);

    private IssueKeyComparator() {
    }
}
