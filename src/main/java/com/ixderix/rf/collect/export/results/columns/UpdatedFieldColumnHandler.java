/*
 * Date-time column that reads each issue's last-updated timestamp and leaves formatting to the
 * DateTimeFieldColumnHandler base.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;

public class UpdatedFieldColumnHandler extends DateTimeFieldColumnHandler
{
    public UpdatedFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
        // Checked only when assertions are enabled; the message is the actual field id.
        assert "updated".equals(field.getId()) : field.getId();
    }

    @Override
    protected @Nullable Date getDate(Issue issue) {
        // May be null, which the base class must handle.
        return issue.getUpdated();
    }
}
