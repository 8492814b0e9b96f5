// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/** The data file has no issue links. */
public class IssueLinkManager {
    public LinkCollection getLinkCollection(Issue issue, ApplicationUser user) { return new LinkCollection(); }
}
