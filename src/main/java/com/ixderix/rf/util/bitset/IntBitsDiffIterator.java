/*
 * Walks the bits of one view that are absent from another, in ascending order, by stepping the
 * positive iterator and skipping the negative one forward to each candidate. A single int field
 * caches the lookahead: a non-negative value is a found bit not yet returned, and two negative
 * sentinels mean "not looked up yet" and "exhausted". hasNext, peekNext, next, nextBatch and
 * advanceIfNeeded all read and update that field, so peeking fills it and consuming clears it.
 */
package com.ixderix.rf.util.bitset;

import com.ixderix.rf.util.ReflectionToString;

import java.util.NoSuchElementException;

public final class IntBitsDiffIterator extends ReflectionToString implements PeekableIntBitsIterator,
        BatchIntBitsIterator, Cloneable {
    /**
     * Both sentinels are negative, so they cannot collide with a bit index, which is never
     * negative.
     */
    private static final int NOT_INITIALIZED = -2;
    private static final int NO_MORE_BITS = -1;

    private final PeekableIntBitsIterator positive;
    private final PeekableIntBitsIterator negative;
    private int next;

    private IntBitsDiffIterator(final PeekableIntBitsIterator positive, final PeekableIntBitsIterator negative,
            final int next) {
        super();
        this.positive = positive;
        this.negative = negative;
        this.next = next;
    }

    public IntBitsDiffIterator(final IntBitsetView positive, final IntBitsetView negative) {
        this(positive.bitsIterator(), negative.bitsIterator(), NOT_INITIALIZED);
    }

    /**
     * Returns the next positive value that negative does not hold, or NO_MORE_BITS. This relies on
     * both iterators ascending and on advanceIfNeeded moving negative in place, since its return
     * value is ignored. Example with positive {1,3,5} and negative {3,4}: 1 is returned because
     * negative's next value is 3; then 3 is skipped as a match, and 5 is returned once negative
     * runs out.
     */
    private int findNext() {
        while (positive.hasNext()) {
            final int nextPos = positive.next();
            negative.advanceIfNeeded(nextPos);
            if (false == negative.hasNext()) {
                return nextPos;
            }
            final int nextNeg = negative.peekNext();
            if (nextNeg == nextPos) {
                continue;
            }
            assert nextNeg > nextPos : nextPos + " ? " + nextNeg;
            return nextPos;
        }
        return NO_MORE_BITS;
    }

    @Override
    public PeekableIntBitsIterator advanceIfNeeded(final int minval) {
        // A cached bit already at or past minval is kept; otherwise positive is skipped forward
        // and the cache is dropped, so the next lookup starts from minval.
        if (next >= 0 && next >= minval) {
            return this;
        }
        positive.advanceIfNeeded(minval);
        next = NOT_INITIALIZED;
        return this;
    }

    @Override
    public boolean hasNext() {
        if (next == NOT_INITIALIZED) { // NOTE: uninitialized
            next = findNext();
        }
        return next >= 0;
    }

    @Override
    public int next() {
        // A cached bit is returned and cleared; with nothing cached, the search runs directly and
        // its result is returned without being stored.
        int result = next;
        if (result == NO_MORE_BITS) {
            throw new NoSuchElementException();
        } else if (result >= 0) {
            next = NOT_INITIALIZED; // uninitialized;
            return result;
        } else {
            assert result == NOT_INITIALIZED : result; // NOTE: uninitialized
            result = findNext();
            if (result == NO_MORE_BITS) {
                // Records exhaustion so later calls throw at once instead of searching again.
                next = NO_MORE_BITS;
                throw new NoSuchElementException();
            } else {
                assert (next == NOT_INITIALIZED) : this;
                return result;
            }
        }
    }

    @Override
    public int peekNext() {
        if (hasNext()) {
            return next;
        }
        // implies hasNext() == false
        throw new NoSuchElementException();
    }

    @Override
    public int nextBatch(final int[] buffer) {
        // Emits any cached lookahead first, then fills the rest by searching. The count is below
        // buffer.length only when the bits run out, and it can be 0; in that case the iterator is
        // marked exhausted, so the following call throws.
        assert buffer.length > 0 : buffer.length;
        int pos = next;
        if (pos == NO_MORE_BITS) {
            throw new NoSuchElementException();
        }
        int count = 0;
        if (pos != NOT_INITIALIZED) { // NOTE: NOT uninitialized
            assert pos >= 0;
            buffer[count++] = pos;
        }
        while (count < buffer.length) {
            pos = findNext();
            if (pos == NO_MORE_BITS) {
                next = NO_MORE_BITS;
                return count;
            } else {
                buffer[count++] = pos;
            }
        }
        next = NOT_INITIALIZED; // unintialized
        return count;
    }

    @Override
    public IntBitsDiffIterator clone() {
        return new IntBitsDiffIterator(positive.clone(), negative.clone(), next);
    }
}
