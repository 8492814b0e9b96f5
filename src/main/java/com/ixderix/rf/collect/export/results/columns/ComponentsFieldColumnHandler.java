/*
 * Exports an issue's components as one text cell. The parent joins the components' names, taking
 * the collection from Issue::getComponents and each name from ProjectComponent::getName passed
 * through Utils.nnr.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

public class ComponentsFieldColumnHandler extends StringsFieldColumnHandler {

    public ComponentsFieldColumnHandler(RichViewColumn.RichViewFieldColumn column) {
        super(
                column,
                Issue::getComponents,
                Utils.nnr(ProjectComponent::getName));
        // Sanity check that we got the right field
        assert "components".equals(field.getId()) : field.getId();
    }
}
