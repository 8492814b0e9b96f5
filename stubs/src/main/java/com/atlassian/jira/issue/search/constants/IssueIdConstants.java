// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.issue.search.ClauseNames;

import java.util.Set;

public class IssueIdConstants extends SimpleFieldSearchConstants {
    IssueIdConstants(String indexField, ClauseNames names) {
        super(indexField, names, "issuekey", () -> Set.of("com.atlassian.jira.issue.Issue"));
    }
}
