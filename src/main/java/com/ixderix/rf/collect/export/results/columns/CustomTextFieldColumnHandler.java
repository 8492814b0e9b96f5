/*
 * Feeds a custom field's string value to TextFieldColumnHandler, the same base the description
 * column uses, so both columns are rendered by the same inherited text logic.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class CustomTextFieldColumnHandler extends TextFieldColumnHandler {

  private final CustomField customField;

  public CustomTextFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
    customField = (CustomField) field;
  }

  @Override
  protected @Nullable String getString(final Issue issue) {
    return (String) issue.getCustomFieldValue(customField);
  }
}
