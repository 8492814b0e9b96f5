/*
 * Receives a custom ratio definition from a JSON request body. Every property is kept as a
 * nullable raw string, so parsing and validation happen elsewhere. Annotations from both the
 * codehaus (Jackson 1) and fasterxml (Jackson 2) packages give the same mapping under either
 * library.
 */
package com.ixderix.rf.web.rest.beans.rf;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An "id" property sent by the client is skipped during binding, so it never reaches this bean.
 */
@JsonIgnoreProperties({"id"})
@com.fasterxml.jackson.annotation.JsonIgnoreProperties({"id"})
public class CustomRatioInputBean {

    @JsonProperty("label")
    @com.fasterxml.jackson.annotation.JsonProperty("label")
    public @Nullable String label;
    @JsonProperty("customColor")
    @com.fasterxml.jackson.annotation.JsonProperty("customColor")
    public @Nullable String customColor;
    @JsonProperty("cssColor")
    @com.fasterxml.jackson.annotation.JsonProperty("cssColor")
    public @Nullable String cssColor;
    @JsonProperty("numeratorBaseValue")
    @com.fasterxml.jackson.annotation.JsonProperty("numeratorBaseValue")
    public @Nullable String numeratorBaseValue;
    @JsonProperty("numeratorJql")
    @com.fasterxml.jackson.annotation.JsonProperty("numeratorJql")
    public @Nullable String numeratorJql;
    // Several JSON keys differ from the field names: denomBaseValue, denomJql, displayFormat and
    // decimalFormat bind to denominatorBaseValue, denominatorJql, displayFormatKey and
    // decimalFormatKey.
    @JsonProperty("denomBaseValue")
    @com.fasterxml.jackson.annotation.JsonProperty("denomBaseValue")
    public @Nullable String denominatorBaseValue;
    @JsonProperty("denomConstant")
    @com.fasterxml.jackson.annotation.JsonProperty("denomConstant")
    public @Nullable String denomConstant;
    @JsonProperty("denomJql")
    @com.fasterxml.jackson.annotation.JsonProperty("denomJql")
    public @Nullable String denominatorJql;
    @JsonProperty("displayFormat")
    @com.fasterxml.jackson.annotation.JsonProperty("displayFormat")
    public @Nullable String displayFormatKey;
    @JsonProperty("decimalFormat")
    @com.fasterxml.jackson.annotation.JsonProperty("decimalFormat")
    public @Nullable String decimalFormatKey;

}
