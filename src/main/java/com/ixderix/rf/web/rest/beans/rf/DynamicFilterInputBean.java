/*
 * Receives a dynamic filter setting from a JSON request and ignores any id. The keys sorted and
 * reversed bind to isNaturallySorted and reverseOptionsOrder, and options stays a raw map whose
 * values may be null.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.util.ReflectionToString;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

@JsonIgnoreProperties({"id"})
@com.fasterxml.jackson.annotation.JsonIgnoreProperties({"id"})
public final class DynamicFilterInputBean extends ReflectionToString {

    @JsonProperty("key")
    @com.fasterxml.jackson.annotation.JsonProperty("key")
    public @Nullable String key;

    // Boxed so that a missing key stays null.
    @JsonProperty("sorted")
    @com.fasterxml.jackson.annotation.JsonProperty("sorted")
    public @Nullable Boolean isNaturallySorted;

    @JsonProperty("reversed")
    @com.fasterxml.jackson.annotation.JsonProperty("reversed")
    public @Nullable Boolean reverseOptionsOrder;

    @JsonProperty("options")
    @com.fasterxml.jackson.annotation.JsonProperty("options")
    public @Nullable Map<String, @Nullable Object> options;

}
