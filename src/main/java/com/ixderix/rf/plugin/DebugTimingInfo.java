/*
 * Holds debug timing groups indexed by stat value key, each group listing DebugVal entries that
 * pair a stat value with a Lucene field, an index name, a label and an optional parent group key.
 * The constructor rejects an empty index and stores it through Immutable.immutableMapCopy. Groups
 * are read back either as a stream or one at a time by key. Both nested classes print themselves
 * through ReflectionToString.
 */
package com.ixderix.rf.plugin;

import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Timing info, grouped by stat value key.
 */
@NonNullByDefault
public final class DebugTimingInfo
        extends ReflectionToString
{
    public static final String ISSUES_INDEX = "issues";
    public static final String WORKLOG_INDEX = "worklog";

    public static final class DebugVal
            extends ReflectionToString
    {
        public final StatValKey key;
        public final String luceneField;
        /**
         * Unlike its sibling fields this one is not final, so it can be reassigned after
         * construction.
         */
        public String luceneIndex;
        public final boolean isTiming;
        public final String label;
        /**
         * Null when the value belongs to no group.
         */
        public final @Nullable StatValKey groupKey;

        public DebugVal(StatValKey key, String luceneField, String luceneIndex, boolean isTiming, String label, @Nullable StatValKey groupKey)
        {
            this.key = key;
            this.luceneField = luceneField;
            this.luceneIndex = luceneIndex;
            this.isTiming = isTiming;
            this.label = label;
            this.groupKey = groupKey;
        }

    }

    public static final class DebugGroup
            extends ReflectionToString
    {
        public final StatValKey key;

        public final String label;

        /**
         * Not final, so the list of values can be replaced after the group is built.
         */
        public List<@NonNull DebugVal> values;

        public DebugGroup(StatValKey key, String label, List<DebugVal> values)
        {
            this.key = key;
            this.label = label;
            this.values = values;
        }
    }

    private final Map<StatValKey, DebugGroup> groupsIndex;

    public DebugTimingInfo(Map<StatValKey, DebugGroup> groupsIndex)
    {
        // An empty index is treated as a programming error and raises an AssertionError.
        if (groupsIndex.isEmpty())
        {
            throw new AssertionError();
        }
        this.groupsIndex = Immutable.immutableMapCopy(groupsIndex);
    }

    public Stream<DebugGroup> streamGroups()
    {
        return this.groupsIndex.values().stream();
    }

    public Optional<DebugGroup> optGroup(StatValKey groupKey)
    {
        // An unknown group key gives an empty Optional.
        return Optional.ofNullable(this.groupsIndex.get(groupKey));
    }
}
