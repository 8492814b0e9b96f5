/*
 * Counts only values strictly below zero through the wrapped hit counter: -2.5 adds one to each
 * tally, while 0, -0.0 and NaN add nothing.
 */
package com.ixderix.rf.collect.tally.impl;

class OffsetNegativeNumbersCountCollector
        extends OffsetCollectorWrapper<OffsetHitCountCollector>
        implements OffsetNumberCollector {

    OffsetNegativeNumbersCountCollector(OffsetHitCountCollector wrapped) {
        super(wrapped);
    }

    @Override
    public void collect(Number value, Iterable<double[]> tallies, int readerDocId) {
        if (value.doubleValue() < 0) {
            wrapped.collect(tallies);
        }
    }

}
