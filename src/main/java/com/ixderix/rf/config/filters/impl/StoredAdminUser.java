/*
 * Immutable holder of one admin user key, exposed through AdminUserDef; the Jackson 1 and Jackson
 * 2 annotations both bind the "userKey" property to the constructor.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.filters.AdminUserDef;
import com.ixderix.rf.util.ReflectionToString;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class StoredAdminUser extends ReflectionToString implements AdminUserDef {
    private final String userKey;

    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public StoredAdminUser(@JsonProperty("userKey")
                           @com.fasterxml.jackson.annotation.JsonProperty("userKey")
                           String key) {
        this.userKey = key;
    }

    @Override
    public String getUserKey() {
        return userKey;
    }
}
