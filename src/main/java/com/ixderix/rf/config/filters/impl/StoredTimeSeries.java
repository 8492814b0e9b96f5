/*
 * Immutable, JSON-bindable definition of a time series: id, ordering, label, colour, series key,
 * value key and an optional JQL filter. Jackson builds it through the annotated constructor with
 * either the codehaus or the fasterxml annotations. The second constructor turns a custom value id
 * into the value-key string and then delegates to the first. The filter JQL is normalised once on
 * construction, so the getters just return stored fields.
 */
package com.ixderix.rf.config.filters.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.stats.series.SeriesValueKey;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.util.ReflectionToString;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class StoredTimeSeries extends ReflectionToString implements TimeSeriesDef {

private final Integer id;
private final Integer sequence;

private final String label;
private final String cssColor;
private final String seriesKey;
private final String valueKey;
/**
 * Left out of serialized output, under both Jackson versions, when it is null or empty.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
private final @Nullable String filterJql;

@JsonCreator
@com.fasterxml.jackson.annotation.JsonCreator
public StoredTimeSeries(
                        @JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") Integer id,
                        @JsonProperty("sequence") @com.fasterxml.jackson.annotation.JsonProperty("sequence") Integer sequence,
                        @JsonProperty("label") @com.fasterxml.jackson.annotation.JsonProperty("label") String label,
                        @JsonProperty("cssColor") @com.fasterxml.jackson.annotation.JsonProperty("cssColor") String cssColor,
                        @JsonProperty("seriesKey") @com.fasterxml.jackson.annotation.JsonProperty("seriesKey") String seriesKey,
                        @JsonProperty("valueKey") @com.fasterxml.jackson.annotation.JsonProperty("valueKey") String valueKey,
                        @JsonProperty("filterJql") @com.fasterxml.jackson.annotation.JsonProperty("filterJql") @Nullable String filterJql) {

    super();
    this.id = id;
    this.sequence = sequence;
    this.label = label;
    this.cssColor = cssColor;
    this.seriesKey = seriesKey;
    this.valueKey = valueKey;
    // trimToNull maps null, "" and "   " all to null and otherwise strips surrounding whitespace,
    // so " status = Open " is stored as "status = Open". getFilterJql therefore never returns a
    // blank string.
    this.filterJql = StringUtils.trimToNull(filterJql);

}

/**
 * Builds the value key by wrapping StatValKey.custom(customValueId) in a SeriesValueKey and taking
 * its keyString. It then delegates to the JSON constructor, so the filter JQL is trimmed the same
 * way.
 */
public StoredTimeSeries(Integer id, Integer sequence, String label, String cssColor, String seriesKey, Integer customValueId, @Nullable String filterJql) {
    this(id, sequence, label, cssColor, seriesKey, SeriesValueKey.ofStatVal(StatValKey.custom(customValueId)).keyString(), filterJql);
}

@Override
public final Integer getId() {
    return this.id;
}

@Override
public final Integer getSequence() {
    return this.sequence;
}

@Override
public final String getCssColor() {
    return this.cssColor;
}

@Override
public final String getLabel() {
    return this.label;
}

@Override
public final String getSeriesKey() {
    return this.seriesKey;
}

@Override
public final String getValueKey() {
    return this.valueKey;
}

@Override
public final @Nullable String getFilterJql() {
    return this.filterJql;
}

}
