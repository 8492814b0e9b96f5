/*
 * Passes a document's tallies to the wrapped collector only when its global doc id, the reader's
 * docBase plus the reader doc id, is set in the bitset.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Filters to only provide docIds requested by the {@link ImmutableBitset}
 */
final class OffsetFilteredDocCollector extends OffsetCollectorWrapper<OffsetDocCollector>
        implements OffsetDocCollector {

    private final ImmutableBitset filteredDocIds;
    /**
     * Holds the current reader's docBase; Long.MIN_VALUE means no reader is set.
     */
    private long docBase = Long.MIN_VALUE;

    OffsetFilteredDocCollector(ImmutableBitset filteredDocIds, OffsetDocCollector unfiltered) {
        super(unfiltered);
        this.filteredDocIds = filteredDocIds;
    }

    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) {
        super.setNextReader(ctx);
        docBase = ctx.docBase;
    }

    @Override
    public void clearReader() {
        super.clearReader();
        docBase = Long.MIN_VALUE;
    }

    @Override
    public void collect(int readerDocId, Iterable<double[]> tallies) throws IOException {
        // Example: docBase 200 and readerDocId 7 test bit 207, and the long sum cannot overflow
        // int.
        final long globalDocId = docBase + readerDocId;
        if (filteredDocIds.get(globalDocId)) {
            wrapped.collect(readerDocId, tallies);
        }
    }
}
