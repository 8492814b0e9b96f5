/*
 * Names each dynamic filter type by a short key, which both Jackson annotation sets serialize in
 * place of the constant name through getKey.
 */
package com.ixderix.rf.filters;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * Simple identification key for each type of dynamic filter
 */
public enum DynamicFilterType {
    DATE("date"), INVALID("invalid"), ISSUE_KEY("key"), NUMBER("number"), OPTIONS("options"),
    TEXT("text");

    private final String key;

    DynamicFilterType(String key) {
        this.key = key;
    }

    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    public String getKey() {
        return key;
    }

}
