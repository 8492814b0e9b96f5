/*
 * Lazy set difference of two int views: membership tests read both views directly, and iteration
 * goes through IntBitsDiffIterator. One root iterator is built on first use and never consumed.
 * isEmpty only peeks at it, and each iterator handed out is a clone, so every caller starts from
 * the first bit.
 */
package com.ixderix.rf.util.bitset;

import com.ixderix.rf.util.ReflectionToString;

import java.util.function.IntConsumer;

import org.eclipse.jdt.annotation.Nullable;

final class IntBitsetDiff extends ReflectionToString implements IntBitsetView {
    private final IntBitsetView positive;
    private final IntBitsetView negative;
    private @Nullable IntBitsDiffIterator cachedRootIterator;

    public IntBitsetDiff(final IntBitsetView positive, final IntBitsetView negative) {
        super();
        this.positive = positive;
        this.negative = negative;
    }

    private IntBitsDiffIterator getRootIterator() {
        if (null != cachedRootIterator) {
            return cachedRootIterator;
        } else {
            return cachedRootIterator = new IntBitsDiffIterator(positive, negative);
        }
    }

    @Override
    public boolean isEmpty() {
        return false == getRootIterator().hasNext();
    }

    @Override
    public boolean get(final int index) {
        // No iteration is needed: a bit is in the difference exactly when positive has it and
        // negative lacks it.
        return positive.get(index) && !negative.get(index);
    }

    @Override
    public void forEach(final IntConsumer consumer) {
        final PeekableIntBitsIterator iterator = bitsIterator();
        while (iterator.hasNext()) {
            consumer.accept(iterator.next());
        }
    }

    @Override
    public IntBitsDiffIterator bitsIterator() {
        return getRootIterator().clone();
    }

    @Override
    public IntBitsDiffIterator batchIterator() {
        return getRootIterator().clone();
    }
}
