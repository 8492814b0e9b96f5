// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.fields.layout.column;

import java.util.List;

public class ColumnLayout {
    private final List<ColumnLayoutItem> columnLayoutItems;

    public ColumnLayout(List<ColumnLayoutItem> columnLayoutItems) { this.columnLayoutItems = columnLayoutItems; }

    public List<ColumnLayoutItem> getColumnLayoutItems() { return columnLayoutItems; }
}
