// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;

/**
 * Chains setters into search parameters; the parameters built here keep no sort column, unlike the
 * host's class, which reports it.
 */
public class SharedEntitySearchParametersBuilder {
    private String name;
    private SharedEntitySearchParameters.TextSearchMode textSearchMode = SharedEntitySearchParameters.TextSearchMode.EXACT;
    private SharedEntityColumn sortColumn = SharedEntityColumn.NAME;
    private boolean ascending = true;

    public SharedEntitySearchParametersBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public SharedEntitySearchParametersBuilder setTextSearchMode(SharedEntitySearchParameters.TextSearchMode mode) {
        this.textSearchMode = mode;
        return this;
    }

    public SharedEntitySearchParametersBuilder setSortColumn(SharedEntityColumn column, boolean ascending) {
        this.sortColumn = column;
        this.ascending = ascending;
        return this;
    }

    public SharedEntitySearchParameters toSearchParameters() {
        return new SharedEntitySearchParameters(name, textSearchMode, sortColumn, ascending);
    }
}
