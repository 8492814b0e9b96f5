// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.jql.ClauseInformation;
import com.atlassian.query.operator.Operator;

import java.util.EnumSet;
import java.util.Set;

/** Clause names, index field, field id and data type of one searchable field. */
public class SimpleFieldSearchConstants implements ClauseInformation {
    private final String indexField;
    private final ClauseNames names;
    private final String fieldId;
    private final JiraDataType dataType;

    public SimpleFieldSearchConstants(String indexField, ClauseNames names, String fieldId, JiraDataType dataType) {
        this.indexField = indexField;
        this.names = names;
        this.fieldId = fieldId;
        this.dataType = dataType;
    }

    @Override
    public String getIndexField() {
        return indexField;
    }

    @Override
    public ClauseNames getJqlClauseNames() {
        return names;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    @Override
    public Set<Operator> getSupportedOperators() {
        return EnumSet.allOf(Operator.class);
    }

    @Override
    public JiraDataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + names.getPrimaryName() + " -> " + indexField + "]";
    }
}
