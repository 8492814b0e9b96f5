package com.ixderix.rf.collect.tally.impl;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Base class for simple numeric value collector impls
 */
abstract class OffsetNumberValCollector extends ValueCollector implements OffsetNumberCollector {
    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) {
        // nothing to do
    }

    @Override
    public void clearReader() {
        // nothing to do
    }

    /**
     * The doc id is dropped. These collectors keep no per-reader state, which is why setNextReader
     * and clearReader do nothing.
     */
    @Override
    public void collect(Number number, Iterable<double[]> tallies, int readerDocId) {
        collect(number, tallies);
    }

    public abstract void collect(Number number, Iterable<double[]> tallies);
}
