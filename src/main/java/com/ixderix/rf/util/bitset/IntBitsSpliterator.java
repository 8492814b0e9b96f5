/*
 * Adapts either a RoaringBitmap or an existing int bit iterator to a sequential, ordered
 * Spliterator.OfInt. The iterator comes from a supplier on the first tryAdvance and is reused
 * afterwards. The size estimate is computed once and then cached.
 */
package com.ixderix.rf.util.bitset;

import java.util.Comparator;
import java.util.Spliterator;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.Nullable;
import org.roaringbitmap.RoaringBitmap;

final class IntBitsSpliterator implements Spliterator.OfInt {
    private final Supplier<IntBitsIterator> iteratorSupplier;
    private final LongSupplier cardinalitySupplier;
    /**
     * Cached estimate; Long.MAX_VALUE means the size is unknown, following the Spliterator
     * convention.
     */
    private @Nullable Long cardinality;
    private @Nullable IntBitsIterator cachedIterator;

    private IntBitsSpliterator(final Supplier<IntBitsIterator> iteratorSupplier,
            final LongSupplier cardinalitySupplier) {
        super();
        this.iteratorSupplier = iteratorSupplier;
        this.cardinalitySupplier = cardinalitySupplier;
    }

    IntBitsSpliterator(final RoaringBitmap bitmap) {
        // A new bitmap iterator is made at first use, and the exact count comes from the bitmap.
        this(() -> new RoaringIntBitsIterator(bitmap.getIntIterator()), bitmap::getLongCardinality);
    }

    IntBitsSpliterator(final IntBitsIterator iterator) {
        // A bare iterator has no count, so the size is unknown (Long.MAX_VALUE) while values
        // remain and 0 once it is empty.
        this(() -> iterator, () -> iterator.hasNext() ? Long.MAX_VALUE : 0);
    }

    @Override
    public long estimateSize() {
        if (null != cardinality) {
            return cardinality;
        }
        final long size = cardinalitySupplier.getAsLong();
        // Any count other than unknown is checked to fit in a signed int before it is cached; for
        // example, a count of 3 is stored as 3.
        return (cardinality = Long.MAX_VALUE == size ? size : (long) MutableIntBitset.assertFitsSignedInt(size));
    }

    @Override
    public int characteristics() {
        // SIZED is claimed only when the estimate is exact, that is, when it is not
        // Long.MAX_VALUE.
        final int sized = Long.MAX_VALUE == estimateSize() ? 0 : Spliterator.SIZED;
        return Spliterator.ORDERED | Spliterator.DISTINCT | Spliterator.SORTED | sized;
    }

    @Override
    public @Nullable Comparator<? super Integer> getComparator() {
        return null;
    }

    @Override
    public @Nullable OfInt trySplit() {
        return null;
    }

    @Override
    public boolean tryAdvance(final IntConsumer action) {
        final IntBitsIterator iterator;
        if (null != cachedIterator) {
            iterator = cachedIterator;
        } else {
            iterator = cachedIterator = iteratorSupplier.get();
        }
        if (iterator.hasNext()) {
            action.accept(MutableIntBitset.assertFitsSignedInt(iterator.next()));
            return true;
        }
        // implies false == iterator.hasNext();
        return false;
    }
}
