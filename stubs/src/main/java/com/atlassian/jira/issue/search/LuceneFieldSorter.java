// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search;

import java.util.Comparator;

public interface LuceneFieldSorter<T> {
    String getDocumentConstant();

    T getValueFromLuceneField(String documentValue);

    Comparator<T> getComparator();
}
