/*
 * Immutable stored rich view: id, sequence, name, an ordered list of columns and a free-form
 * options map. Jackson builds it through the annotated constructor, reading the columns from the
 * key richViewColumns; each column's concrete subtype is chosen by the type information declared
 * on StoredRichViewColumn.
 */
package com.ixderix.rf.config.filters.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.view.RichViewDef;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class StoredRichView extends ReflectionToString implements RichViewDef {
    private final Integer id;
    private final Integer sequence;
    private final String name;
    /**
     * Kept as the constructor receives it, so its mutability is whatever the caller or Jackson
     * supplied.
     */
    private final List<StoredRichViewColumn> columns;
    /**
     * The constructor never stores null here, so in practice the NON_EMPTY rule drops an empty
     * options map from the written JSON.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final @Nullable Map<String, Object> options;

    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public StoredRichView(@JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") final int id,
                          @JsonProperty("name") @com.fasterxml.jackson.annotation.JsonProperty("name") final String name,
                          @JsonProperty("richViewColumns") @com.fasterxml.jackson.annotation.JsonProperty("richViewColumns") final List<StoredRichViewColumn> richViewColumns,
                          @JsonProperty("options") @com.fasterxml.jackson.annotation.JsonProperty("options") @Nullable final Map<String, Object> options,
                          @JsonProperty("sequence") @com.fasterxml.jackson.annotation.JsonProperty("sequence") final Integer sequence
    ) {
        this.id = id;
        this.name = name;
        columns = richViewColumns;
        this.sequence = sequence;
        // A null map becomes an empty immutable map, so getOptions returns non-null for every
        // instance built by this constructor.
        this.options = null == options ? Immutable.immutableMap() : Immutable.immutableMapCopy(options);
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
    public String getName() {
        return name;
    }

    @Override
    public List<StoredRichViewColumn> getRichViewColumns() {
        return columns;
    }

    @Override
    public @Nullable Map<String, Object> getOptions() {
        return options;
    }

    /**
     * Delegates to the interface default; JsonIgnore keeps this derived value from being written
     * as a JSON property and from being expected on read.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    @Override
    public boolean hasTotalsRow() {
        return RichViewDef.super.hasTotalsRow();
    }
}
