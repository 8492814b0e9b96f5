/*
 * Integer column that takes each issue's watcher count and leaves rendering to the
 * IntegerFieldColumnHandler base.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class WatchesFieldColumnHandler extends IntegerFieldColumnHandler
{
    public WatchesFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column);
        // Checked only when assertions are enabled; the message is the actual field id.
        assert "watches".equals(field.getId()) : field.getId();
    }

    @Override
    protected @Nullable Long getValue(Issue issue) {
        // May be null, which the base class must handle.
        return issue.getWatches();
    }
}
