/*
 * Exports each issue's workflow status name as one text cell through the single-line string column
 * base.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class StatusFieldColumnHandler extends StringFieldColumnHandler {

    public StatusFieldColumnHandler(RichViewColumn.RichViewFieldColumn field) {
        super(field);
        // Checked only with assertions enabled.
        assert "status".equals(this.field.getId()) : this.field.getId();
    }

    @Override
    protected @Nullable String getString(Issue issue) {
        @Nullable Status status = issue.getStatus();
        // An issue without a status yields null, which the base renders as no cell.
        return null != status ? status.getName() : null;
    }
}
