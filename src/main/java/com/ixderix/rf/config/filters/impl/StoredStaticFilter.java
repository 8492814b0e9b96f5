/*
 * Immutable holder for a static filter definition that Jackson builds from JSON through the
 * annotated constructor. Both the codehaus and the fasterxml annotation sets are present, so
 * either Jackson version binds the same property names. The getters only hand back the stored
 * values.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class StoredStaticFilter extends ReflectionToString implements StaticFilterDef {

/**
 * Boxed, but filled from the primitive int constructor parameter, so it is never null. Sequence,
 * by contrast, comes in as Integer and can be null.
 */
private final Integer id;

private final String label;
private final String color;
private final String jql;

private final Integer sequence;

@JsonCreator
@com.fasterxml.jackson.annotation.JsonCreator
public StoredStaticFilter(
                          @JsonProperty("id") @com.fasterxml.jackson.annotation.JsonProperty("id") final int id,
                          @JsonProperty("label") @com.fasterxml.jackson.annotation.JsonProperty("label") final String label,
                          @JsonProperty("color") @com.fasterxml.jackson.annotation.JsonProperty("color") final String color,
                          @JsonProperty("jql") @com.fasterxml.jackson.annotation.JsonProperty("jql") String jql,
                          @JsonProperty("sequence") @com.fasterxml.jackson.annotation.JsonProperty("sequence") final Integer sequence) {

    super();
    this.id = id;
    this.label = label;
    this.color = color;
    this.jql = jql;
    this.sequence = sequence;
}

@Override
public Integer getId() {
    return id;
}

@Override
public String getLabel() {
    return label;
}

@Override
public String getColor() {
    return color;
}

@Override
public String getJql() {
    return jql;
}

@Override
public Integer getSequence() {
    return sequence;
}

}
