/*
 * Binds the settings of one rich view column from a request. It carries references to a field,
 * smart filter, custom value or special column type, plus a free-form options map whose values may
 * be null. An 'id' key is ignored.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.util.ReflectionToString;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

@JsonIgnoreProperties("id")
@com.fasterxml.jackson.annotation.JsonIgnoreProperties("id")
public final class RichViewColumnInputBean extends ReflectionToString {

    @JsonProperty("fieldId")
    @com.fasterxml.jackson.annotation.JsonProperty("fieldId")
    public @Nullable String fieldId;

    @JsonProperty("smartFilterId")
    @com.fasterxml.jackson.annotation.JsonProperty("smartFilterId")
    public @Nullable Integer smartFilterId;

    @JsonProperty("customValueId")
    @com.fasterxml.jackson.annotation.JsonProperty("customValueId")
    public @Nullable Integer customValueId;

    @JsonProperty("specialColumnTypeId")
    @com.fasterxml.jackson.annotation.JsonProperty("specialColumnTypeId")
    public @Nullable String specialColumnTypeId;

    /**
     * Stays null when the key is absent, while a present but empty object binds to an empty map,
     * so callers must handle both cases.
     */
    @JsonProperty("options")
    @com.fasterxml.jackson.annotation.JsonProperty("options")
    public @Nullable Map<String, @Nullable Object> options;

}
