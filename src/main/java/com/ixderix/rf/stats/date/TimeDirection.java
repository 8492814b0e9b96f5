/*
 * Names past, present and future; both Jackson annotations serialize each constant as its
 * lowercase key.
 */
package com.ixderix.rf.stats.date;

import org.codehaus.jackson.annotate.JsonValue;

public enum TimeDirection {

  PAST("past"),

  PRESENT("present"),

  FUTURE("future");

  private final String key;

  private TimeDirection(final String key) {
    this.key = key;
  }

  @JsonValue
  @com.fasterxml.jackson.annotation.JsonValue
  public String getKey() {
    return key;
  }
}
