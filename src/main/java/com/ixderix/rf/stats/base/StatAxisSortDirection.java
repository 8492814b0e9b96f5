/*
 * Ascending and descending directions, serialized by their short key. parseOrDefault falls back to
 * the chosen sort mode's default, e.g. a null key with TOTAL gives DESCENDING.
 */
package com.ixderix.rf.stats.base;

import com.ixderix.rf.util.Utils;

import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;

public enum StatAxisSortDirection {
    ASCENDING("asc"),
    DESCENDING("desc");
    
    private final String key;
    
    private StatAxisSortDirection(String key) {
        this.key = key;
    }
    
    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    public String getKey() {
        return key;
    }
    
    public static @Nullable StatAxisSortDirection tryParse(@Nullable String key) {
        if (null != key)
        {
            for (StatAxisSortDirection dir : StatAxisSortDirection.values())
            {
                if (dir.key.equals(key))
                {
                    return dir;
                }
            }
        }
        return null;
    }
    
    public static StatAxisSortDirection parseOrDefault(
        @Nullable String key,
        StatAxisSortBy sortBy)
    {
        return Utils.defaultIfNull(tryParse(key), sortBy.defaultSortDirection);
    }
}
