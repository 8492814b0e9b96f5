package com.ixderix.rf.stats.date;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * Where the dates of a date mapper come from. Written to JSON by its key string under both Jackson
 * annotation sets; the keys are those of the matching ValueSource constants.
 */
public enum DateMapperSource {

  ISSUE_FIELD("issue-field"),

  SLA_FIELD("sla-field"),

  WORKLOG_ATTR("worklog-attr");

  private final String key;

  private DateMapperSource(final String key) {
    this.key = key;
  }

  @JsonValue
  @com.fasterxml.jackson.annotation.JsonValue
  public String getKey() {
    return key;
  }

}
