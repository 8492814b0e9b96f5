/*
 * Adapts a roaring int iterator to a long-indexed peekable iterator: each int the delegate yields
 * is read as unsigned and widened, and each long bound passed in is narrowed back to int. Indices
 * therefore span 0 to 2^32-1, and the wrapper keeps no state beyond its delegate.
 */
package com.ixderix.rf.util.bitset;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.roaringbitmap.PeekableIntIterator;

/**
 * A {@link PeekableBitsIterator} over a roaring {@link PeekableIntIterator}, widening each
 * (unsigned) int index to a long.
 */
final class RoaringBitsIterator implements PeekableBitsIterator {
  private final PeekableIntIterator delegate;

  public RoaringBitsIterator(PeekableIntIterator delegate) {
    super();
    this.delegate = delegate;
  }

  private static boolean fitsUnsignedInt(long index) {
    // True when no bit above the low 32 is set: 0xFFFFFFFFL passes, while 0x100000000L shifts down
    // to 1 and fails.
    return (index >>> Integer.SIZE) == 0L;
  }

  private static int assertFitsInt(long index) {
    assert fitsUnsignedInt(index) : index + " = " + Long.toUnsignedString(index, 0x10);
    return (int) index;
  }

  /**
   * Wrap a {@link PeekableIntIterator}.
   */
  public static RoaringBitsIterator wrap(PeekableIntIterator delegate) {
    return new RoaringBitsIterator(delegate);
  }

  @Override
  public boolean hasNext() {
    return delegate.hasNext();
  }

  @Override
  public long next() {
    // widen as unsigned
    return Integer.toUnsignedLong(delegate.next());
  }

  @Override
  public RoaringBitsIterator advanceIfNeeded(long minval) {
    // minval must be below 2^32; 0xFFFFFFFFL narrows to the int -1, the same bit pattern the
    // delegate reports for that index.
    delegate.advanceIfNeeded(assertFitsInt(minval));
    return this;
  }

  @Override
  public long peekNext() {
    // widen as unsigned
    return Integer.toUnsignedLong(delegate.peekNext());
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
        .append("next", hasNext() ? Long.valueOf(peekNext()) : "NONE")
        .toString();
  }
}
