/*
 * Shows the display name of the user held in a single-user custom field, returning null to
 * StringFieldColumnHandler when no user is set.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class CustomUserFieldColumnHandler extends StringFieldColumnHandler {

  private final CustomField customField;

  public CustomUserFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
    customField = (CustomField) field;
  }

  @Override
  protected @Nullable String getString(final Issue issue) {
    final ApplicationUser cgs = (ApplicationUser) issue.getCustomFieldValue(customField);
    // An unset field yields null instead of dereferencing a missing user.
    return null == cgs ? null : cgs.getDisplayName();
  }
}
