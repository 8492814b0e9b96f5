/*
 * Colors a chart slice with the priority's status color by casting the value to Priority, so a
 * value of any other type throws ClassCastException.
 */
package com.ixderix.rf.stats.mapper.color;

import com.atlassian.jira.issue.priority.Priority;

import org.eclipse.jdt.annotation.NonNull;

public class PriorityOptionColorProvider<P> extends OptionColorProvider<P> {
  @Override
  public String getCssColor(final @NonNull P value) {
    return ((Priority) value).getStatusColor();
  }
}
