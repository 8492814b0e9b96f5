/*
 * Supplies a custom field's string value to StringFieldColumnHandler for text output; a missing
 * value comes back as null.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class CustomStringFieldColumnHandler extends StringFieldColumnHandler {

  private final CustomField customField;

  public CustomStringFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
    customField = (CustomField) field;
  }

  @Override
  protected @Nullable String getString(final Issue issue) {
    // The raw value is cast to String, so a field storing another type throws ClassCastException
    // here.
    return (String) issue.getCustomFieldValue(customField);
  }
}
