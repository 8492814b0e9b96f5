/*
 * Stateless iterator with no elements, shared through one singleton. hasNext is always false, next
 * and peekNext throw NoSuchElementException, and skipping forward returns the same instance.
 */
package com.ixderix.rf.util.bitset;

import java.util.NoSuchElementException;

final class EmptyBitsIterator implements PeekableBitsIterator {
    public static final EmptyBitsIterator SINGLETON = new EmptyBitsIterator();

    private EmptyBitsIterator() {
        super();
    }

    @Override
    public long next() {
        throw new NoSuchElementException();
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public long peekNext() {
        throw new NoSuchElementException();
    }

    @Override
    public EmptyBitsIterator advanceIfNeeded(long minval) {
        return this;
    }
}
