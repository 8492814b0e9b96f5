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
 *     "label": "The red clause",
 *     "jql": "fixVersion = 2.0"
 * }
 * }</pre>
 */
@JsonIgnoreProperties({"id"})
@com.fasterxml.jackson.annotation.JsonIgnoreProperties({"id"})
public final class SmartFilterClauseInputBean extends ReflectionToString
{
    // Any key may be absent and leaves its field null. An "id" sent by the client is dropped by
    // the class annotation.
    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public @Nullable String color;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public @Nullable String label;

    @JsonProperty
    @com.fasterxml.jackson.annotation.JsonProperty
    public @Nullable String jql;
}
