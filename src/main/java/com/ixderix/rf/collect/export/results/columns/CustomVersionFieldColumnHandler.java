/*
 * Lists the names of the versions held in a version custom field. The collection is typed as
 * Named, so only getName is needed for each entry passed to StringsFieldColumnHandler.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.Named;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

import java.util.Collection;

public class CustomVersionFieldColumnHandler extends StringsFieldColumnHandler {

  private CustomVersionFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg, final CustomField customField) {
    super(cfg,
      i -> {
        @SuppressWarnings("unchecked")
        final Collection<Named> vs = (Collection<Named>) i.getCustomFieldValue(customField);
        return vs;
      },
      Utils.nnr(Named::getName)
    );
  }

  public CustomVersionFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    // Casts the configured field once for the private constructor's per-issue lambda.
    this(cfg, (CustomField) cfg.getField());
  }
}
