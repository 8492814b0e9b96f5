/*
 * Forward iterator over int bit positions; noMoreValues defaults to the negation of hasNext.
 */
package com.ixderix.rf.util.bitset;

public interface IntBitsIterator {
    boolean hasNext();

    default boolean noMoreValues() {
        return false == hasNext();
    }

    int next();

}
