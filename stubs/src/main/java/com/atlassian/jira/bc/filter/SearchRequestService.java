// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.issue.search.SearchRequest;

public interface SearchRequestService {
    SearchRequest getFilter(JiraServiceContextImpl serviceContext, Long filterId);
}
