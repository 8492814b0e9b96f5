/*
 * Reads a custom field's date-time value for DateTimeFieldColumnHandler, which renders it in
 * spreadsheet and PDF exports and leaves the cell empty when the value is null.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;

public class CustomDateTimeFieldColumnHandler extends DateTimeFieldColumnHandler {

  private final CustomField customField;

  public CustomDateTimeFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
    // The cast fails unless the configured field is a CustomField.
    customField = (CustomField) field;
  }

  @Override
  protected @Nullable Date getDate(final Issue issue) {
    final Date date = (Date) issue.getCustomFieldValue(customField);
    return date;
  }
}
