// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

public class Priority extends IssueConstant {
    private final String statusColor;

    public Priority(String id, String name, String description, long sequence, String iconUrl, String statusColor) {
        super(id, name, description, sequence, iconUrl);
        this.statusColor = statusColor;
    }

    public String getStatusColor() { return statusColor; }
}
