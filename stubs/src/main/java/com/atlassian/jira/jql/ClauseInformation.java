// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.query.operator.Operator;

import java.util.Set;

public interface ClauseInformation {
    ClauseNames getJqlClauseNames();

    String getIndexField();

    String getFieldId();

    Set<Operator> getSupportedOperators();

    JiraDataType getDataType();
}
