/*
 * Counts each number received in the wrapped hit counter, whatever its value, and counts docs
 * reported without a value in an optional second counter.
 */
package com.ixderix.rf.collect.tally.impl;

import javax.annotation.OverridingMethodsMustInvokeSuper;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Counts all number entries, including the very zero and "no values"
 */
final class OffsetNumbersCountCollector extends OffsetCollectorWrapper<OffsetHitCountCollector> implements OffsetNumberCollector {
    private final @Nullable OffsetHitCountCollector missingCount;

    public OffsetNumbersCountCollector(OffsetHitCountCollector numbersCounter, @Nullable OffsetHitCountCollector missingCount) {
        super(numbersCounter);
        this.missingCount = missingCount;
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    public int setOffset(int offset) {
        // Offsets are chained: the value returned for the wrapped counter becomes the offset of
        // the missing counter, and the caller receives whatever that one returns.
        int nextOffset = super.setOffset(offset);
        if (null != missingCount) {
            return missingCount.setOffset(nextOffset);
        }

        return nextOffset;
    }

    @Override
    public void initialize(double[] tally) {
        // Both counters are initialized on the same tally array.
        super.initialize(tally);
        if (null != missingCount) {
            missingCount.initialize(tally);
        }
    }

    @Override
    public void collect(Number value, Iterable<double[]> tallies, int readerDocId) {
        wrapped.collect(tallies);
    }

    @Override
    public void collectNoValue(Iterable<double[]> tallies, int readerDocId) {
        // Without a missing counter, docs lacking a value are not counted at all.
        if (null != missingCount) {
            missingCount.collect(tallies);
        }
    }
}
