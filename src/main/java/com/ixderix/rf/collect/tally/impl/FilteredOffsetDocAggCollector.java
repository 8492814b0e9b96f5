/*
 * Wraps a doc-aggregate collector so it only receives calls for parent documents whose global id
 * is set in filterBitset.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.io.IOException;

final class FilteredOffsetDocAggCollector
        extends OffsetCollectorWrapper<OffsetDocAggCollector>
        implements OffsetDocAggCollector {

    protected final ImmutableBitset filterBitset;

    protected FilteredOffsetDocAggCollector(
            ImmutableBitset filterBitset,
            OffsetDocAggCollector unfiltered) {
        super(unfiltered);
        this.filterBitset = filterBitset;
    }

    @Override
    public void collect(long parentGlobalDocId, int subtaskReaderDocId, Iterable<double[]> tallies)
            throws IOException {
        // The filter is keyed by the parent's global doc id, not by the subtask's reader doc id.
        // For example, if parent 1500 is clear, the call is dropped whatever the subtask doc is.
        if (filterBitset.get(parentGlobalDocId)) {
            wrapped.collect(parentGlobalDocId, subtaskReaderDocId, tallies);
        }
    }
}
