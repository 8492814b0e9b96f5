/*
 * Supplies the issue's built-in due date to the date-only rendering of DateFieldColumnHandler;
 * when assertions are enabled, the constructor checks that the field id is "duedate".
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;

public class DueDateFieldColumnHandler extends DateFieldColumnHandler {

  public DueDateFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg) {
    super(cfg);
    assert "duedate".equals(field.getId()) : field.getId();
  }

  @Override
  protected @Nullable Date getDate(final Issue i) {
    return i.getDueDate();
  }
}
