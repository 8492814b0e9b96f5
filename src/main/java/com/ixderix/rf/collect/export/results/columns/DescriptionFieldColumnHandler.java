/*
 * Feeds the issue's built-in description to TextFieldColumnHandler; when assertions are enabled,
 * the constructor checks that the configured field id is "description".
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.NonNull;

public class DescriptionFieldColumnHandler extends TextFieldColumnHandler {

  public DescriptionFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
    assert "description".equals(field.getId()) : field.getId();
  }

  @Override
  protected @NonNull String getString(final Issue i) {
    return i.getDescription();
  }
}
