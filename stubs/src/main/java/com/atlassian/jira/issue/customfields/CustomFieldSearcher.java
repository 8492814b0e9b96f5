// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

/** A custom field searcher, known by its module key, e.g. {@code ...customfieldtypes:multiselectsearcher}. */
public class CustomFieldSearcher {
    private final CustomFieldSearcherModuleDescriptor descriptor;
    private final SearcherInformation searchInformation;

    public CustomFieldSearcher(String completeKey, SearcherInformation searchInformation) {
        this.descriptor = new CustomFieldSearcherModuleDescriptor(completeKey, this);
        this.searchInformation = searchInformation;
    }

    public CustomFieldSearcherModuleDescriptor getDescriptor() { return descriptor; }

    public SearcherInformation getSearchInformation() { return searchInformation; }
}
