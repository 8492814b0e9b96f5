/*
 * Stateless int iterator with no elements, shared through one singleton. hasNext is always false,
 * noMoreValues always true, and next and peekNext throw NoSuchElementException.
 */
package com.ixderix.rf.util.bitset;

import java.util.NoSuchElementException;

final class EmptyIntBitsIterator implements PeekableIntBitsIterator {
    public static final EmptyIntBitsIterator SINGLETON = new EmptyIntBitsIterator();

    private EmptyIntBitsIterator() {
        super();
    }

    @Override
    public int next() {
        throw new NoSuchElementException();
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public boolean noMoreValues() {
        return true;
    }

    @Override
    public int peekNext() {
        throw new NoSuchElementException();
    }

    @Override
    public EmptyIntBitsIterator advanceIfNeeded(int minval) {
        return this;
    }

    @Override
    public EmptyIntBitsIterator clone() {
        return this;
    }

    @Override
    public String toString() {
        return "EmptyIntBitsIterator";
    }
}
