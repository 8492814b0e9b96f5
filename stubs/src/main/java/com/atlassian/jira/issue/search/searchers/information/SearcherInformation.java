// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search.searchers.information;

import com.atlassian.jira.issue.index.indexers.FieldIndexer;

import java.util.List;

public class SearcherInformation {
    private final List<FieldIndexer> relatedIndexers;

    public SearcherInformation(List<FieldIndexer> relatedIndexers) {
        this.relatedIndexers = List.copyOf(relatedIndexers);
    }

    public List<FieldIndexer> getRelatedIndexers() {
        return relatedIndexers;
    }
}
