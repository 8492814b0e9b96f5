/*
 * Exports the issue's labels as a multi-value string column, handing the parent class the label
 * collection getter and a mapper that takes each label's text.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.label.Label;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

public class LabelsFieldColumnHandler extends StringsFieldColumnHandler {

    public LabelsFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(column,
                Issue::getLabels,
                Utils.nnr(Label::getLabel));

        // Sanity check that we got the right field
        assert "labels".equals(field.getId()) : field.getId();
    }
}
