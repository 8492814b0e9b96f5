/*
 * Read-only int-indexed bit set offering membership, single and batch iterators, and per-bit
 * callbacks. The default spliterator and stream are built on a fresh bitsIterator. andNot returns
 * a lazy difference view that reads both inputs on each query rather than computing a new set.
 */
package com.ixderix.rf.util.bitset;

import java.util.function.IntConsumer;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

/**
 * NOT thread-safe.
 */
public interface IntBitsetView {
    boolean isEmpty();

    default boolean isNotEmpty() {
        return !isEmpty();
    }

    boolean get(int index);

    PeekableIntBitsIterator bitsIterator();

    BatchIntBitsIterator batchIterator();

    default IntBitsSpliterator spliterator() {
        return new IntBitsSpliterator(bitsIterator());
    }

    default IntStream stream() {
        return StreamSupport.intStream(spliterator(), false);
    }

    void forEach(IntConsumer consumer);

    static IntBitsetView andNot(final IntBitsetView positive, final IntBitsetView negative) {
        return new IntBitsetDiff(positive, negative);
    }
}
