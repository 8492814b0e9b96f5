/*
 * Wraps a number collector and an optional hit counter, chaining their offsets and initializing
 * both on the same tally array. Clamping happens per doc in collect.
 */
package com.ixderix.rf.collect.tally.impl;

import java.io.IOException;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Passes on non-negative numbers unchanged, zeros included.
 * Negative values are passed on as zero and counted by the negative counter.
 */
final class OffsetPositiveNumbersCollector extends OffsetCollectorWrapper<OffsetNumberCollector> implements OffsetNumberCollector {
    /**
     * An Integer zero; the wrapped collector receives this Integer in place of the negative
     * number, whatever that number's type was.
     */
    private static final Number ZERO = 0;

    private final @Nullable OffsetHitCountCollector negativeCount;

    public OffsetPositiveNumbersCollector(OffsetNumberCollector numberCollector, @Nullable OffsetHitCountCollector negativeCount) {
        super(numberCollector);
        this.negativeCount = negativeCount;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public int setOffset(int offset) {
        // Offsets are chained: the offset returned for the wrapped collector is given to the
        // negative counter, whose result is returned.
        int nextOffset = super.setOffset(offset);
        if (null != negativeCount) {
            return negativeCount.setOffset(nextOffset);
        }

        return nextOffset;
    }

    @Override
    public void initialize(double[] tally) {
        super.initialize(tally);
        if (null != negativeCount) {
            negativeCount.initialize(tally);
        }
    }

    @Override
    public void collect(final Number value, final Iterable<double[]> tallies, final int readerDocId) throws IOException {
        // The test uses doubleValue, so -2.5 becomes 0 while 2.5 passes through; -0.0 counts as
        // non-negative, and NaN fails the test and is treated as negative.
        if (value.doubleValue() >= 0.0) {
            wrapped.collect(value, tallies, readerDocId);
            return;
        }

        wrapped.collect(ZERO, tallies, readerDocId);
        // The counter is optional; without it negative values are still clamped but go uncounted.
        if (null != this.negativeCount) {
            this.negativeCount.collect(tallies);
        }
    }
}
