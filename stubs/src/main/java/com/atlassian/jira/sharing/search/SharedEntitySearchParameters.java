// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;

public final class SharedEntitySearchParameters {
    private final String name;
    private final TextSearchMode textSearchMode;
    private final boolean ascending;

    SharedEntitySearchParameters(String name, TextSearchMode textSearchMode, SharedEntityColumn sortColumn, boolean ascending) {
        this.name = name;
        this.textSearchMode = textSearchMode;
        this.ascending = ascending;
    }

    public String getName() {
        return name;
    }

    public TextSearchMode getTextSearchMode() {
        return textSearchMode;
    }

    public boolean isAscendingSort() {
        return ascending;
    }

    public enum TextSearchMode {
        EXACT, WILDCARD
    }
}
