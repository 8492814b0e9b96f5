// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.sharing.search;

import java.util.List;

public class SharedEntitySearchResult<E> {
    private final List<E> results;

    public SharedEntitySearchResult(List<E> results) {
        this.results = results;
    }

    public List<E> getResults() {
        return results;
    }

    public boolean isEmpty() {
        return results.isEmpty();
    }
}
