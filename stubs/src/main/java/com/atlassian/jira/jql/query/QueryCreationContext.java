// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public interface QueryCreationContext {
    /** The user the query is made for (null: anonymous). */
    ApplicationUser getApplicationUser();
}
