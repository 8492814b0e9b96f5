// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue;

/** Ids of the system fields. */
public interface IssueFieldConstants {
    String ISSUE_KEY = "issuekey";
    String ASSIGNEE = "assignee";
    String CREATOR = "creator";
    String REPORTER = "reporter";
    String PROJECT = "project";
    String ISSUE_TYPE = "issuetype";
    String RESOLUTION = "resolution";
    String PRIORITY = "priority";
    String STATUS = "status";
    String AFFECTED_VERSIONS = "versions";
    String FIX_FOR_VERSIONS = "fixVersions";
    String COMPONENTS = "components";
    String LABELS = "labels";
    String SUMMARY = "summary";
    String ENVIRONMENT = "environment";
    String DESCRIPTION = "description";
}
