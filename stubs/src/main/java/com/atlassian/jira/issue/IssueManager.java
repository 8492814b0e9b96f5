// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue;

import standin.data.JiraData;

public class IssueManager {
    private final JiraData data;

    public IssueManager(JiraData data) { this.data = data; }

    public Issue getIssueObject(Long id) { return data.issue(id); }

    public Issue getIssueByKeyIgnoreCase(String key) {
        return data.issues.stream().filter(i -> i.getKey().equalsIgnoreCase(key)).findFirst().orElse(null);
    }
}
