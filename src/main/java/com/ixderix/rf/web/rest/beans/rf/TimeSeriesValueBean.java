/*
 * Holds a series value for JSON output: its key, its axis type and a display name resolved against
 * the caller's RequestCtx. The constructor is private, so instances come only from of(), which
 * reads all three from a SeriesValue.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.series.SeriesValueKey;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public final class TimeSeriesValueBean extends ReflectionToString {

  @com.fasterxml.jackson.annotation.JsonProperty("key")
  @JsonProperty("key")
  public final SeriesValueKey key;

  /**
   * The display name is left out of the JSON when it is null, on both Jackson versions.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  @com.fasterxml.jackson.annotation.JsonProperty("displayName")
  @JsonProperty("displayName")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public final String displayName;

  @com.fasterxml.jackson.annotation.JsonProperty("axisType")
  @JsonProperty("axisType")
  public final AxisType axisType;

  private TimeSeriesValueBean(final SeriesValueKey key,
                              final String displayName,
                              final AxisType axisType) {
    this.key = key;
    this.displayName = displayName;
    this.axisType = axisType;
  }

  public static TimeSeriesValueBean of(SeriesValue sv, RequestCtx ctx) {
    // The display name is resolved once, with this request's ctx, when the bean is built.
    return new TimeSeriesValueBean(sv.getKey(), sv.getDisplayName().get(ctx), sv.getAxisType());
  }

}
