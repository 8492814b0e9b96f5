/*
 * Replaces a missing value with a fixed default: collectNoValue collects the default value, and
 * present values pass through unchanged.
 */
package com.ixderix.rf.collect.tally.impl;

import java.io.IOException;

class OffsetNumberTermCollectorDefault
        extends OffsetCollectorWrapper<OffsetNumberCollector>
        implements OffsetNumberCollector {

    private final Number defaultValue;

    OffsetNumberTermCollectorDefault(OffsetNumberCollector wrapped, Number defaultValue) {
        super(wrapped);
        this.defaultValue = defaultValue;
    }

    @Override
    public void collect(Number value, Iterable<double[]> tallies, int readerDocId) throws IOException {
        wrapped.collect(value, tallies, readerDocId);
    }

    @Override
    public void collectNoValue(Iterable<double[]> tallies, int readerDocId) throws IOException {
        // Example: with a default of 0 wrapping a minimum collector, a document without a value
        // pulls the minimum down to 0 when all collected values were positive.
        wrapped.collect(defaultValue, tallies, readerDocId);
    }
}
