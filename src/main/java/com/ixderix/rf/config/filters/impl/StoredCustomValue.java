/*
 * Immutable, JSON-mapped definition of a custom value. It holds a label, sequence, optional
 * colour, a base value key, total type and display keys, and an optional JQL filter. The main
 * constructor is bound by property name for both Jackson versions and trims the filter JQL. The
 * copy constructor builds from any CustomValueDef through that same path. Identity for equals and
 * hashCode is the id alone.
 */
package com.ixderix.rf.config.filters.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.util.ReflectionToString;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Stores the configuration for a custom value, designed to be stored in JSON.
 */
public class StoredCustomValue extends ReflectionToString implements CustomValueDef {
    private final Integer id;
    private final Integer sequence;
    private final String label;
    /**
     * NON_NULL leaves these optional keys out of the JSON when they are null.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable String customColorDef;
    private final @Nullable String baseValueKey;
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable String totalTypeKey;
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable String valueDisplayKey;
    /**
     * NON_EMPTY would also drop an empty string, but the constructor never stores one because
     * blank JQL becomes null.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final @Nullable String filterJql;

    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public StoredCustomValue( @JsonProperty("id")
                       @com.fasterxml.jackson.annotation.JsonProperty("id")
                       Integer id,
                       @JsonProperty("sequence")
                       @com.fasterxml.jackson.annotation.JsonProperty("sequence")
                       Integer sequence,
                       @JsonProperty("label")
                       @com.fasterxml.jackson.annotation.JsonProperty("label")
                       String label,
                       @JsonProperty("customColorDef")
                       @com.fasterxml.jackson.annotation.JsonProperty("customColorDef")
                       @Nullable String customColorDef,
                       @JsonProperty("baseValueKey")
                       @com.fasterxml.jackson.annotation.JsonProperty("baseValueKey")
                       @Nullable String baseValueKey,
                       @JsonProperty("totalTypeKey")
                       @com.fasterxml.jackson.annotation.JsonProperty("totalTypeKey")
                       @Nullable String totalTypeKey,
                       @JsonProperty("valueDisplayKey")
                       @com.fasterxml.jackson.annotation.JsonProperty("valueDisplayKey")
                       @Nullable String valueDisplayKey,
                       @JsonProperty("filterJql")
                       @com.fasterxml.jackson.annotation.JsonProperty("filterJql")
                       @Nullable String filterJql)
    {
        this.id = id;
        this.sequence = sequence;
        this.label = label;
        this.customColorDef = customColorDef;
        this.baseValueKey = baseValueKey;
        this.totalTypeKey = totalTypeKey;
        this.valueDisplayKey = valueDisplayKey;
        // Trimming means " status = Open " is stored as "status = Open", and a whitespace-only
        // filter is stored as null, meaning no extra filter.
        this.filterJql = StringUtils.trimToNull(filterJql);
    }

    /**
     * Runs the source's values through the main constructor, so its filter JQL is normalized the
     * same way as JSON input.
     */
    protected StoredCustomValue(CustomValueDef customValue) {
        this(
                customValue.getId(),
                customValue.getSequence(),
                customValue.getLabel(),
                customValue.getCustomColorDef(),
                customValue.getBaseValueKey(),
                customValue.getTotalTypeKey(),
                customValue.getValueDisplayKey(),
                customValue.getFilterJql()
        );
    }

    @Override
    public final Integer getId() {
        return id;
    }

    @Override
    public final Integer getSequence() {
        return sequence;
    }

    @Override
    public final String getLabel() {
        return label;
    }

    @Override
    public final @Nullable String getCustomColorDef() {
        return customColorDef;
    }

    @Override
    public final @Nullable String getBaseValueKey() {
        return baseValueKey;
    }

    @Override
    public final @Nullable String getTotalTypeKey() {
        return totalTypeKey;
    }

    @Override
    public @Nullable String getValueDisplayKey() {
        return valueDisplayKey;
    }

    @Override
    public final @Nullable String getFilterJql() {
        return filterJql;
    }

    /**
     * Compares ids only, so values with the same id are equal whatever their label or keys; final
     * keeps this rule in subclasses.
     */
    @Override
    public final boolean equals(@Nullable Object obj) {
        if(obj instanceof StoredCustomValue) {
            StoredCustomValue other = (StoredCustomValue) obj;
            return id.equals(other.id);
        }
        return false;
    }

    /**
     * Hashes the id, matching equals.
     */
    @Override
    public final int hashCode() {
        return id.hashCode();
    }
}
