package com.ixderix.rf.plugin;

import com.ixderix.rf.util.data.PrefKey;

import java.util.regex.Pattern;

public final class RichFeatureKey extends PrefKey
{
    // Feature keys are limited to letters, digits and underscores
    private static final Pattern VALID_FEATURE_KEY_REGEX = Pattern.compile("[a-zA-Z0-9_]+");

    /**
     * An invalid key fails only when assertions are enabled.
     */
    public RichFeatureKey(final String key)
    {
        super(key);
        assert VALID_FEATURE_KEY_REGEX.matcher(key).matches() : this;
    }
}
