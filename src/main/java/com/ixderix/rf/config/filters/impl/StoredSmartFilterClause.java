/*
 * Immutable stored clause of a smart filter: id, sequence, a JQL string and an optional CSS color
 * and label. The constructor normalises the text: color and label are trimmed and blank ones
 * become null, which the NON_EMPTY settings then leave out of the JSON, while the JQL is trimmed
 * to a string instead of staying null.
 */
package com.ixderix.rf.config.filters.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class StoredSmartFilterClause extends ReflectionToString implements SmartFilterClauseDef {
    private final Integer id;
    /**
     * Because the constructor already turns blank values into null, this rule leaves out any
     * clause color that was missing or whitespace-only.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final @Nullable String cssColor;
    /**
     * Same as cssColor: a missing or blank label is not written.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final @Nullable String label;
    private final String jql;
    private final Integer sequence;

    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public StoredSmartFilterClause(@JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") final int id,
                                   @JsonProperty("cssColor") @com.fasterxml.jackson.annotation.JsonProperty("cssColor") @Nullable final String cssColor,
                                   @JsonProperty("label") @com.fasterxml.jackson.annotation.JsonProperty("label") @Nullable final String label,
                                   @JsonProperty("jql") @com.fasterxml.jackson.annotation.JsonProperty("jql") final String jql,
                                   @JsonProperty("sequence") @com.fasterxml.jackson.annotation.JsonProperty("sequence") final Integer sequence) {
        this.id = id;
        // For example " red " is stored as "red", and "   " or null is stored as null.
        this.cssColor = StringUtils.trimToNull(cssColor); // no blank color
        this.label = StringUtils.trimToNull(label); // don't store blank labels
        // trimToEmpty never yields null: null or whitespace-only JQL becomes an empty string, and
        // " status = Open " becomes "status = Open".
        this.jql = Utils.nn(StringUtils.trimToEmpty(jql));
        this.sequence = sequence;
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
    public @Nullable String getCssColor() {
        return cssColor;
    }

    @Override
    public @Nullable String getLabel() {
        return label;
    }

    @Override
    public String getJql() {
        return jql;
    }
}
