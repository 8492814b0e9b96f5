/*
 * Enumerates worklog attribute types, each bound to a string key. A static map built from all
 * constants turns keys back into constants, either leniently or strictly.
 */
package com.ixderix.rf.plugin.rfttd.attr;

import com.ixderix.rf.util.Utils;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

public enum WorklogAttrType {
    WORKLOG_ID("worklog-id"),
    USER("user"),
    FREE_TEXT("free-text"),
    DATE_TIME("date-time"),
    TEMPO_DATE("tempo-date"),
    TIME_SPENT("time-spent"),
    FLAG("flag"),
    NUMBER("number"),
    STRING("string"),
    OPTION_DISTINCT("option-distinct"),
    OPTION_FOLDED_LABELS("option-folded-labels");

    private final String typeKey;

    WorklogAttrType(final String typeKey) {
        this.typeKey = typeKey;
    }

    public String getTypeKey() {
        return typeKey;
    }

    /**
     * Compares by equality on this constant's key, so a null argument gives false rather than
     * throwing.
     */
    public boolean hasKey(final @Nullable String testKey) {
        return this.typeKey.equals(testKey);
    }

    /**
     * Keyed by each constant's type key; for example "time-spent" resolves to TIME_SPENT.
     */
    private static final Map<String, WorklogAttrType> INDEX =
            Arrays.stream(WorklogAttrType.values())
                    .collect(Utils.indexedBy(WorklogAttrType::getTypeKey));

    /**
     * Returns null when no constant carries the given key.
     */
    public static @Nullable WorklogAttrType tryFromKey(final @Nullable String typeKey) {
        return INDEX.get(typeKey);
    }

    /**
     * Strict form of tryFromKey: an unknown key raises IllegalArgumentException that quotes the
     * key.
     */
    public static final WorklogAttrType getFromKey(final String typeKey) {
        final WorklogAttrType type = tryFromKey(typeKey);
        if (null != type) return type;
        throw new IllegalArgumentException("Unknown type key: '" + typeKey + "'");
    }
}
