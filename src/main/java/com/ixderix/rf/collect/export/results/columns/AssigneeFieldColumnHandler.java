/*
 * Exports the assignee field as one string per issue, by overriding getString of the base string
 * column.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class AssigneeFieldColumnHandler extends StringFieldColumnHandler {

    public AssigneeFieldColumnHandler(RichViewColumn.RichViewFieldColumn field) {
        super(field);
        // Checked only when assertions are enabled; a column built for any other field id fails
        // here.
        assert "assignee".equals(this.field.getId()) : this.field.getId();
    }

    @Override
    protected @Nullable String getString(Issue issue) {
        // Unassigned issues give null here, so the display name is read only after the check.
        @Nullable ApplicationUser assignee = issue.getAssignee();
        // Exports the assignee's display name. An issue without one gives null.
        return null != assignee ? assignee.getDisplayName() : null;
    }
}
