// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.issue.search.ClauseNames;

public class SimpleFieldSearchConstantsWithEmpty extends SimpleFieldSearchConstants {
    public static final String EMPTY_VALUE = "-1";

    public SimpleFieldSearchConstantsWithEmpty(String indexField, ClauseNames names, String fieldId, JiraDataType dataType) {
        super(indexField, names, fieldId, dataType);
    }

    public String getEmptyIndexValue() {
        return EMPTY_VALUE;
    }
}
