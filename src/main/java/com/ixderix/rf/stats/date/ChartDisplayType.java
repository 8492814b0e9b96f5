/*
 * Lists how date chart values are shown, with COUNT as the default; TREND and TOTAL also carry an
 * i18n key used to wrap the axis label.
 */
package com.ixderix.rf.stats.date;

import com.ixderix.rf.util.i18n.Msg;

import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;

public enum ChartDisplayType {
  COUNT("count"),
  TREND("trend", "com.ixderix.qrf.date-charts.axis.trend"),
  TOTAL("total", "com.ixderix.qrf.date-charts.axis.total");

  public static final ChartDisplayType DEFAULT = COUNT;

  private final String key;

  private final @Nullable String axisLabelKey;

  ChartDisplayType(String key, @Nullable String axisLabelKey) {
    this.key = key;
    this.axisLabelKey = axisLabelKey;
  }

  ChartDisplayType(String key) {
    this(key, null);
  }

  @JsonValue
  @com.fasterxml.jackson.annotation.JsonValue
  public final String getKey() {
    return key;
  }

  /**
   * COUNT has no axis key, so the values label passes through unchanged; TREND and TOTAL wrap it,
   * e.g. TOTAL gives Msg.text of its key with valuesLabel.
   */
  public final Msg getAxisLabel(Msg valuesLabel) {
    if (null == axisLabelKey) {
      return valuesLabel;
    } else {
      return Msg.text(axisLabelKey, valuesLabel);
    }
  }
}
