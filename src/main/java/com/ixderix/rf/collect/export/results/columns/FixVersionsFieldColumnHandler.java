/*
 * Exports an issue's fix versions as a multi-value string column: the parent class receives a
 * getter for the version collection and a per-item mapper that takes each version's name.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.Named;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

public class FixVersionsFieldColumnHandler extends StringsFieldColumnHandler {

    public FixVersionsFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(
                column,
                Issue::getFixVersions,
                Utils.nnr(Named::getName));
        // Sanity check that we got the right field
        assert "fixVersions".equals(field.getId()) : field.getId();
    }
}
