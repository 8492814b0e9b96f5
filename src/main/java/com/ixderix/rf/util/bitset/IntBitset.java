/*
 * Int-indexed bitset view that also reports its exact count and whether it contains every bit of
 * another set.
 */
package com.ixderix.rf.util.bitset;

/**
 * NOT thread-safe.
 */
public interface IntBitset extends IntBitsetView {
    int cardinality();

    boolean containsAll(final IntBitset bitset);
}
