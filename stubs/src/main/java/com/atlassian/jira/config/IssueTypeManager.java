// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import standin.data.JiraData;

public class IssueTypeManager {
    private final JiraData data;

    public IssueTypeManager(JiraData data) { this.data = data; }

    public IssueType getIssueType(String id) { return JiraData.byId(data.issueTypes, id); }
}
