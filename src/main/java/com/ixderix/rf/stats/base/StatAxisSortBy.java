/*
 * Axis sort modes, each with a key that is also its JSON form and a default direction: natural and
 * alphabetical ascend, total descends. tryParse returns the constant with an exactly matching key
 * or null, and parseOrDefault falls back to NATURAL. Both Jackson 1 and Jackson 2 annotations are
 * present, so either library writes the key.
 */
package com.ixderix.rf.stats.base;

import static com.ixderix.rf.stats.base.StatAxisSortDirection.ASCENDING;
import static com.ixderix.rf.stats.base.StatAxisSortDirection.DESCENDING;

import com.ixderix.rf.util.Utils;

import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;

public enum StatAxisSortBy {
    NATURAL("natural", ASCENDING),
    ALPHABETICAL("alpha", ASCENDING),
    TOTAL("total", DESCENDING);
    
    public static final StatAxisSortBy DEFAULT = NATURAL;
    
    public final String key;
    public final StatAxisSortDirection defaultSortDirection;
    
    private StatAxisSortBy(
        String key,
        StatAxisSortDirection defaultSortDirection)
    {
        this.key = key;
        this.defaultSortDirection = defaultSortDirection;
    }
    
    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    public String getKey() {
        return key;
    }
    
    public StatAxisSortDirection getDefaultSortDirection() {
        return defaultSortDirection;
    }
    
    /**
     * Flips the default, e.g. TOTAL gives ASCENDING.
     */
    public StatAxisSortDirection getReversedSortDirection() {
        return defaultSortDirection.equals(ASCENDING) ? DESCENDING : ASCENDING;
    }
    
    /**
     * Null or unknown keys give null; the match is case-sensitive, so "Alpha" also gives null.
     */
    public static @Nullable StatAxisSortBy tryParse(@Nullable String key) {
        if (null != key)
        {
            for (StatAxisSortBy sortBy : StatAxisSortBy.values())
            {
                if (sortBy.key.equals(key))
                {
                    return sortBy;
                }
            }
        }
        return null;
    }
    
    public static StatAxisSortBy parseOrDefault(@Nullable String sortkey) {
        return Utils.defaultIfNull(tryParse(sortkey), DEFAULT);
    }
}
