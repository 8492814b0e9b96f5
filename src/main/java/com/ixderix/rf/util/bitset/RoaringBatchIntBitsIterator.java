/*
 * Adapts a RoaringBitmap batch iterator to BatchIntBitsIterator by forwarding both calls
 * unchanged.
 */
package com.ixderix.rf.util.bitset;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.roaringbitmap.RoaringBatchIterator;

final class RoaringBatchIntBitsIterator implements BatchIntBitsIterator {
    private final RoaringBatchIterator delegate;

    public RoaringBatchIntBitsIterator(final RoaringBatchIterator delegate) {
        super();
        this.delegate = delegate;
    }

    public static RoaringBatchIntBitsIterator wrap(final RoaringBatchIterator delegate) {
        return new RoaringBatchIntBitsIterator(delegate);
    }

    @Override
    public int nextBatch(final int[] buffer) {
        // Fills the buffer from the Roaring batch iterator and returns the count written, which
        // can be smaller than the buffer length near the end.
        return delegate.nextBatch(buffer);
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public String toString() {
        // Shows only whether more values remain, since the delegate exposes no position.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("next", hasNext())
                .toString();
    }
}
