// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.security;

public class IssueSecurityLevel {
    private final String name;

    public IssueSecurityLevel(String name) { this.name = name; }

    public String getName() { return name; }
}
