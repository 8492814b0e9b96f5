// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search.managers;

import com.atlassian.jira.jql.ClauseHandler;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface SearchHandlerManager {
    Collection<ClauseHandler> getClauseHandler(String jqlClauseName);

    Collection<ClauseHandler> getClauseHandler(ApplicationUser user, String jqlClauseName);

    Collection<String> getFieldIds(ApplicationUser searcher, String jqlClauseName);

    Collection<String> getFieldIds(String jqlClauseName);
}
