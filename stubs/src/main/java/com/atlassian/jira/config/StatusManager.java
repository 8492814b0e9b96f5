// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;
import standin.data.JiraData;

public class StatusManager {
    private final JiraData data;

    public StatusManager(JiraData data) { this.data = data; }

    public Status getStatus(String id) { return JiraData.byId(data.statuses, id); }
}
