/*
 * Exports the issue's own remaining estimate in seconds, excluding sub-tasks. The duration base
 * formats it with the constructor's formatter.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.JiraDurationUtils;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class TimeEstimateFieldColumnHandler extends DurationFieldColumnHandler {

  public TimeEstimateFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg,
      final JiraDurationUtils.DurationFormatter fmt) {
    super(cfg, fmt);
    assert "timeestimate".equals(field.getId()) : field.getId();
  }

  @Override
  protected @Nullable Long getSeconds(final Issue i) {
    // A null estimate is passed on unchanged to the base.
    return i.getEstimate();
  }
}
