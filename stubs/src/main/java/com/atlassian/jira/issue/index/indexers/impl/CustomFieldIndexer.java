// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.index.indexers.FieldIndexer;

/** Indexes a (non-number) custom field under its id. */
public class CustomFieldIndexer implements FieldIndexer {
    private final String customFieldId;

    public CustomFieldIndexer(String customFieldId) {
        this.customFieldId = customFieldId;
    }

    @Override
    public String getDocumentFieldId() {
        return customFieldId;
    }
}
