/*
 * Fills a text column with the display name of the user who created each issue. It goes through
 * the single-line text base, which renders the string from getString.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class CreatorFieldColumnHandler extends StringFieldColumnHandler {

    public CreatorFieldColumnHandler(RichViewColumn.RichViewFieldColumn field) {
        super(field);
        // Evaluated only with assertions enabled; a mismatch reports the unexpected field id.
        assert "creator".equals(this.field.getId()) : this.field.getId();
    }

    @Override
    protected @Nullable String getString(Issue issue) {
        @Nullable ApplicationUser creator = issue.getCreator();
        // Exports the creator's display name. An issue without one gives null.
        return null != creator ? creator.getDisplayName() : null;
    }
}
