/*
 * Exports each issue's creation timestamp through the date-time column base, which calls getDate
 * per issue and renders what it returns.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;

public class CreatedFieldColumnHandler extends DateTimeFieldColumnHandler
{
    public CreatedFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
        // Checked only when the JVM runs with assertions enabled; a handler built for another
        // field then fails with that field's id as the message.
        assert "created".equals(field.getId()) : field.getId();
    }

    @Override
    protected @Nullable Date getDate(Issue issue) {
        return issue.getCreated();
    }
}
