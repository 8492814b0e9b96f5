/*
 * Immutable, JSON-mapped definition of a custom ratio. It holds a numerator and a denominator,
 * each a base value key with optional JQL, plus a label, sequence, colour and format keys. The
 * main constructor is bound by property name for both Jackson versions and normalizes the JQL
 * strings. The copy constructor takes any CustomRatioDef and runs it through that same path.
 * Equality and hashing depend on id alone.
 */
package com.ixderix.rf.config.filters.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.util.ReflectionToString;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class StoredCustomRatio extends ReflectionToString implements CustomRatioDef {
    private final Integer id;
    private final Integer sequence;
    private final String label;
    /**
     * Optional fields marked NON_NULL are left out of the JSON when null, under both the Jackson 1
     * and Jackson 2 annotations.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable String customColorDef;
    /**
     * Bound from the "numeratorBaseValueKey" property and returned by getNumeratorBaseValueKey,
     * although the field name lacks the suffix; denominatorBaseValue follows the same pattern.
     */
    private final String numeratorBaseValue;
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable String numeratorJql;
    private final String denominatorBaseValue;
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable String denominatorJql;
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable String displayFormatKey;
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private final @Nullable String decimalFormatKey;

    /**
     * Stores every argument as given, except that both JQL strings are trimmed and a blank one
     * becomes null.
     */
    public StoredCustomRatio( @JsonProperty("id")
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
                       @JsonProperty("numeratorBaseValueKey")
                       @com.fasterxml.jackson.annotation.JsonProperty("numeratorBaseValueKey")
                       String numeratorBaseValue,
                       @JsonProperty("numeratorJql")
                       @com.fasterxml.jackson.annotation.JsonProperty("numeratorJql")
                       @Nullable String numeratorJql,
                       @JsonProperty("denominatorBaseValueKey")
                       @com.fasterxml.jackson.annotation.JsonProperty("denominatorBaseValueKey")
                       String denominatorBaseValue,
                       @JsonProperty("denominatorJql")
                       @com.fasterxml.jackson.annotation.JsonProperty("denominatorJql")
                       @Nullable String denominatorJql,
                       @JsonProperty("displayFormatKey")
                       @com.fasterxml.jackson.annotation.JsonProperty("displayFormatKey")
                       @Nullable String displayFormatKey,
                       @JsonProperty("decimalFormatKey")
                       @com.fasterxml.jackson.annotation.JsonProperty("decimalFormatKey")
                       @Nullable String decimalFormatKey) {
        this.id = id;
        this.sequence = sequence;
        this.label = label;
        this.customColorDef = customColorDef;
        this.numeratorBaseValue = numeratorBaseValue;
        // trimToNull turns "  project = X " into "project = X", and turns "" or "   " into null. A
        // blank JQL therefore counts the same as an absent one and is dropped from the JSON.
        this.numeratorJql = StringUtils.trimToNull(numeratorJql);
        this.denominatorBaseValue = denominatorBaseValue;
        this.denominatorJql = StringUtils.trimToNull(denominatorJql);
        this.displayFormatKey = displayFormatKey;
        this.decimalFormatKey = decimalFormatKey;
    }

    /**
     * Copies through the main constructor, so the source's JQL is normalized again; values that
     * are already trimmed come through unchanged.
     */
    protected StoredCustomRatio(CustomRatioDef customRatio) {
        this(
                customRatio.getId(),
                customRatio.getSequence(),
                customRatio.getLabel(),
                customRatio.getCustomColorDef(),
                customRatio.getNumeratorBaseValueKey(),
                customRatio.getNumeratorJql(),
                customRatio.getDenominatorBaseValueKey(),
                customRatio.getDenominatorJql(),
                customRatio.getDisplayFormatKey(),
                customRatio.getDecimalFormatKey()
        );
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public Integer getSequence() {
        return sequence;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public @Nullable String getCustomColorDef() {
        return customColorDef;
    }

    @Override
    public String getNumeratorBaseValueKey() {
        return numeratorBaseValue;
    }

    @Override
    public @Nullable String getNumeratorJql() {
        return numeratorJql;
    }

    @Override
    public String getDenominatorBaseValueKey() {
        return denominatorBaseValue;
    }

    @Override
    public @Nullable String getDenominatorJql() {
        return denominatorJql;
    }

    @Override
    public @Nullable String getDisplayFormatKey() {
        return displayFormatKey;
    }

    @Override
    public @Nullable String getDecimalFormatKey() {
        return decimalFormatKey;
    }

    /**
     * Two ratios with the same id are equal even if every other field differs. The method is
     * final, so subclasses keep this rule and a subclass instance matches a plain one by id.
     */
    @Override
    public final boolean equals(@Nullable Object obj) {
        if(obj instanceof StoredCustomRatio) {
            StoredCustomRatio other = (StoredCustomRatio) obj;
            return id.equals(other.id);
        }
        return false;
    }

    /**
     * Hashes only id, so it stays consistent with equals.
     */
    @Override
    public final int hashCode() {
        return id.hashCode();
    }
}
