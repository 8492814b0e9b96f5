/*
 * Lists the values of the options chosen in a multi-option custom field. StringsFieldColumnHandler
 * receives a function that reads the issue's Option collection and an accessor applied to each
 * option's value.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

import java.util.Collection;

public class CustomOptionsFieldColumnHandler extends StringsFieldColumnHandler {

  /**
   * Unlike the sibling handlers, this two-argument constructor is public, so a caller can supply
   * any CustomField instead of the one held by cfg.
   */
  public CustomOptionsFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg, final CustomField customField) {
    super(cfg,
      i -> {
        @SuppressWarnings("unchecked")
        final Collection<Option> options = (Collection<Option>) i.getCustomFieldValue(customField);
        return options;
      },
      Utils.nnr(Option::getValue)
    );
  }

  public CustomOptionsFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    this(cfg, (CustomField) cfg.getField());
  }
}
