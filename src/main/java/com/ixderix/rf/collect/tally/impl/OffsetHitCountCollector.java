package com.ixderix.rf.collect.tally.impl;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Collects the number of Issues, Entries or terms
 */
final class OffsetHitCountCollector extends ValueCollector implements OffsetCollector {

    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) {
        /* No-Op: does not require any ReaderContext processing */
    }

    @Override
    public void clearReader() {
        /* No-Op: does not require any ReaderContext removal */
    }

    /**
     * Adds one to each tally's slot per call, whatever the document.
     */
    public void collect(Iterable<double[]> tallies) {
        for (double[] tarr : tallies) {
            ++tarr[offset];
        }
    }

    @Override
    protected @Nullable Long getOffsetValue(double[] tally) {
        // The count is stored as a double and cast back. Zero is reported as null, so tallies
        // without hits show no value.
        final long val = (long) tally[offset];
        if (0L == val) {
            return null;
        }
        return val;
    }

    public OffsetDocCollector toDocCollector() {
        return new OffsetHitCountDocCollectorAdapter(this);
    }

    public OffsetEntryCollector toEntryCollector() {
        return new OffsetHitCountEntryCollectorAdapter(this);
    }
}
