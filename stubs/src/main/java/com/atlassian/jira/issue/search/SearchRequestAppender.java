// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search;

public interface SearchRequestAppender<T> {
    SearchRequest appendInclusiveSingleValueClause(T value, SearchRequest searchRequest);

    interface Factory<T> {
        SearchRequestAppender<T> getSearchRequestAppender();
    }
}
