/*
 * Lets a hit count collector act as a document collector: each document adds one to every tally it
 * brings, and the reader doc id is ignored.
 */
package com.ixderix.rf.collect.tally.impl;

final class OffsetHitCountDocCollectorAdapter
        extends OffsetCollectorWrapper<OffsetHitCountCollector>
        implements OffsetDocCollector {

    OffsetHitCountDocCollectorAdapter(OffsetHitCountCollector subCollector) {
        super(subCollector);
    }

    @Override
    public void collect(int readerDocId, Iterable<double[]> tallies) {
        wrapped.collect(tallies);
    }
}
