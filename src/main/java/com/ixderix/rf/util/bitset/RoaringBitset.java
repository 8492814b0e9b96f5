package com.ixderix.rf.util.bitset;

import com.ixderix.rf.util.Utils;

import org.roaringbitmap.PeekableIntIterator;
import org.roaringbitmap.RoaringBitmap;

/**
 * API mix-in for types that wrap a {@link RoaringBitmap} to implement roaring bitset data
 * structures.
 */
interface RoaringBitset {
  /**
   * Get the wrapped {@link RoaringBitmap}.
   *
   * @return the wrappee
   */
  RoaringBitmap getBitmap();

  /**
   * Get the wrapped {@code RoaringBitmap} and format a simplified, single-line debug report on its
   * contents (cardinality, approximate size and at most the first ten values).
   *
   * @return the debug report string
   */
  default String getDebugString() {
    // Class name plus identity hash tells apart wrappers whose bitmaps hold equal contents.
    StringBuilder sb = new StringBuilder(getClass().getSimpleName())
        .append('@').append(Integer.toHexString(System.identityHashCode(this)));
    RoaringBitmap x = getBitmap();
    long card = x.getLongCardinality();
    long ss = x.getLongSizeInBytes();
    sb.append('[').append(card).append(']');
    sb.append("<~").append(Utils.siSuffixed(ss)).append("B>");
    sb.append('{');
    // An empty bitmap prints as {} and never creates an iterator.
    if (card > 0L) {
      PeekableIntIterator idit = x.getIntIterator();
      // must be non-empty
      assert idit.hasNext();
      sb.append(idit.next());
      // One value was printed above, so nx starts at 1 and at most ten values appear; "..." marks
      // any remainder.
      for (int nx = 1; idit.hasNext() && nx < 10; nx++) {
        sb.append(", ").append(idit.next());
      }
      if (idit.hasNext()) {
        sb.append("...");
      }
    }
    sb.append('}');
    return sb.toString();
  }
}
