// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;
import standin.data.JiraData;

public class PriorityManager {
    private final JiraData data;

    public PriorityManager(JiraData data) { this.data = data; }

    public Priority getPriority(String id) { return JiraData.byId(data.priorities, id); }
}
