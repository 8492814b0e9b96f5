/*
 * Passes a roaring int iterator through as a peekable int iterator, asserting that every value it
 * reads is non-negative, so indices stay within 0 to 2^31-1 while assertions are enabled. All
 * position state lives in the delegate.
 */
package com.ixderix.rf.util.bitset;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.roaringbitmap.PeekableIntIterator;

/**
 * A {@link PeekableIntBitsIterator} based on a roaring {@link PeekableIntIterator}.
 */
final class RoaringIntBitsIterator
    implements PeekableIntBitsIterator {
  private final PeekableIntIterator delegate;

  public RoaringIntBitsIterator(PeekableIntIterator delegate) {
    super();
    this.delegate = delegate;
  }

  /**
   * Wrap a {@link PeekableIntIterator}.
   */
  public static RoaringIntBitsIterator wrap(PeekableIntIterator delegate) {
    return new RoaringIntBitsIterator(delegate);
  }

  @Override
  public boolean hasNext() {
    return delegate.hasNext();
  }

  @Override
  public int next() {
    int result = delegate.next();
    // A set bit at 2^31 or above would read as negative here, e.g. index 0x80000000 arrives as
    // -2147483648.
    assert 0 <= result : result + Integer.toUnsignedString(result, 0x10);
    return result;
  }

  @Override
  public RoaringIntBitsIterator advanceIfNeeded(int minval) {
    delegate.advanceIfNeeded(minval);
    return this;
  }

  @Override
  public int peekNext() {
    int result = delegate.peekNext();
    assert 0 <= result : result + Integer.toUnsignedString(result, 0x10);
    return result;
  }

  @Override
  public RoaringIntBitsIterator clone() {
    // Clones the delegate so that the copy and this iterator advance independently.
    return new RoaringIntBitsIterator(delegate.clone());
  }

  @Override
  public String toString() {
    // peekNext does not advance, so printing leaves the position unchanged.
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        .append("next", hasNext() ? Integer.valueOf(peekNext()) : "NONE")
        .append("delegate", delegate)
        .toString();
  }
}
