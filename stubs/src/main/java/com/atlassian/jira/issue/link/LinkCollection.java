// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;
import java.util.ArrayList;
import java.util.Collection;

public class LinkCollection {
    private final Collection<Issue> issues = new ArrayList<>();

    public Collection<Issue> getAllIssues() { return issues; }
}
