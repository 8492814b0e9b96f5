// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public class QueryCreationContextImpl implements QueryCreationContext {
    private final ApplicationUser user;

    public QueryCreationContextImpl(ApplicationUser user) {
        this.user = user;
    }

    @Override
    public ApplicationUser getApplicationUser() {
        return user;
    }
}
