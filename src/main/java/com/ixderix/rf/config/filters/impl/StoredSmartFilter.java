/*
 * Immutable stored smart filter: id, sequence, name, a TagTypes value and an ordered list of
 * clauses. Jackson reads the tag types as an EnumSet of TagType and the clauses from
 * smartFilterClauses; the JSON creator wraps the set in TagTypes and delegates to the second
 * constructor, which callers can also use directly with a TagTypes they already hold.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;

import java.util.EnumSet;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class StoredSmartFilter extends ReflectionToString implements SmartFilterDef {
    private final Integer id;
    private final Integer sequence;
    private final String name;
    /**
     * Held as the TagTypes wrapper, not as the raw EnumSet that the JSON creator receives.
     */
    private final SmartFilterDef.TagTypes tagTypes;
    private final List<StoredSmartFilterClause> clauses;

    /**
     * Both Jackson generations use this constructor; its only work beyond binding is the
     * EnumSet-to-TagTypes conversion before delegating.
     */
    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public StoredSmartFilter(@JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") final int id,
                             @JsonProperty("name") @com.fasterxml.jackson.annotation.JsonProperty("name") final String name,
                             @JsonProperty("tagTypes") @com.fasterxml.jackson.annotation.JsonProperty("tagTypes") final EnumSet<TagType> tagTypes,
                             @JsonProperty("smartFilterClauses") @com.fasterxml.jackson.annotation.JsonProperty("smartFilterClauses") final List<StoredSmartFilterClause> clauses,
                             @JsonProperty("sequence") @com.fasterxml.jackson.annotation.JsonProperty("sequence") final Integer sequence
    ) {
        this(id, name, new SmartFilterDef.TagTypes(tagTypes), clauses, sequence);
    }

    /**
     * Shared constructor: it stores tagTypes as given and passes the clauses through
     * immutableListCopy, so both construction paths end with the same field setup.
     */
    public StoredSmartFilter(final int id,
                             final String name,
                             final SmartFilterDef.TagTypes tagTypes,
                             final List<StoredSmartFilterClause> clauses,
                             final Integer sequence
    ) {
        this.id = id;
        this.sequence = sequence;
        this.name = name;
        this.tagTypes = tagTypes;
        this.clauses = Immutable.immutableListCopy(clauses);
    }

    @Override
    public SmartFilterDef.TagTypes getTagTypes() {
        return tagTypes;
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
    public List<StoredSmartFilterClause> getSmartFilterClauses() {
        return clauses;
    }
}
