/*
 * Lists the display formats, each pairing a key with a label message; optParseKey maps a key
 * string back to its constant.
 */
package com.ixderix.rf.stats.base;

import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The label message key is the prefix plus the key, e.g.
 * "com.ixderix.qrf.admin.rf.display-format.ratio".
 */
public enum DisplayFormat {
    RATIO("ratio"),
    PERCENTAGE("percentage");
    
    /**
     * Returns empty for null or unknown input; matching is exact and case-sensitive, and null is
     * safe because equals is called on the constant's key.
     */
    public static Optional<DisplayFormat> optParseKey(@Nullable String input) {
        for (DisplayFormat v : values())
        {
            if (v.key.equals(input))
            {
                return Optional.of(v);
            }
        }
        return Optional.empty();
    }
    
    private final String key;
    private final Msg name;
    
    private DisplayFormat(String key) {
        this.key = key;
        this.name = Msg.text("com.ixderix.qrf.admin.rf.display-format." + key);
    }
    
    public String getKey() {
        return key;
    }
    
    public Msg getName() {
        return name;
    }
    
}
