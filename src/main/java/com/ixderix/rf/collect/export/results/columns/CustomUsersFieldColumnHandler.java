/*
 * Lists the display names of every user in a multi-user custom field. StringsFieldColumnHandler
 * receives a function that reads the issue's user collection and an accessor that is applied to
 * each user.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

import java.util.Collection;

public class CustomUsersFieldColumnHandler extends StringsFieldColumnHandler {

  private CustomUsersFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg, final CustomField customField) {
    super(cfg,
      i -> {
        @SuppressWarnings("unchecked")
        final Collection<ApplicationUser> us = (Collection<ApplicationUser>) i.getCustomFieldValue(customField);
        return us;
      },
      Utils.nnr(ApplicationUser::getDisplayName)
    );
  }

  public CustomUsersFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    // Casts the configured field once, so the private constructor's lambda captures a typed
    // CustomField for all issues.
    this(cfg, (CustomField) cfg.getField());
  }
}
