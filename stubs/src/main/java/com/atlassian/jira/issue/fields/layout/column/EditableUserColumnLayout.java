// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.List;

/** A user's issue-navigator columns, as read and stored through {@link ColumnLayoutManager}. */
public class EditableUserColumnLayout {
    private final ApplicationUser user;
    private List<NavigableField> columns;

    public EditableUserColumnLayout(ApplicationUser user, List<NavigableField> columns) {
        this.user = user;
        this.columns = new ArrayList<>(columns);
    }

    public ApplicationUser getUser() { return user; }

    public List<NavigableField> getColumns() { return columns; }

    public void setColumns(List<NavigableField> columns) { this.columns = new ArrayList<>(columns); }
}
