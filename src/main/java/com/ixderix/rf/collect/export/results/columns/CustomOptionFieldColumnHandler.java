/*
 * Shows the chosen option of a single-select custom field as text, passing the option's value
 * string to StringFieldColumnHandler, or null when nothing is selected.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class CustomOptionFieldColumnHandler extends StringFieldColumnHandler {

  private final CustomField customField;

  public CustomOptionFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
    customField = (CustomField) field;
  }

  @Override
  protected @Nullable String getString(final Issue issue) {
    final Option option = (Option) issue.getCustomFieldValue(customField);
    // A missing option yields null rather than a NullPointerException.
    return null == option ? null : option.getValue();
  }
}
