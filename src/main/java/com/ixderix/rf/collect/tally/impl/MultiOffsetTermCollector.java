/*
 * Forwards each term, and each document with an empty value or marked irrelevant, to every child
 * term collector in order.
 */
package com.ixderix.rf.collect.tally.impl;

import java.io.IOException;
import java.util.Collection;

/**
 * Manages collection of multiple collectors.
 *
 */
final class MultiOffsetTermCollector
        extends MultiChildCollectors<OffsetTermCollector>
        implements OffsetTermCollector {

    /**
     * Builds the child array from the collection through the reflective base constructor. The
     * collection must contain no null and at least two collectors.
     */
    public MultiOffsetTermCollector(Collection<? extends OffsetTermCollector> subCollectors) {
        super(subCollectors, OffsetTermCollector.class);
    }

    @Override
    public void collect(String term, Iterable<double[]> tallies, int readerDocId)
            throws IOException {
        for (OffsetTermCollector collector : this.subCollectors) {
            collector.collect(term, tallies, readerDocId);
        }
    }

    @Override
    public void collectEmptyValue(Iterable<double[]> tallies, int readerDocId)
            throws IOException {
        for (OffsetTermCollector collector : this.subCollectors) {
            collector.collectEmptyValue(tallies, readerDocId);
        }
    }

    /**
     * An irrelevant document is forwarded to every child, like empty values and terms.
     */
    @Override
    public void collectIrrelevant(Iterable<double[]> tallies, int readerDocId)
            throws IOException {
        for (OffsetTermCollector collector : this.subCollectors) {
            collector.collectIrrelevant(tallies, readerDocId);
        }
    }
}
