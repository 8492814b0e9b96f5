/*
 * Enumerates the kinds of statistic value; each constant serializes to JSON as its key string
 * through both codehaus and fasterxml Jackson annotations.
 */
package com.ixderix.rf.stats.base;

import org.codehaus.jackson.annotate.JsonValue;

public enum ValueType {
  ENTITY_COUNT("entity-count"),
  NUMERIC_VAL("numeric-val"),
  CONSTANT("constant"),
  TIME_TRACKING("time-tracking"),
  WORK_RATIO("work-ratio"),
  TIME_DURATION("duration"),
  SLA_PERCENTAGE("sla-percentage"),
  SLA_DURATION("sla-duration"),
  REQUEST_FEEDBACK("req-feedback"),
  CUSTOM_RATIO("custom-ratio"),
  DEBUG_VAL("debug-value");

  public final String key;

  ValueType(String key) {
    this.key = key;
  }

  @JsonValue
  @com.fasterxml.jackson.annotation.JsonValue
  public String getKey() {
    return key;
  }
}
