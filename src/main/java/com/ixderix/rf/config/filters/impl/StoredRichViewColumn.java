/*
 * Polymorphic stored column of a rich view. Jackson writes and reads a "columnType" property, and
 * a custom type id resolver for each Jackson generation maps it to one of the nested subclasses.
 * Each subclass passes its fixed Type to the shared package-private constructor, which keeps id,
 * sequence, type and options behind final getters. Each subclass except the unknown column adds
 * one reference naming what the column shows: a field id, a smart filter id, a custom value id or
 * a special column type id.
 */
package com.ixderix.rf.config.filters.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.view.CodehausRichViewColumnTypeIdResolver;
import com.ixderix.rf.config.filters.view.FasterXmlRichViewColumnTypeIdResolver;
import com.ixderix.rf.config.filters.view.RichViewColumnDef;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeInfo;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonTypeIdResolver;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The type id is CUSTOM and written as a property named columnType, so the resolvers decide both
 * the string written for each subclass and which subclass a given string builds.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.PROPERTY, property = "columnType")
@com.fasterxml.jackson.annotation.JsonTypeInfo(use = com.fasterxml.jackson.annotation.JsonTypeInfo.Id.CUSTOM, include = com.fasterxml.jackson.annotation.JsonTypeInfo.As.PROPERTY, property = "columnType")
@JsonTypeIdResolver(CodehausRichViewColumnTypeIdResolver.class)
@com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver(FasterXmlRichViewColumnTypeIdResolver.class)
public abstract class StoredRichViewColumn extends ReflectionToString implements RichViewColumnDef {
    private final Integer id;
    private final Integer sequence;
    /**
     * Ignored as a normal property so that columnType appears in JSON only as the type id that the
     * resolvers handle; the value is restored by each subclass constructor, not read from the
     * document.
     */
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Type columnType;
    /**
     * The constructor stores an empty map rather than null, so the NON_EMPTY rule drops options
     * with no entries when writing.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final Map<String, Object> options;

    /**
     * Package-private, so only classes in this package, here the nested subclasses, can create
     * columns, each fixing its own Type. Null options become an empty immutable map.
     */
    StoredRichViewColumn(int id, Type columnType, @Nullable Map<String, Object> options, Integer sequence) {
        this.id = id;
        this.columnType = columnType;
        this.sequence = sequence;
        this.options = null == options ? Immutable.immutableMap() : Immutable.immutableMapCopy(options);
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
    public final Type getColumnType() {
        return columnType;
    }

    @Override
    public final Map<String, Object> getOptions() {
        return options;
    }

    /**
     * Carries Type.UNKNOWN and no extra reference; unlike its siblings it has no Jackson creator
     * annotation.
     */
    public static class StoredUnknownColumn extends StoredRichViewColumn {
        public StoredUnknownColumn(int id, @Nullable Map<String, Object> options, Integer sequence) {
            super(id, Type.UNKNOWN, options, sequence);
        }
    }

    /**
     * Column that shows a field identified by the fieldId string, typed FIELD whatever the JSON
     * holds.
     */
    public static class StoredFieldColumn extends StoredRichViewColumn implements FieldColumnDef {
        private final String fieldId;

        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        public StoredFieldColumn(@JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") final int id,
                                 @JsonProperty("fieldId") @com.fasterxml.jackson.annotation.JsonProperty("fieldId") final String fieldId,
                                 @JsonProperty("options") @com.fasterxml.jackson.annotation.JsonProperty("options") @Nullable final Map<String, Object> options,
                                 @JsonProperty("sequence") @com.fasterxml.jackson.annotation.JsonProperty("sequence") final Integer sequence) {
            super(id, Type.FIELD, options, sequence);
            this.fieldId = fieldId;
        }

        @Override
        public String getFieldId() {
            return fieldId;
        }
    }

    /**
     * Column tied to a smart filter by smartFilterId, typed SMART_FILTER.
     */
    public static class StoredSmartColumn extends StoredRichViewColumn implements SmartColumnDef {
        private final Integer smartFilterId;

        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        public StoredSmartColumn(@JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") final int id,
                                 @JsonProperty("smartFilterId") @com.fasterxml.jackson.annotation.JsonProperty("smartFilterId") final Integer smartFilterId,
                                 @JsonProperty("options") @com.fasterxml.jackson.annotation.JsonProperty("options") @Nullable final Map<String, Object> options,
                                 @JsonProperty("sequence") @com.fasterxml.jackson.annotation.JsonProperty("sequence") final Integer sequence) {
            super(id, Type.SMART_FILTER, options, sequence);
            this.smartFilterId = smartFilterId;
        }

        @Override
        public Integer getSmartFilterId() {
            return smartFilterId;
        }
    }

    /**
     * Column tied to a custom value by customValueId, typed CUSTOM_VALUE.
     */
    public static class StoredCustomColumn extends StoredRichViewColumn implements CustomColumnDef {
        private final Integer customValueId;

        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        public StoredCustomColumn(@JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") final int id,
                                  @JsonProperty("customValueId") @com.fasterxml.jackson.annotation.JsonProperty("customValueId") final Integer customValueId,
                                  @JsonProperty("options") @com.fasterxml.jackson.annotation.JsonProperty("options") @Nullable final Map<String, Object> options,
                                  @JsonProperty("sequence") @com.fasterxml.jackson.annotation.JsonProperty("sequence") final Integer sequence) {
            super(id, Type.CUSTOM_VALUE, options, sequence);
            this.customValueId = customValueId;
        }

        @Override
        public Integer getCustomValueId() {
            return customValueId;
        }
    }

    /**
     * Column typed SPECIAL_COLUMN, whose kind is named by the specialColumnTypeId string.
     */
    public static class StoredSpecialColumn extends StoredRichViewColumn implements SpecialColumnDef {
        private final String specialColumnTypeId;

        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        public StoredSpecialColumn(@JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") final int id,
                                   @JsonProperty("specialColumnTypeId") @com.fasterxml.jackson.annotation.JsonProperty("specialColumnTypeId") final String specialColumnTypeId,
                                   @JsonProperty("options") @com.fasterxml.jackson.annotation.JsonProperty("options") @Nullable final Map<String, Object> options,
                                   @JsonProperty("sequence") @com.fasterxml.jackson.annotation.JsonProperty("sequence") final Integer sequence) {
            super(id, Type.SPECIAL_COLUMN, options, sequence);
            this.specialColumnTypeId = specialColumnTypeId;
        }

        @Override
        public String getSpecialColumnTypeId() {
            return specialColumnTypeId;
        }
    }
}
