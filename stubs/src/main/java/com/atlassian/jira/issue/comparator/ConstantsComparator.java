// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.comparator;

import com.atlassian.jira.issue.IssueConstant;

import java.util.Comparator;

public final class ConstantsComparator {
    public static final Comparator<IssueConstant> COMPARATOR = Comparator.nullsLast(
            Comparator.comparing(IssueConstant::getSequence, Comparator.nullsLast(Comparator.naturalOrder())));

    private ConstantsComparator() {
    }
}
