/*
 * Base class for collectors that fan each lifecycle call out to an array of child collectors, in
 * array order. setOffset threads the offset through the children one after another, so each child
 * starts where the previous one stopped. initialize, setNextReader and clearReader forward to
 * every child. Subclasses add the type-specific collect methods, and per the annotations their
 * overrides of these methods must call super.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.util.ReflectionToString;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Objects;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Manages multiple collectors as a collective entity.
 *
 */
class MultiChildCollectors<T extends OffsetCollector>
        extends ReflectionToString
        implements OffsetCollector {

    @SuppressWarnings("null") /* No null collectors are allowed. */
    protected final @NonNull T[] subCollectors;

    @SafeVarargs
    protected MultiChildCollectors(@NonNull T... subCollectors) {
        for (T collector : subCollectors) {
            // Rejects a null child with a NullPointerException at construction, so the loops below
            // need no null checks.
            Objects.requireNonNull(
                    collector,
                    "Null sub-collectors are not allowed.");
        }
        // At least two children are expected. The caller's array itself is kept as the field.
        assert subCollectors.length > 1;
        this.subCollectors = subCollectors;
    }

    protected MultiChildCollectors(
            Collection<? extends T> subCollectors,
            Class<T> cls) {
        // Generic arrays cannot be created directly, so a T[] of runtime type cls is built through
        // reflection; the cast is unchecked.
        this(subCollectors.stream().toArray(count -> (T[]) Array.newInstance(cls, count)));
    }

    @Override
    public @OverridingMethodsMustInvokeSuper int setOffset(int nextOffset) {
        for (@SuppressWarnings("null") @NonNull OffsetCollector collector : subCollectors) {
            // Example: starting at 10, a child that returns 12 hands 12 to the next child. If that
            // one returns 15, this method returns 15.
            nextOffset = collector.setOffset(nextOffset);
        }
        return nextOffset;
    }

    @Override
    public @OverridingMethodsMustInvokeSuper void initialize(double[] tally) {
        for (@SuppressWarnings("null") @NonNull OffsetCollector collector : subCollectors) {
            collector.initialize(tally);
        }
    }

    @Override
    public @OverridingMethodsMustInvokeSuper void setNextReader(@NonNull LeafReaderContext ctx) {
        for (OffsetCollector collector : subCollectors) {
            collector.setNextReader(ctx);
        }
    }

    @Override
    public @OverridingMethodsMustInvokeSuper void clearReader() {
        for (OffsetCollector collector : subCollectors) {
            collector.clearReader();
        }
    }
}
