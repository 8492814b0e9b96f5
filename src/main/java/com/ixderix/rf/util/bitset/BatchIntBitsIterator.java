/*
 * Hands out set bit positions in batches by filling a caller's buffer and returning how many were
 * written.
 */
package com.ixderix.rf.util.bitset;

public interface BatchIntBitsIterator {
    int nextBatch(int[] buffer);

    boolean hasNext();
}
