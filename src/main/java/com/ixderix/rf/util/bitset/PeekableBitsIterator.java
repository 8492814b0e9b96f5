/*
 * Bit iterator that can peek ahead and skip to a minimum value.
 */
package com.ixderix.rf.util.bitset;

public interface PeekableBitsIterator extends BitsIterator {
    PeekableBitsIterator advanceIfNeeded(long minval);

    long peekNext();
}
