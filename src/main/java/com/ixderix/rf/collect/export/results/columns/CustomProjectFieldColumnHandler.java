/*
 * Shows the name of the project selected in a project custom field as a single text value, or null
 * when the field is empty.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class CustomProjectFieldColumnHandler extends StringFieldColumnHandler {

  private final CustomField customField;

  public CustomProjectFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
    customField = (CustomField) field;
  }

  @Override
  protected @Nullable String getString(final Issue issue) {
    // The cast requires the field value to be a Project; any other type throws.
    final Project cgs = (Project) issue.getCustomFieldValue(customField);
    return null == cgs ? null : cgs.getName();
  }
}
