/*
 * Exports the issue's environment text as a text column: the parent class does the rendering and
 * this class only supplies the string, which may be null.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class EnvironmentFieldColumnHandler extends TextFieldColumnHandler {

    public EnvironmentFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
        // Sanity check that we got the right field
        assert "environment".equals(field.getId()) : field.getId();
    }

    @Override
    protected @Nullable String getString(Issue issue) {
        return issue.getEnvironment();
    }
}
