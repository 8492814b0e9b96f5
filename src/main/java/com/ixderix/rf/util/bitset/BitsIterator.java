/*
 * Forward iteration over set bit positions, returned as long values.
 */
package com.ixderix.rf.util.bitset;

public interface BitsIterator {
    boolean hasNext();

    long next();
}
