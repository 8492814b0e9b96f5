/*
 * Supplies the resolved column's date from the issue's resolution date, for the date-time column
 * base class to use; the constructor asserts that the field id is resolutiondate.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;

public class ResolvedFieldColumnHandler extends DateTimeFieldColumnHandler {

    public ResolvedFieldColumnHandler(RichViewColumn.RichViewFieldColumn field) {
        super(field);
        assert "resolutiondate".equals(this.field.getId()) : this.field.getId();
    }

    @Override
    protected @Nullable Date getDate(Issue issue) { return issue.getResolutionDate(); }
}
