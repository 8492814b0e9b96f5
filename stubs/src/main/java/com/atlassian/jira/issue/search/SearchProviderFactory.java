// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search;

import org.apache.lucene.search.IndexSearcher;

public interface SearchProviderFactory {
    String ISSUE_INDEX = "issues";
    String WORKLOG_INDEX = "worklog";

    IndexSearcher getSearcher(String name);
}
