/*
 * Fans numeric values, and documents with no value, out to every child number collector in order.
 */
package com.ixderix.rf.collect.tally.impl;

import java.io.IOException;
import java.util.Collection;

/**
 * Manages collection of multiple collectors.
 *
 */
final class MultiOffsetNumberCollector
        extends MultiChildCollectors<OffsetNumberCollector>
        implements OffsetNumberCollector {

    /**
     * Copies the collection into an OffsetNumberCollector array through the reflective base
     * constructor. A duplicate element stays, and it is called twice per value.
     */
    public MultiOffsetNumberCollector(Collection<? extends OffsetNumberCollector> subCollectors) {
        super(subCollectors, OffsetNumberCollector.class);
    }

    @Override
    public void collect(Number value, Iterable<double[]> tallies, int readerDocId)
            throws IOException {
        for (OffsetNumberCollector collector : this.subCollectors) {
            collector.collect(value, tallies, readerDocId);
        }
    }

    @Override
    public void collectNoValue(Iterable<double[]> tallies, int readerDocId) throws IOException {
        // Children are told about a missing value the same way they are told about a value.
        for (OffsetNumberCollector collector : this.subCollectors) {
            collector.collectNoValue(tallies, readerDocId);
        }
    }
}
