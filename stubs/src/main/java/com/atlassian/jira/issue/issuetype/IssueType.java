// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

public class IssueType extends IssueConstant {
    private final boolean subTask;

    public IssueType(String id, String name, String description, long sequence, String iconUrl, boolean subTask) {
        super(id, name, description, sequence, iconUrl);
        this.subTask = subTask;
    }

    public boolean isSubTask() { return subTask; }
}
