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
 *     "name": "A filter",
 *     "labels": true,
 *     "colors": true
 * }
 * }</pre>
 */
@JsonIgnoreProperties({"id"})
@com.fasterxml.jackson.annotation.JsonIgnoreProperties({"id"})
public final class SmartFilterInputBean extends ReflectionToString
{
    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public @Nullable String name;

    // The JSON keys are "labels" and "colors". These are primitive booleans, so a missing key
    // reads as false.
    @JsonProperty("labels")
    @com.fasterxml.jackson.annotation.JsonProperty("labels")
    public boolean hasLabels;

    @JsonProperty("colors")
    @com.fasterxml.jackson.annotation.JsonProperty("colors")
    public boolean hasColors;
}
