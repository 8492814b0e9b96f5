/*
 * Exports the time logged on the issue itself in seconds, excluding sub-tasks. The duration base
 * formats it with the constructor's formatter.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.JiraDurationUtils;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class TimeSpentFieldColumnHandler extends DurationFieldColumnHandler {

  public TimeSpentFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg,
      final JiraDurationUtils.DurationFormatter fmt) {
    super(cfg, fmt);
    assert "timespent".equals(field.getId()) : field.getId();
  }

  @Override
  protected @Nullable Long getSeconds(final Issue i) {
    // A null value is passed on unchanged to the base.
    return i.getTimeSpent();
  }
}
