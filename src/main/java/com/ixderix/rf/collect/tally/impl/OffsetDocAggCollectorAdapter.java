/*
 * Lets a plain document collector serve as an aggregate collector by discarding the parent's
 * global document id.
 */
package com.ixderix.rf.collect.tally.impl;

import java.io.IOException;

final class OffsetDocAggCollectorAdapter
        extends OffsetCollectorWrapper<OffsetDocCollector>
        implements OffsetDocAggCollector {

    OffsetDocAggCollectorAdapter(OffsetDocCollector docCollector) {
        super(docCollector);
    }

    @Override
    public void collect(long parentGlobalDocId, int subtaskReaderDocId, Iterable<double[]> tallies)
            throws IOException {
        // Only the subtask's reader doc id reaches the document collector.
        wrapped.collect(subtaskReaderDocId, tallies);
    }
}
