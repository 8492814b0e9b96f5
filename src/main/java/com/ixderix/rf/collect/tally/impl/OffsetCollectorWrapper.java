/*
 * Base for decorators that forward each OffsetCollector call to the wrapped collector, with
 * subclasses adding behaviour in their overrides.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.util.ReflectionToString;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Collector that wraps and delegates to the internal (wrapped) instance
 */
abstract class OffsetCollectorWrapper<T extends OffsetCollector> extends ReflectionToString implements OffsetCollector {

    protected final @NonNull T wrapped;

    OffsetCollectorWrapper(@NonNull T wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Overrides must call super, as OffsetFilteredDocCollector does in setNextReader before it
     * records its docBase. Otherwise the wrapped collector misses offset, initialization or reader
     * changes.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    public int setOffset(int offset) {
        // The wrapped collector's result is returned unchanged.
        return wrapped.setOffset(offset);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void initialize(double[] tally) {
        wrapped.initialize(tally);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void setNextReader(@NonNull LeafReaderContext ctx) {
        wrapped.setNextReader(ctx);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public void clearReader() {
        wrapped.clearReader();
    }
}
