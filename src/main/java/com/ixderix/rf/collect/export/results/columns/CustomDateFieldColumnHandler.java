/*
 * Exports a date custom field through the date column base, reading the value per issue with
 * getCustomFieldValue.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;

public class CustomDateFieldColumnHandler extends DateFieldColumnHandler {

  private final CustomField customField;

  public CustomDateFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
    // The cast assumes a custom field; any other field fails construction with ClassCastException.
    customField = (CustomField) field;
  }

  @Override
  protected @Nullable Date getDate(final Issue issue) {
    // The value is cast to Date, so any other value type throws ClassCastException here.
    return (Date) issue.getCustomFieldValue(customField);
  }
}
