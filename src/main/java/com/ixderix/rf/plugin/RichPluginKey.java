/*
 * Fixed set of companion plugin keys; the constructor is private, so the two constants are the
 * only instances, and parse maps a key string back to its constant.
 */
package com.ixderix.rf.plugin;

import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Keys of the Rich Filters companion plugins.
 */
public final class RichPluginKey extends PrefKey
{
    public static final RichPluginKey RF_SERVICE_DESK = new RichPluginKey("sdd");
    public static final RichPluginKey RF_TIME_TRACKING = new RichPluginKey("ttd");

    private RichPluginKey(String key)
    {
        super(key);
    }

    /**
     * Static fields initialise in textual order, so INDEX must stay below the constants; moved
     * above them, it would be built from null references.
     */
    private static final Map<String, RichPluginKey> INDEX = Stream.of(RF_SERVICE_DESK, RF_TIME_TRACKING)
            .collect(Collectors.collectingAndThen(Collectors.toMap(RichPluginKey::keyString, k -> k), Immutable::immutableMapCopy));

    /**
     * A string that matches no constant gives an empty Optional.
     */
    public static Optional<RichPluginKey> parse(@Nullable String key)
    {
        return Optional.ofNullable(INDEX.get(key));
    }
}
