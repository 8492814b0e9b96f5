/*
 * Read-only queries over a set of long bit positions: emptiness, count, membership, and several
 * ways to visit the set bits (a per-bit callback, peekable long or int iterators, and a stream).
 */
package com.ixderix.rf.util.bitset;

import java.util.function.LongConsumer;
import java.util.stream.LongStream;

/**
 * NOT thread-safe.
 */
public interface Bitset {
    boolean isEmpty();

    default boolean isNotEmpty() {
        return false == isEmpty();
    }

    long cardinality();

    boolean get(long index);

    void forEach(LongConsumer consumer);

    PeekableBitsIterator bitsIterator();

    PeekableIntBitsIterator intBitsIterator();

    LongStream stream();
}
