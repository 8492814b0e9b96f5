/*
 * Collector fed once per matched document with that document's tallies. Helpers combine several
 * such collectors and filter them either by a document bitset or by an issue entries filter.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

public interface OffsetDocCollector extends OffsetCollector {

    void collect(int readerDocId, Iterable<double[]> tallies) throws IOException;

    static Optional<OffsetDocCollector> all(Collection<@NonNull ? extends OffsetDocCollector> subCollectors) {
        // Empty input gives an empty Optional, one collector is returned as is, and two or more
        // are combined by MultiOffsetDocCollector.
        if (subCollectors.isEmpty()) {
            return Optional.empty();
        }
        if (subCollectors.size() == 1) {
            return Optional.of(subCollectors.iterator().next());
        }
        return Optional.of(MultiOffsetDocCollector.of(subCollectors));
    }

    /**
     * Passes only documents whose global docId is set in the bitset
     */
    static OffsetDocCollector filtered(ImmutableBitset bitset, OffsetDocCollector unfiltered) {
        return new OffsetFilteredDocCollector(bitset, unfiltered);
    }

    /**
     * Lets only entries not rejected by the filter through
     */
    static OffsetEntryCollector filtered(IssueEntriesFilter filter, OffsetDocCollector unfiltered) {
        // This overload returns an entry collector, so unlike the bitset overload it changes the
        // kind of collector.
        return new OffsetDocFilteredEntryCollectorAdapter(filter, unfiltered);
    }

}
