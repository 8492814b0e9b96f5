/*
 * Collector fed once per worklog entry with the entry's tallies, reader doc id and worklog id. It
 * first registers the Lucene fields it needs and can attach to an entry iterator. Static helpers
 * combine collectors and apply an issue entries filter.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public interface OffsetEntryCollector extends OffsetCollector {

    static @Nullable OffsetEntryCollector all(Collection<@NonNull ? extends OffsetEntryCollector> subCollectors) {
        // No collectors gives null, one is returned itself, and more are combined by
        // MultiOffsetEntryCollector.
        if (subCollectors.isEmpty()) {
            return null;
        }
        if (subCollectors.size() == 1) {
            return subCollectors.iterator().next();
        }
        return MultiOffsetEntryCollector.of(subCollectors);
    }

    /**
     * Wraps the collector so that only entries passing the filter reach it.
     * <br>Empty when there is no filter or it passes nothing; the collector itself when it passes everything.
     */
    static Optional<OffsetEntryCollector> filtered(
            OffsetEntryCollector unfiltered,
            @Nullable IssueEntriesFilter issueEntriesFilter
    ) {
        // The two constants are compared by identity, so only those exact instances take the
        // shortcuts. Any other filter, even one that behaves the same way, is wrapped by
        // FilteredOffsetEntryCollector.
        if (null == issueEntriesFilter
                || issueEntriesFilter == IssueEntriesFilter.NO_ISSUES_NO_ENTRIES) {
            return Optional.empty();
        } else if (issueEntriesFilter == IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES) {
            return Optional.of(unfiltered);
        } else {
            return Optional.of(FilteredOffsetEntryCollector.of(unfiltered, issueEntriesFilter));
        }

    }

    void initTerms(Consumer<@NonNull String> luceneFieldConsumer);

    void attach(WorklogEntryIterator entryIterator);

    void collectEntry(Iterable<double @NonNull []> entryTallies, int readerDocId, long worklogId) throws IOException;
}
