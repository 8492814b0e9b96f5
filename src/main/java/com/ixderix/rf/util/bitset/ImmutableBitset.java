/*
 * Provides read-only bitsets in two shapes: a shared empty singleton, and a wrapper that answers
 * every query by reading a non-empty RoaringBitmap. The factory methods choose the shape, and
 * wrapUnsafe refuses empty bitmaps, so emptiness follows from the shape alone. Iterators and
 * streams walk the bitmap's int iterator, and the stream widens each value as unsigned.
 */
package com.ixderix.rf.util.bitset;

import com.ixderix.rf.util.Utils;

import java.util.Comparator;
import java.util.Spliterator;
import java.util.function.LongConsumer;
import java.util.stream.LongStream;
import java.util.stream.StreamSupport;

import org.eclipse.jdt.annotation.Nullable;
import org.roaringbitmap.PeekableIntIterator;
import org.roaringbitmap.RoaringBitmap;

/**
 * Immutable Bitset.
 * <p>
 * NOT thread-safe.
 */
public abstract class ImmutableBitset implements Bitset {
    /**
     * Private, so only the nested variants below can extend the class.
     */
    private ImmutableBitset() {
        super();
    }

    /**
     * Holds no bits, so every query answers with a constant and both iterators are shared empty
     * singletons.
     */
    private static final class ImmutableEmptyBitset extends ImmutableBitset {
        public static final ImmutableBitset SINGLETON = new ImmutableEmptyBitset();

        private ImmutableEmptyBitset() {
            super();
        }

        @Override
        public long cardinality() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean isNotEmpty() {
            return false;
        }

        @Override
        public boolean get(final long index) {
            return false;
        }

        /**
         * There is nothing to visit, so the consumer is never called.
         */
        @Override
        public void forEach(final LongConsumer consumer) {

        }

        @Override
        public PeekableIntBitsIterator intBitsIterator() {
            return EmptyIntBitsIterator.SINGLETON;
        }

        @Override
        public PeekableBitsIterator bitsIterator() {
            return EmptyBitsIterator.SINGLETON;
        }

        @Override
        public LongStream stream() {
            return LongStream.empty();
        }
    }

    /**
     * Non-empty set backed by a RoaringBitmap that it does not copy; isEmpty is a constant false
     * because construction rejects empty bitmaps.
     */
    private static final class ImmutableRoaringBitset extends ImmutableBitset implements RoaringBitset {
        private final RoaringBitmap bitmap;

        /**
         * Cached count, where -1 means it has not been computed yet.
         */
        private long cardinality = -1;

        public ImmutableRoaringBitset(final RoaringBitmap bitmap) {
            super();
            assert false == bitmap.isEmpty();
            this.bitmap = bitmap;
        }

        @Override
        public RoaringBitmap getBitmap() {
            return bitmap;
        }

        @Override
        public long cardinality() {
            // The bitmap is never empty, so a computed count is at least 1 and any positive value
            // means the cache is filled; for a bitmap {2, 7} the first call stores 2 and later
            // calls return it directly.
            if (cardinality > 0) {
                return cardinality;
            }
            return cardinality = bitmap.getLongCardinality();
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean get(final long index) {
            // Indices above Integer.MAX_VALUE answer false without consulting the bitmap.
            if (index > Integer.MAX_VALUE) {
                return false;
            }
            return bitmap.contains((int) index);
        }

        @Override
        public void forEach(final LongConsumer consumer) {
            bitmap.forEach((int bit) -> consumer.accept(bit));
        }

        @Override
        public PeekableIntBitsIterator intBitsIterator() {
            return RoaringIntBitsIterator.wrap(Utils.nn(bitmap.getIntIterator()));
        }

        @Override
        public PeekableBitsIterator bitsIterator() {
            return RoaringBitsIterator.wrap(Utils.nn(bitmap.getIntIterator()));
        }

        @Override
        public LongStream stream() {
            // The iterator is taken when stream() is called and is consumed as the stream
            // advances.
            final PeekableIntIterator iterator = bitmap.getIntIterator();
            final Spliterator.OfLong spliterator = new Spliterator.OfLong() {
                @Override
                public long estimateSize() {
                    return cardinality();
                }

                @Override
                public int characteristics() {
                    // Declares sorted and distinct values; the null comparator returned below
                    // means natural ascending order.
                    return Spliterator.ORDERED | Spliterator.DISTINCT | Spliterator.SORTED | Spliterator.SIZED
                            | Spliterator.IMMUTABLE;
                }

                @Override
                public @Nullable Comparator<? super Long> getComparator() {
                    return null;
                }

                // No splitting is offered, so the stream runs sequentially in one pass.
                @Override
                public @Nullable OfLong trySplit() {
                    return null;
                }

                @Override
                public boolean tryAdvance(final LongConsumer action) {
                    if (iterator.hasNext()) {
                        // Widened as unsigned, so Roaring values stored as negative ints come out
                        // positive; for example -1 becomes 4294967295.
                        action.accept(Integer.toUnsignedLong(iterator.next()));
                        return true;
                    }
                    return false;
                }
            };
            return StreamSupport.longStream(spliterator, false);
        }

        @Override
        public String toString() {
            return getDebugString();
        }
    }

    /**
     * Returns the one shared empty instance.
     */
    public static ImmutableBitset empty() {
        return ImmutableEmptyBitset.SINGLETON;
    }

    /**
     * Wraps the given bitmap without copying it, so the caller must not change the bitmap
     * afterwards; an empty bitmap throws AssertionError even when assertions are disabled.
     */
    public static ImmutableBitset wrapUnsafe(final RoaringBitmap bitmap) {
        if (bitmap.isEmpty()) {
            throw new AssertionError();
        }
        return new ImmutableRoaringBitset(bitmap);
    }
}
