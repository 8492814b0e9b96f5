// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.resolution;

import com.atlassian.jira.issue.IssueConstant;

public class Resolution extends IssueConstant {
    public Resolution(String id, String name, String description, long sequence) {
        super(id, name, description, sequence, null);
    }
}
