// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue;

/** Only declared by the plug-in (injected, never called). */
public interface IssueFactory {
}
