/*
 * Receives a custom value definition from a JSON request body as nullable raw fields: strings for
 * the base value, bounds, total type, display settings and JQL, and Boolean flags for the
 * missing-bound options and grouping. Each field carries both Jackson 1 and Jackson 2 annotations,
 * so either mapper binds the same keys.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Any "id" in the request is dropped during binding; this bean has no id field.
 */
@JsonIgnoreProperties({"id"})
@com.fasterxml.jackson.annotation.JsonIgnoreProperties({"id"})
public final class CustomValueInputBean extends ReflectionToString {

    @JsonProperty("label")
    @com.fasterxml.jackson.annotation.JsonProperty("label")
    public @Nullable String label;
    @JsonProperty("customColor")
    @com.fasterxml.jackson.annotation.JsonProperty("customColor")
    public @Nullable String customColor;
    @JsonProperty("cssColor")
    @com.fasterxml.jackson.annotation.JsonProperty("cssColor")
    public @Nullable String cssColor;
    @JsonProperty("baseValue")
    @com.fasterxml.jackson.annotation.JsonProperty("baseValue")
    public @Nullable String baseValue;
    @JsonProperty("startBound")
    @com.fasterxml.jackson.annotation.JsonProperty("startBound")
    public @Nullable String startBound;
    // Boxed Booleans, unlike primitives, let an absent key stay null, so later code can tell it
    // apart from an explicit false.
    @JsonProperty("nowIfStartMissing")
    @com.fasterxml.jackson.annotation.JsonProperty("nowIfStartMissing")
    public @Nullable Boolean nowIfStartMissing;
    @JsonProperty("endBound")
    @com.fasterxml.jackson.annotation.JsonProperty("endBound")
    public @Nullable String endBound;
    @JsonProperty("nowIfEndMissing")
    @com.fasterxml.jackson.annotation.JsonProperty("nowIfEndMissing")
    public @Nullable Boolean nowIfEndMissing;
    @JsonProperty("totalType")
    @com.fasterxml.jackson.annotation.JsonProperty("totalType")
    public @Nullable String totalType;
    @JsonProperty("valueDisplay")
    @com.fasterxml.jackson.annotation.JsonProperty("valueDisplay")
    public @Nullable String valueDisplay;
    @JsonProperty("decimalFormat")
    @com.fasterxml.jackson.annotation.JsonProperty("decimalFormat")
    public @Nullable String decimalFormat;
    // The JSON key thousandSeparator binds to useGrouping.
    @JsonProperty("thousandSeparator")
    @com.fasterxml.jackson.annotation.JsonProperty("thousandSeparator")
    public @Nullable Boolean useGrouping;
    @JsonProperty("jql")
    @com.fasterxml.jackson.annotation.JsonProperty("jql")
    public @Nullable String jql;

}
