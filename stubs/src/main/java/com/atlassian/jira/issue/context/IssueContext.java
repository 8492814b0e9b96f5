// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.context;

/** A project and issue type, against which a custom field's configuration is chosen. */
public interface IssueContext {
    Long getProjectId();

    String getIssueTypeId();
}
