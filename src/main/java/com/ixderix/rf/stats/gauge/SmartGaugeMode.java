/*
 * Two gauge display modes, each stored under a short key.
 */
package com.ixderix.rf.stats.gauge;

import org.eclipse.jdt.annotation.Nullable;

public enum SmartGaugeMode {

    VALUE_PER_CLAUSE("abs"),
    GAUGE_PER_CLAUSE("rel");

    private final String key;

    SmartGaugeMode(final String key) {
        this.key = key;
    }

    /**
     * Matches the key exactly, and a null or unknown key falls back to VALUE_PER_CLAUSE: "rel"
     * gives GAUGE_PER_CLAUSE, while "x" gives VALUE_PER_CLAUSE.
     */
    public static SmartGaugeMode ofKey(
            @Nullable
            final String key) {
        if (null != key) {
            for (SmartGaugeMode mode : values()) {
                if (mode.key.equals(key)) {
                    return mode;
                }
            }
        }
        return VALUE_PER_CLAUSE;
    }

}
