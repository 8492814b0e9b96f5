/*
 * Mutable set of long bit positions backed by one RoaringBitmap and limited to indices that fit in
 * 32 unsigned bits. Single-bit calls check that limit with an assertion and pass the low 32 bits
 * to Roaring, and the stream widens values back as unsigned. The set operations combine with
 * another bitset's bitmap in place when it exposes one, and otherwise expect the other set to be
 * empty. copyOf and clone make independent copies, while unsafeImmutable shares the bitmap.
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
 * Mutable Bitset.
 * <p>
 * NOT thread-safe.
 */
public final class MutableBitset implements Bitset, RoaringBitset, Cloneable {
    private final RoaringBitmap bitmap;

    public MutableBitset() {
        this(new RoaringBitmap());
    }

    private MutableBitset(final RoaringBitmap bitmap) {
        super();
        this.bitmap = bitmap;
    }

    public static MutableBitset copyOf(final Bitset source) {
        // Any non-Roaring source is expected to be empty, as ImmutableBitset's empty singleton is,
        // so a fresh empty set matches it.
        if (source instanceof RoaringBitset) {
            final RoaringBitset roaringSrc = (RoaringBitset) source;
            return new MutableBitset(Utils.nn(roaringSrc.getBitmap().clone()));
        }
        assert source.isEmpty() : source;
        return new MutableBitset();
    }

    private static boolean fitsUnsignedInt(final long index) {
        // True when the upper 32 bits are zero: 0xFFFFFFFF passes, while 1L << 32 does not.
        return index >>> 32 == 0;
    }

    private static int assertFitsInt(final long index) {
        assert fitsUnsignedInt(index) : index + " = " + Long.toUnsignedString(index, 16);
        // The cast keeps the low 32 bits, so 0xFFFFFFFF becomes -1, which Roaring treats as the
        // unsigned value 4294967295.
        return (int) index;
    }

    @Override
    public RoaringBitmap getBitmap() {
        return bitmap;
    }

    @Override
    public boolean isEmpty() {
        return bitmap.isEmpty();
    }

    @Override
    public long cardinality() {
        return bitmap.getLongCardinality();
    }

    @Override
    public boolean get(final long index) {
        return bitmap.contains(assertFitsInt(index));
    }

    @Override
    public void forEach(final LongConsumer consumer) {
        bitmap.forEach((int bit) -> consumer.accept(bit));
    }

    @Override
    public PeekableBitsIterator bitsIterator() {
        return RoaringBitsIterator.wrap(Utils.nn(bitmap.getIntIterator()));
    }

    @Override
    public PeekableIntBitsIterator intBitsIterator() {
        return RoaringIntBitsIterator.wrap(Utils.nn(bitmap.getIntIterator()));
    }

    @Override
    public LongStream stream() {
        // Taken once per stream() call and consumed as the stream advances.
        final PeekableIntIterator iterator = bitmap.getIntIterator();
        final Spliterator.OfLong spliterator = new Spliterator.OfLong() {
            @Override
            public long estimateSize() {
                // Reports the whole count, recomputed from the bitmap on each call.
                return cardinality();
            }

            @Override
            public int characteristics() {
                // Unlike the immutable variant, this omits IMMUTABLE because the bitmap can
                // change.
                return Spliterator.ORDERED | Spliterator.DISTINCT | Spliterator.SORTED | Spliterator.SIZED;
            }

            @Override
            public @Nullable Comparator<? super Long> getComparator() {
                return null;
            }

            @Override
            public @Nullable OfLong trySplit() {
                // No splitting is offered, so the stream is sequential.
                return null;
            }

            @Override
            public boolean tryAdvance(final LongConsumer action) {
                if (iterator.hasNext()) {
                    action.accept(Integer.toUnsignedLong(iterator.next()));
                    return true;
                }
                return false;
            }
        };
        return StreamSupport.longStream(spliterator, false);
    }

    public void set(final long index) {
        bitmap.add(assertFitsInt(index));
    }

    public void clear(final long index) {
        bitmap.remove(assertFitsInt(index));
    }

    public void clearAll() {
        bitmap.clear();
    }

    public void clearRange(final long startIndex, final long endIndex) {
        // Removes the half-open range [startIndex, endIndex) as Roaring defines it; these longs
        // are passed on without the 32-bit check.
        bitmap.remove(startIndex, endIndex);
    }

    /**
     * Removes in place every bit present in source and returns this for chaining; union and
     * intersect below follow the same pattern using or and and.
     */
    public MutableBitset andNot(final Bitset source) {
        if (source instanceof RoaringBitset) {
            final RoaringBitset roaringSrc = (RoaringBitset) source;
            bitmap.andNot(roaringSrc.getBitmap());
        } else {
            assert source.isEmpty() : source;
        }
        return this;
    }

    public MutableBitset union(final Bitset source) {
        if (source instanceof RoaringBitset) {
            final RoaringBitset roaringSrc = (RoaringBitset) source;
            bitmap.or(roaringSrc.getBitmap());
        } else {
            assert source.isEmpty() : source;
        }
        return this;
    }

    public MutableBitset intersect(final Bitset source) {
        if (source instanceof RoaringBitset) {
            final RoaringBitset roaringSrc = (RoaringBitset) source;
            bitmap.and(roaringSrc.getBitmap());
        } else {
            assert source.isEmpty() : source;
        }
        return this;
    }

    public ImmutableBitset unsafeImmutable() {
        // An empty set maps to the shared singleton because wrapUnsafe rejects empty bitmaps;
        // otherwise the result shares this bitmap, so this instance must not be changed
        // afterwards.
        if (isEmpty()) {
            return ImmutableBitset.empty();
        }
        return ImmutableBitset.wrapUnsafe(bitmap);
    }

    @Override
    public MutableBitset clone() {
        return new MutableBitset(Utils.nn(bitmap.clone()));
    }

    @Override
    public String toString() {
        return getDebugString();
    }
}
