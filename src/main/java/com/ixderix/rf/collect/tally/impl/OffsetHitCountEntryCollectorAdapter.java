/*
 * Lets a hit count collector act as an entry collector, so each collected entry adds one to the
 * counter of every tally passed with it.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;

import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;

final class OffsetHitCountEntryCollectorAdapter
        extends OffsetCollectorWrapper<OffsetHitCountCollector>
        implements OffsetEntryCollector {

    OffsetHitCountEntryCollectorAdapter(OffsetHitCountCollector subCollector) {
        super(subCollector);
    }

    /**
     * Counting needs no Lucene fields and nothing from the entry iterator, so both hooks do
     * nothing.
     */
    @Override
    public void initTerms(Consumer<@NonNull String> luceneFieldConsumer) {
        /* no action needed */
    }

    @Override
    public void attach(WorklogEntryIterator entryIterator) {
        /* no action needed */
    }

    @Override
    public void collectEntry(Iterable<double[]> tallies, int readerDocId, long worklogId) {
        wrapped.collect(tallies);
    }
}
