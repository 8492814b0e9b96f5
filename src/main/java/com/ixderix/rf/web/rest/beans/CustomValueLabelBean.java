/*
 * Turns a CustomValueDef into the JSON label sent to clients: its id and label are copied as they
 * are, and its colour and total-type key are trimmed.
 */
package com.ixderix.rf.web.rest.beans;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.util.ReflectionToString;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public final class CustomValueLabelBean extends ReflectionToString {
    @JsonProperty("id")
    @com.fasterxml.jackson.annotation.JsonProperty("id")
    public final long id;

    @JsonProperty("label")
    @com.fasterxml.jackson.annotation.JsonProperty("label")
    public final String label;

    /**
     * Left out of the JSON when null. Because of trimToNull in the constructor, a blank colour is
     * also left out.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("color")
    @com.fasterxml.jackson.annotation.JsonProperty("color")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable String color;

    /**
     * Follows the same rule as color: a missing or blank total-type key removes the property from
     * the output.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("total")
    @com.fasterxml.jackson.annotation.JsonProperty("total")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable String total;

    public CustomValueLabelBean(CustomValueDef customValue) {
        this.id = customValue.getId();
        this.label = customValue.getLabel();
        this.color = StringUtils.trimToNull(customValue.getCustomColorDef());
        this.total = StringUtils.trimToNull(customValue.getTotalTypeKey());
    }
}
