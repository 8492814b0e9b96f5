/*
 * Keeps the largest collected value per tally, starting from negative infinity so that any first
 * value replaces it.
 */
package com.ixderix.rf.collect.tally.impl;

import org.eclipse.jdt.annotation.Nullable;

final class OffsetNumberMaxCollector extends OffsetNumberValCollector {

    @Override
    public void initialize(double[] tally) {
        tally[offset] = Double.NEGATIVE_INFINITY;
    }

    @Override
    protected @Nullable Number getOffsetValue(double[] tally) {
        double value = tally[offset];
        // A slot still at negative infinity means nothing larger was collected, so it is reported
        // as null.
        if (Double.isInfinite(value) && value < 0) {
            return null;
        } else {
            return value;
        }
    }

    @Override
    public void collect(Number number, Iterable<double[]> tallies) {
        double value = number.doubleValue();
        for (var tarr : tallies) {
            // NaN compares false here, so it never replaces the stored maximum.
            if (value > tarr[offset]) {
                tarr[offset] = value;
            }
        }
    }
}
