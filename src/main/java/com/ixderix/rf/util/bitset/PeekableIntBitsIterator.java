/*
 * Int bit iterator that can peek ahead, skip forward to a minimum value, and be cloned.
 */
package com.ixderix.rf.util.bitset;

public interface PeekableIntBitsIterator extends IntBitsIterator, Cloneable {

    PeekableIntBitsIterator advanceIfNeeded(int minval);

    int peekNext();

    PeekableIntBitsIterator clone();
}
