package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

/**
 * One string per sub-task, namely its key.
 */
public class SubtasksFieldColumnHandler extends StringsFieldColumnHandler {

    public SubtasksFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column,
                Issue::getSubTaskObjects,
                Utils.nnr(Issue::getKey));

        // Sanity check that we got the right field
        assert "subtasks".equals(field.getId()) : field.getId();
    }
}
