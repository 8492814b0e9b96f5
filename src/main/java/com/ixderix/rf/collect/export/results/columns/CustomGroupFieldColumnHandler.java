/*
 * Lists the names of the groups held in a multi-group custom field. StringsFieldColumnHandler
 * receives a function that reads the issue's group collection and a name accessor that is applied
 * to each group.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

import java.util.Collection;

public class CustomGroupFieldColumnHandler extends StringsFieldColumnHandler {

  private CustomGroupFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg, final CustomField customField) {
    super(cfg,
      i -> {
        @SuppressWarnings("unchecked")
        final Collection<Group> cgs = (Collection<Group>) i.getCustomFieldValue(customField);
        return cgs;
      },
      Utils.nnr(Group::getName)
    );
  }

  public CustomGroupFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    // Casts the configured field to CustomField once, and the private constructor's lambda
    // captures that instance for every issue.
    this(cfg, (CustomField) cfg.getField());
  }
}
