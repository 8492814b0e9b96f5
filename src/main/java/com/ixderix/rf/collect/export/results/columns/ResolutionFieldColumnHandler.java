/*
 * Supplies the resolution column's text as the name of the issue's resolution.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.Named;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class ResolutionFieldColumnHandler extends StringFieldColumnHandler {

    public ResolutionFieldColumnHandler(RichViewColumn.RichViewFieldColumn field) {
        super(field);
        assert "resolution".equals(this.field.getId()) : this.field.getId();
    }
    
    @Override
    protected @Nullable String getString(Issue issue) {
        @Nullable Named resolution = issue.getResolution();
        // An unresolved issue has no resolution object, so null is returned for it.
        return null != resolution ? resolution.getName() : null;
    }
}
