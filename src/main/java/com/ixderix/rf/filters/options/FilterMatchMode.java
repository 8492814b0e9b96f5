/*
 * Match modes for option filters, each serialized to JSON as its lowercase key through both the
 * Codehaus and FasterXML Jackson annotations on getKey. The predefined sets say which modes a kind
 * of field allows: all three for multi-valued fields, ANY and NONE for single-valued fields and
 * worklog attributes, and ANY alone for default-only fields.
 */
package com.ixderix.rf.filters.options;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;

import java.util.Arrays;
import java.util.Optional;

import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;

public enum FilterMatchMode
{
    ANY("any"), ALL("all"), NONE("none");

    public static final ImmutableSet<FilterMatchMode> MULTI_VALUE_FIELD = Immutable.immutableSetCopy(values());
    public static final ImmutableSet<FilterMatchMode> SINGLE_VALUE_FIELD = Immutable.immutableSet(ANY, NONE);
    public static final ImmutableSet<FilterMatchMode> DEFAULT_ONLY_FIELD = Immutable.immutableSet(ANY);
    public static final ImmutableSet<FilterMatchMode> WORKLOG_ATTRIBUTE = Immutable.immutableSet(ANY, NONE);

    private final String key;

    FilterMatchMode(String key)
    {
        this.key = key;
    }

    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    public String getKey()
    {
        return key;
    }

    public static Optional<FilterMatchMode> parse(@Nullable String key)
    {
        // A null key and an unknown key such as "some" both give an empty Optional, because
        // INDEX.get returns null for a missing key.
        return Optional.ofNullable(key).map(INDEX::get);
    }

    /**
     * Keyed by getKey, so "none" maps to NONE.
     */
    private static final ImmutableMap<String, FilterMatchMode> INDEX =
        Arrays.stream(values()).collect(Utils.indexedBy(FilterMatchMode::getKey));
}
