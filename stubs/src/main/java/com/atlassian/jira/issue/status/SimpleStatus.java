// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

/** The status as handed to templates (issue-status lozenge). */
public class SimpleStatus {
    private final String name;
    private final StatusCategory statusCategory;

    public SimpleStatus(String id, String name, String description, StatusCategory statusCategory) {
        this.name = name;
        this.statusCategory = statusCategory;
    }

    public String getName() { return name; }

    public StatusCategory getStatusCategory() { return statusCategory; }
}
