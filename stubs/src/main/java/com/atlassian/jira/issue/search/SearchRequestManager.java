// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;

public interface SearchRequestManager {
    SearchRequest getSearchRequestById(Long id);

    SearchRequest getSearchRequestById(ApplicationUser user, Long id);

    SharedEntitySearchResult<SearchRequest> search(SharedEntitySearchParameters params, ApplicationUser user,
            int pagePosition, int pageWidth);
}
