/*
 * Immutable, JSON-mapped definition of a dynamic quick filter: a handler key string, sequence,
 * natural-sort and reversed-order flags, and a free-form options map. The constructor reads the
 * handler key from the "filterKeyStr" property, and getFilterKeyStr returns it. The options map is
 * never null after construction.
 */
package com.ixderix.rf.config.filters.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class StoredDynamicFilter extends ReflectionToString implements DynamicFilterDef {
    private final Integer id;
    private final Integer sequence;
    private final String handlerKeyStr;
    private final boolean naturallySorted;
    private final boolean reversedOrder;
    /**
     * NON_EMPTY drops an empty options map from the JSON. On reading, the missing key arrives as
     * null and the constructor turns it back into an empty map.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final Map<String, Object> options;

    /**
     * id and both sort flags are primitives here; id is boxed into the Integer field.
     */
    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public StoredDynamicFilter(
            @JsonProperty("id")
            @com.fasterxml.jackson.annotation.JsonProperty("id")
            int id,

            @JsonProperty("filterKeyStr")
            @com.fasterxml.jackson.annotation.JsonProperty("filterKeyStr")
            String handlerKeyStr,

            @JsonProperty("sequence")
            @com.fasterxml.jackson.annotation.JsonProperty("sequence")
            Integer sequence,

            @JsonProperty("naturallySorted")
            @com.fasterxml.jackson.annotation.JsonProperty("naturallySorted")
            boolean naturallySorted,

            @JsonProperty("reversedOrder")
            @com.fasterxml.jackson.annotation.JsonProperty("reversedOrder")
            boolean reversedOrder,

            @JsonProperty("options")
            @com.fasterxml.jackson.annotation.JsonProperty("options")
            @Nullable Map<String, Object> options)
    {
        this.id = id;
        this.handlerKeyStr = handlerKeyStr;
        this.sequence = sequence;
        this.naturallySorted = naturallySorted;
        this.reversedOrder = reversedOrder;
        // A null argument becomes an empty immutable map, so getOptions never returns null;
        // otherwise the map goes through Immutable.immutableMapCopy.
        this.options = (null == options) ? Immutable.immutableMap() : Immutable.immutableMapCopy(options);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getFilterKeyStr() {
        return handlerKeyStr;
    }

    @Override
    public Integer getSequence() {
        return sequence;
    }

    @Override
    public boolean isNaturallySorted() {
        return naturallySorted;
    }

    @Override
    public boolean isReversedOrder() {
        return reversedOrder;
    }

    @Override
    public final Map<String, Object> getOptions() {
        return options;
    }
}
