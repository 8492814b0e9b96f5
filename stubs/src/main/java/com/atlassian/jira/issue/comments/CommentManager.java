// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public class CommentManager {
    /** Comments have no visibility restrictions in the stand-in. */
    public List<Comment> getCommentsForUser(Issue issue, ApplicationUser user) { return issue.comments; }
}
