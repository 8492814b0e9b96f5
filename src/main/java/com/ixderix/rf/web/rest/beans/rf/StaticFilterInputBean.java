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
 *   "label": "A label",
 *   "color": "#FFFFFAFA",
 *   "jql": "fixVersion = 2.0"
 * }
 * }</pre>
 */
@JsonIgnoreProperties({"id"})
@com.fasterxml.jackson.annotation.JsonIgnoreProperties({"id"})
public final class StaticFilterInputBean extends ReflectionToString
{
    // Every key is optional and stays null when absent. An incoming "id" is ignored by the class
    // annotation.
    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public @Nullable String label;

    // Read from JSON "color", the same key StaticFilterOutputBean writes.
    @JsonProperty(value = "color")
    @com.fasterxml.jackson.annotation.JsonProperty(value = "color")
    public @Nullable String cssColor;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public @Nullable String jql;
}
