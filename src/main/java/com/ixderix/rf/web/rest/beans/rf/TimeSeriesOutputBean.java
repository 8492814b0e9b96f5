/*
 * Builds the JSON view of one time series: the series, value and jql properties come from
 * validated beans, customValue is an optional id, and id, seq, label and color are read from the
 * wrapped TimeSeriesDef each time the bean is serialized. Every property carries both the
 * fasterxml and the codehaus Jackson annotations, so either mapper writes the same keys. The
 * protected copy constructor lets a subclass start from an existing bean.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.web.rest.beans.TimeTypeBean;

import java.util.Optional;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public class TimeSeriesOutputBean extends ReflectionToString {

  // Private and unannotated, so it only feeds the id, seq, label and color getters.
  private final TimeSeriesDef timeSeries;

  @com.fasterxml.jackson.annotation.JsonProperty("series")
  @JsonProperty("series")
  public final ValidatedPropertyBean<TimeTypeBean> seriesBean;

  @com.fasterxml.jackson.annotation.JsonProperty("value")
  @JsonProperty("value")
  public final ValidatedPropertyBean<TimeSeriesValueBean> valueBean;

  @com.fasterxml.jackson.annotation.JsonProperty("jql")
  @JsonProperty("jql")
  public final ValidatedPropertyBean<String> jqlBean;

  // Both Jackson versions are told to include this field always, so an absent id is written as
  // "customValue": null rather than dropped.
  @JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
  @com.fasterxml.jackson.annotation.JsonProperty("customValue")
  @JsonProperty("customValue")
  @JsonInclude(JsonInclude.Include.ALWAYS)
  private final @Nullable Integer customValueId;

  public TimeSeriesOutputBean(final TimeSeriesDef timeSeries,
                              final ValidatedPropertyBean<TimeTypeBean> seriesBean,
                              final ValidatedPropertyBean<TimeSeriesValueBean> valueBean,
                              final ValidatedPropertyBean<String> jqlBean,
                              final Optional<Integer> customValueId) {
    this.timeSeries = timeSeries;
    this.seriesBean = seriesBean;
    this.valueBean = valueBean;
    this.jqlBean = jqlBean;
    // An empty Optional is stored as null; for example, Optional.empty() serializes as customValue
    // null, and Optional.of(7) serializes as 7.
    this.customValueId = customValueId.orElse(null);
  }

  // Each reference is copied, so the copy and src share the same TimeSeriesDef and property beans.
  protected TimeSeriesOutputBean(final TimeSeriesOutputBean src) {
    this.seriesBean = src.seriesBean;
    this.timeSeries = src.timeSeries;
    this.valueBean = src.valueBean;
    this.jqlBean = src.jqlBean;
    this.customValueId = src.customValueId;
  }

  // These getters have no backing field, so each serialization reads the current values from
  // timeSeries.
  @com.fasterxml.jackson.annotation.JsonProperty("id")
  @JsonProperty("id")
  public Integer getId() {
    return timeSeries.getId();
  }

  @com.fasterxml.jackson.annotation.JsonProperty("seq")
  @JsonProperty("seq")
  public Integer getSequence() {
    return timeSeries.getSequence();
  }

  @com.fasterxml.jackson.annotation.JsonProperty("label")
  @JsonProperty("label")
  public String getLabel() {
    return timeSeries.getLabel();
  }

  @com.fasterxml.jackson.annotation.JsonProperty("color")
  @JsonProperty("color")
  public String getColor() {
    return timeSeries.getCssColor();
  }

}
