// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.statistics;

import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.SearchRequest;

public interface StatisticsMapper<T> extends LuceneFieldSorter<T> {
    boolean isValidValue(T value);

    SearchRequest getSearchUrlSuffix(T value, SearchRequest searchRequest);

    /** The index field the values are read from (asked for by name on hosts from version 10.7). */
    default String field() {
        return getDocumentConstant();
    }
}
