/*
 * Enumerates the kinds of source a statistic value can come from; each constant is written to JSON
 * as its hyphenated key under both Jackson libraries.
 */
package com.ixderix.rf.stats.base;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

public enum ValueSource {
  ISSUE_ENTITY("issue-entity"),
  ISSUE_FIELD("issue-field"),
  SLA_FIELD("sla-field"),
  WORKLOG_ATTR("worklog-attr"),
  WORKLOG_ENTITY("worklog-entity"),
  DEBUG("debug-src");

  private final String key;

  @JsonCreator
  @com.fasterxml.jackson.annotation.JsonCreator
  ValueSource(String key) {
    this.key = key;
  }

  @JsonValue
  @com.fasterxml.jackson.annotation.JsonValue
  public String getKey() {
    return key;
  }
}
