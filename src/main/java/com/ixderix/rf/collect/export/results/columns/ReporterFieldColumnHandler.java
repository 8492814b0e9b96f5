/*
 * Supplies the reporter column's text as the reporter's display name.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class ReporterFieldColumnHandler extends StringFieldColumnHandler {

    public ReporterFieldColumnHandler(RichViewColumn.RichViewFieldColumn field) {
        super(field);
        // Checked only when assertions are enabled; a handler built for another field fails with
        // that field's id as the message.
        assert "reporter".equals(this.field.getId()) : this.field.getId();
    }
    
    @Override
    protected @Nullable String getString(Issue issue) {
        @Nullable ApplicationUser reporter = issue.getReporter();
        // An issue without a reporter gives null instead of a name.
        return null != reporter ? reporter.getDisplayName() : null;
    }
}
