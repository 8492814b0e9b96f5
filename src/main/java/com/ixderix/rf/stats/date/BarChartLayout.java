/*
 * Lists the bar chart layouts, each serialized to JSON as its key.
 */
package com.ixderix.rf.stats.date;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;

public enum BarChartLayout {
  STACKED("stacked"),
  CLUSTERED("clustered");

  /**
   * Linear scan comparing keys exactly and case-sensitively; an unknown key yields null rather
   * than an exception, e.g. "Stacked" returns null.
   */
  public static final @Nullable BarChartLayout tryParseKey(String key) {
    return Arrays.stream(BarChartLayout.values())
        .filter(value -> value.getKey().equals(key))
        .findFirst()
        .orElse(null);
  }

  private final String key;

  BarChartLayout(String key) {
    this.key = key;
  }

  @JsonValue
  @com.fasterxml.jackson.annotation.JsonValue
  public final String getKey() {
    return key;
  }
}
