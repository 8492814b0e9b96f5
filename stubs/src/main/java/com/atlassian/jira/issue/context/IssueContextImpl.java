// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.context;

public class IssueContextImpl implements IssueContext {
    private final Long projectId;
    private final String issueTypeId;

    public IssueContextImpl(Long projectId, String issueTypeId) {
        this.projectId = projectId;
        this.issueTypeId = issueTypeId;
    }

    @Override
    public Long getProjectId() { return projectId; }

    @Override
    public String getIssueTypeId() { return issueTypeId; }
}
