/*
 * Adds each collected value into every tally it is passed, so collecting 3 and then 4.5 adds 7.5
 * to the slot; its default value is 0.
 */
package com.ixderix.rf.collect.tally.impl;

final class OffsetNumberSumCollector extends OffsetNumberValCollector {

    @Override
    public void collect(Number number, Iterable<double[]> tallies) {
        double value = number.doubleValue();
        for (double[] t : tallies) {
            t[offset] += value;
        }
    }

    @Override
    protected Number getDefaultValue() {
        return 0;
    }
}
