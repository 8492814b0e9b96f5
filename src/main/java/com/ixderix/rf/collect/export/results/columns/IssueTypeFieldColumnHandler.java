/*
 * Exports the name of the issue's type as a single string column; the parent class handles
 * rendering, and this class only supplies the string.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.Named;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class IssueTypeFieldColumnHandler extends StringFieldColumnHandler {

    public IssueTypeFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
        // Sanity check that we got the right field
        assert "issuetype".equals(field.getId()) : field.getId();
    }

    @Override
    protected @Nullable String getString(Issue issue) {
        final Named value = issue.getIssueType();
        // An issue without a type gives null instead of throwing a NullPointerException.
        return (null != value) ? value.getName() : null;
    }
}
