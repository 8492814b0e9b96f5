/*
 * Turns a cascading-select custom field value into one text cell holding the parent option's
 * value, followed by the child option's value when there is one. The single-line text base renders
 * whatever getString returns.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

public class CustomCascadingOptionFieldColumnHandler extends StringFieldColumnHandler {

  private final CustomField customField;

  public CustomCascadingOptionFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
    // The cast assumes the column's field is a custom field; any other field makes construction
    // throw ClassCastException.
    customField = (CustomField) field;
  }

  @Override
  protected @Nullable String getString(final Issue issue) {
    // The value maps the null key to the parent option and "1" to the child option, e.g.
    // "Europe - France"; unset yields null.
    @SuppressWarnings("unchecked")
    final Map<@Nullable String, Option> options = (Map<@Nullable String, Option>) issue.getCustomFieldValue(customField);
    if (null == options) return null;
    final Option parent = options.get(null);
    // A value without a parent option exports nothing, even when a child option is present.
    if (null == parent) return null;
    final Option child = options.get("1");
    // With only a parent, e.g. "Europe", the cell holds just that value, with no separator.
    return null == child ? parent.getValue() : parent.getValue() + " - " + child.getValue();
  }
}
