/*
 * Exports the issue summary as a single-line text cell. getString returns it unchanged, so a null
 * summary leaves the cell empty.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class SummaryFieldColumnHandler extends StringFieldColumnHandler {

    public SummaryFieldColumnHandler(RichViewColumn.RichViewFieldColumn field) {
        super(field);
        // Checked only with assertions enabled, reporting the unexpected field id.
        assert "summary".equals(this.field.getId()) : this.field.getId();
    }

    @Override
    protected @Nullable String getString(Issue issue) {
        return issue.getSummary();
    }
}
