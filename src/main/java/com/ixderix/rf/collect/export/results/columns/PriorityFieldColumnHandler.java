/*
 * Supplies the priority column's text as the name of the issue's priority; null stands for an
 * issue that has no priority.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.Named;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class PriorityFieldColumnHandler extends StringFieldColumnHandler {

    public PriorityFieldColumnHandler(RichViewColumn.RichViewFieldColumn field) {
        super(field);
        // Checked only when assertions are enabled; the message is the field id that did not
        // match.
        assert "priority".equals(this.field.getId()) : this.field.getId();
    }
    
    @Override
    protected @Nullable String getString(Issue issue) {
        @Nullable Named priority = issue.getPriority();
        return null != priority ? priority.getName() : null;
    }  
}
