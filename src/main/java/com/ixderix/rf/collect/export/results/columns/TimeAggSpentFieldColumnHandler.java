/*
 * Fills a duration column with the time spent aggregated over the issue and its sub-tasks. The
 * duration base formats the seconds returned by getSeconds with the formatter passed in.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.util.AggregateTimeTrackingBean;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.util.JiraDurationUtils;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Aggregate over the issue and its sub-tasks, computed per issue when rendered; no aggregates give
 * an empty cell.
 */
public class TimeAggSpentFieldColumnHandler extends DurationFieldColumnHandler {

  private final AggregateTimeTrackingCalculatorFactory aggTimeCalculator;

  public TimeAggSpentFieldColumnHandler(final RichViewColumn.RichViewFieldColumn cfg,
      final JiraDurationUtils.DurationFormatter fmt,
      final AggregateTimeTrackingCalculatorFactory aggTimeCalculator) {
    super(cfg, fmt);
    assert "aggregatetimespent".equals(field.getId()) : field.getId();
    // The factory is held because the matching calculator depends on the issue being rendered.
    this.aggTimeCalculator = aggTimeCalculator;
  }

  @Override
  protected @Nullable Long getSeconds(final Issue i) {
    // Aggregates are recomputed for every issue rendered, and only their time-spent value is read.
    final AggregateTimeTrackingBean aggregates = aggTimeCalculator.getCalculator(i).getAggregates(i);
    return null == aggregates ? null : aggregates.getTimeSpent();
  }
}
