/*
 * Exports an issue's affected versions as a strings column, with each version given as text by its
 * name.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.Named;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

public class AffectedVersionsFieldColumnHandler extends StringsFieldColumnHandler {

    public AffectedVersionsFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        // Passes Issue::getAffectedVersions as the source of values and Named::getName, through
        // Utils.nnr, for each value's text.
        super(
                column,
                Issue::getAffectedVersions,
                Utils.nnr(Named::getName));
        // Sanity check that we got the right field
        assert "versions".equals(field.getId()) : field.getId();
    }
}
