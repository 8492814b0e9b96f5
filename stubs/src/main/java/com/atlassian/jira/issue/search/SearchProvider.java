// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.bean.PagerFilter;

import org.apache.lucene.search.Collector;

import java.util.Set;

public interface SearchProvider {
    void search(SearchQuery query, Collector collector) throws SearchException;

    SearchResults<Issue> search(SearchQuery query, PagerFilter pager, Set<String> fieldsToLoad) throws SearchException;
}
