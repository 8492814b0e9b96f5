package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Plain, mutable Jackson bean suitable for automatic input marshalling and validation.
 *
 * <p>After instantiation, the JSON would look like:
 *
 * <pre>{@code
 * {
 *     "color": "#FFFF0000",
 *     "label": "The red series",
 *     "series": "fixVersion",
 *     "value": "Fix Version",
 *     "jql": "fixVersion = 2.0"
 * }
 * }</pre>
 */
@JsonIgnoreProperties({"id"})
@com.fasterxml.jackson.annotation.JsonIgnoreProperties({"id"})
public final class TimeSeriesInputBean extends ReflectionToString
{
    // All five keys are optional and remain null when absent. An "id" in the payload is dropped by
    // the class annotation.
    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public @Nullable String color;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public @Nullable String label;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public @Nullable String series;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public @Nullable String value;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public @Nullable String jql;
}
