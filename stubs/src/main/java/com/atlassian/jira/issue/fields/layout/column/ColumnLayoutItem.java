// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.fields.NavigableField;

public class ColumnLayoutItem {
    private final NavigableField navigableField;

    public ColumnLayoutItem(NavigableField navigableField) { this.navigableField = navigableField; }

    public NavigableField getNavigableField() { return navigableField; }
}
