/*
 * Lists the label strings of a labels custom field. StringsFieldColumnHandler receives a function
 * that reads the issue's Label collection and an accessor that maps each Label to its text.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

import java.util.Collection;

public class CustomLabelsFieldColumnHandler extends StringsFieldColumnHandler {

  private CustomLabelsFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg, final CustomField customField) {
    super(cfg,
      i -> {
        @SuppressWarnings("unchecked")
        final Collection<Label> ls = (Collection<Label>) i.getCustomFieldValue(customField);
        return ls;
      },
      Utils.nnr(Label::getLabel)
    );
  }

  public CustomLabelsFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    // Casts the configured field to CustomField once, and the lambda in the private constructor
    // reuses that instance for every issue.
    this(cfg, (CustomField) cfg.getField());
  }
}
