package com.ixderix.rf.collect.tally;

/**
 * Makes new {@code tally} instances for tally mappers.
 */
@FunctionalInterface
public interface TallySource {
    /** @return a {@code new} {@code tally} instance */
    public double[] makeTally();
}
