package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.stats.vals.worklog.WorklogAttrValueMapper;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Collects numeric values into the tallies.
 */
interface OffsetNumberCollector extends OffsetCollector {

    /**
     * Collects a value for the given tallies
     *
     * @param value
     * @param tallies
     * @param readerDocId
     * @throws IOException
     */
    void collect(Number value, Iterable<double[]> tallies, int readerDocId) throws IOException;

    /**
     * Called when there is no value; ignored unless overridden.
     *
     * @param tallies
     * @param readerDocId
     * @throws IOException
     */
    default void collectNoValue(Iterable<double[]> tallies, int readerDocId) throws IOException {
        /* ignored by default */
    }

    /**
     * Empty gives Optional.empty. A single collector is returned unwrapped.
     */
    static Optional<OffsetNumberCollector> all(List<@NonNull OffsetNumberCollector> subCollectors) {
        if (subCollectors.isEmpty()) {
            return Optional.empty();
        }
        if (subCollectors.size() == 1) {
            return Optional.of(subCollectors.get(0));
        }
        return Optional.of(new MultiOffsetNumberCollector(subCollectors));
    }

    /**
     * Missing values are collected as defaultValue instead of going to collectNoValue.
     */
    default OffsetNumberCollector withDefaultValue(Number defaultValue) {
        return new OffsetNumberTermCollectorDefault(this, defaultValue);
    }

    /**
     * A null result from numberFunc is routed to collectNoValue.
     */
    default OffsetTermCollector toTermCollector(Function<String, ? extends @Nullable Number> numberFunc) {
        return new OffsetNumberTermCollectorAdapter(numberFunc, this);
    }

    default OffsetEntryCollector toEntryCollector(WorklogAttrValueMapper mapper) {
        // A null term yields null without calling parseTermValue. A null parse result also counts
        // as no value.
        return
                toTermCollector(t -> null == t ? null : mapper.parseTermValue(t))
                        .toEntryCollector(mapper);
    }
}
