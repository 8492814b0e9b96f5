/*
 * Mutable set of non-negative int bit positions, with one concrete form that stores bits in a
 * RoaringBitmap. Instances come from create(), because the constructor is private. Index arguments
 * are checked only by assertions. Iteration offers a per-bit callback, a peekable iterator, a
 * batch iterator and an exactly sized spliterator, all reading the same bitmap.
 */
package com.ixderix.rf.util.bitset;

import com.ixderix.rf.util.Utils;

import java.util.function.IntConsumer;

import org.roaringbitmap.RoaringBitmap;

/**
 * Mutable IntBitset.
 * <p>
 * NOT thread-safe.
 */
public abstract class MutableIntBitset implements IntBitset, Cloneable {
    private MutableIntBitset() {
        super();
    }

    public static MutableIntBitset create() {
        return new RoaringMutableIntBitset();
    }

    private static boolean fitsSignedInt(final long index) {
        return index <= Integer.MAX_VALUE;
    }

    /**
     * Shared with IntBitsSpliterator; it checks that a long is at most Integer.MAX_VALUE before
     * narrowing, so with assertions on a count of 5 passes and 2^31 fails.
     */
    protected static int assertFitsSignedInt(final long index) {
        assert fitsSignedInt(index) : index + " = " + Long.toUnsignedString(index, 16);
        return (int) index;
    }

    public abstract void set(int index);

    public abstract void clear(int index);

    public abstract void clearAll();

    public abstract void clearRange(int startIndex, int endIndex);

    @Override
    public abstract MutableIntBitset clone();

    private static final class RoaringMutableIntBitset extends MutableIntBitset implements RoaringBitset {
        private final RoaringBitmap bitmap;

        public RoaringMutableIntBitset() {
            this(new RoaringBitmap());
        }

        public RoaringMutableIntBitset(final RoaringBitmap bitmap) {
            super();
            this.bitmap = bitmap;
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
        public int cardinality() {
            // Roaring counts as a long, so the count is checked to fit before it is returned as an
            // int.
            return assertFitsSignedInt(bitmap.getLongCardinality());
        }

        @Override
        public boolean get(final int index) {
            assert index >= 0 : index;
            return bitmap.contains(index);
        }

        @Override
        public void forEach(final IntConsumer consumer) {
            bitmap.forEach((int bit) -> consumer.accept(bit));
        }

        @Override
        public PeekableIntBitsIterator bitsIterator() {
            return RoaringIntBitsIterator.wrap(Utils.nn(bitmap.getIntIterator()));
        }

        @Override
        public BatchIntBitsIterator batchIterator() {
            return RoaringBatchIntBitsIterator.wrap(Utils.nn(bitmap.getBatchIterator()));
        }

        /**
         * Overrides the view default so the stream learns the exact size from the bitmap.
         */
        @Override
        public IntBitsSpliterator spliterator() {
            return new IntBitsSpliterator(bitmap);
        }

        @Override
        public void set(final int index) {
            assert index >= 0 : index;
            bitmap.add(index);
        }

        @Override
        public void clear(final int index) {
            assert index >= 0 : index;
            bitmap.remove(index);
        }

        @Override
        public void clearAll() {
            bitmap.clear();
        }

        @Override
        public void clearRange(final int startIndex, final int endIndex) {
            // Removes [startIndex, endIndex) with the end exclusive, so equal bounds remove
            // nothing.
            assert startIndex >= 0 && endIndex >= 0 && startIndex <= endIndex : startIndex + " -?> " + endIndex;
            bitmap.remove(startIndex, endIndex);
        }

        @Override
        public boolean containsAll(final IntBitset bitset) {
            // Only Roaring-backed arguments are supported; any other argument throws
            // AssertionError.
            if (bitset instanceof RoaringBitset) {
                final RoaringBitset roaringBitset = (RoaringBitset) bitset;
                return bitmap.contains(roaringBitset.getBitmap());
            }
            throw new AssertionError(bitset);
        }

        @Override
        public MutableIntBitset.RoaringMutableIntBitset clone() {
            // Clones the bitmap so the copy and the original change independently.
            return new MutableIntBitset.RoaringMutableIntBitset(Utils.nn(bitmap.clone()));
        }

        @Override
        public String toString() {
            return getDebugString();
        }
    }
}
