// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.security;

/** The data file has no security levels. */
public class IssueSecurityLevelManager {
    public IssueSecurityLevel getSecurityLevel(Long id) { return null; }
}
