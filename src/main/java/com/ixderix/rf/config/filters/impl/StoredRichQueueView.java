/*
 * Immutable entry that places a rich view inside a queue: its own id, its sequence position and
 * the id of the rich view it shows. Jackson builds it through the annotated constructor, and the
 * getters return the values unchanged.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.queue.RichQueueViewDef;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class StoredRichQueueView extends ReflectionToString implements RichQueueViewDef {
    private final Integer id;
    private final Integer sequence;
    /**
     * Holds only the id of the rich view, not the view object, so finding the matching view is
     * left to whoever reads this entry.
     */
    private final Integer richViewId;

    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public StoredRichQueueView(
            @JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") Integer id,
            @JsonProperty("sequence") @com.fasterxml.jackson.annotation.JsonProperty("sequence") Integer sequence,
            @JsonProperty("richViewId") @com.fasterxml.jackson.annotation.JsonProperty("richViewId") Integer richViewId
    ) {
        this.id = id;
        this.sequence = sequence;
        this.richViewId = richViewId;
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
    public Integer getRichViewId() {
        return richViewId;
    }
}
