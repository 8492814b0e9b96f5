/*
 * Immutable stored rich queue: id, sequence position, name, optional color and JQL, and an ordered
 * list of queue views that refer to rich views by id. Jackson builds it through the annotated
 * constructor, and when writing it leaves out a color or JQL that is null or empty.
 */
package com.ixderix.rf.config.filters.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

public class StoredRichQueue extends ReflectionToString implements RichQueueDef {
    private final Integer id;
    private final Integer sequence;
    private final String name;
    /**
     * NON_EMPTY under both Jackson generations means a null or empty color is left out of the
     * written JSON; when the key is absent on read, the constructor receives null.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final @Nullable String color;
    /**
     * Same rule as color: an empty or null JQL is not written, and an absent one reads back as
     * null.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final @Nullable String jql;
    private final List<StoredRichQueueView> views;

    /**
     * The view list is bound to the JSON key richQueueViews, matching the getRichQueueViews getter
     * rather than the field name views.
     */
    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public StoredRichQueue(
            @JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") Integer id,
            @JsonProperty("sequence") @com.fasterxml.jackson.annotation.JsonProperty("sequence") Integer sequence,
            @JsonProperty("name") @com.fasterxml.jackson.annotation.JsonProperty("name") String name,
            @JsonProperty("color") @com.fasterxml.jackson.annotation.JsonProperty("color") @Nullable String color,
            @JsonProperty("jql") @com.fasterxml.jackson.annotation.JsonProperty("jql") @Nullable String jql,
            @JsonProperty("richQueueViews") @com.fasterxml.jackson.annotation.JsonProperty("richQueueViews") List<StoredRichQueueView> views
    ) {
        this.id = id;
        this.sequence = sequence;
        this.name = name;
        this.color = color;
        this.jql = jql;
        this.views = Immutable.immutableListCopy(views);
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
    public @Nullable final String getColor() {
        return color;
    }

    @Override
    public List<StoredRichQueueView> getRichQueueViews() {
        return views;
    }

    @Override
    public @Nullable String getJql() {
        return jql;
    }
}
