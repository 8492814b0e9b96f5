/*
 * Supplies the project column's text as the name of the issue's project; Utils.nn keeps the
 * declared non-null return type satisfied.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

import org.eclipse.jdt.annotation.NonNull;

public class ProjectFieldColumnHandler extends StringFieldColumnHandler {

    public ProjectFieldColumnHandler(RichViewColumn.RichViewFieldColumn field) {
        super(field);
        assert "project".equals(this.field.getId()) : this.field.getId();
    }
    
    @Override
    protected @NonNull String getString(Issue issue) {
        return Utils.nn(issue.getProjectObject().getName());
    }
}
