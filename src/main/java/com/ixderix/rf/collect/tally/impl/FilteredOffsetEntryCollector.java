/*
 * Restricts which worklog entries reach a wrapped entry collector, using bitsets of issue doc ids
 * and worklog ids. The factory picks the bitset combination from the filter's subtype.
 * setNextReader stores the segment's docBase so that reader-local doc ids can be turned into
 * global ids for bitset lookups. collectEntry then passes every entry of an issue in the
 * all-entries set. For an issue in the filtered set, it passes only entries whose worklog id is
 * set. setNextReader must run before collectEntry for each segment.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class FilteredOffsetEntryCollector
        extends OffsetCollectorWrapper<OffsetEntryCollector>
        implements OffsetEntryCollector {

    /**
     * Accepts only the three filter kinds below; any other IssueEntriesFilter, including null,
     * ends in an AssertionError.
     */
    protected static FilteredOffsetEntryCollector of(
            OffsetEntryCollector unfiltered,
            IssueEntriesFilter issueEntriesFilter) {

        if (issueEntriesFilter instanceof IssueEntriesFilter.FilteredIssuesAllEntriesFilter) {
            return new FilteredOffsetEntryCollector(
                    unfiltered,
                    (IssueEntriesFilter.FilteredIssuesAllEntriesFilter) issueEntriesFilter);
        } else if (issueEntriesFilter instanceof IssueEntriesFilter.FilteredIssuesAndEntriesFilter) {
            var filter = (IssueEntriesFilter.FilteredIssuesAndEntriesFilter) issueEntriesFilter;
            return new FilteredOffsetEntryCollector(
                    unfiltered,
                    filter);
        } else if (issueEntriesFilter instanceof IssueEntriesFilter.MixedIssuesAndEntriesFilter) {
            var filter = (IssueEntriesFilter.MixedIssuesAndEntriesFilter) issueEntriesFilter;
            return new FilteredOffsetEntryCollector(
                    unfiltered,
                    filter);
        } else {
            throw new AssertionError(issueEntriesFilter);
        }
    }

    /**
     * A null bitset turns that rule off. The first two fields hold global issue doc ids; the third
     * holds worklog ids.
     */
    private final @Nullable ImmutableBitset allEntriesIssueDocIds;
    private final @Nullable ImmutableBitset filteredEntriesIssueDocIds;
    private final @Nullable ImmutableBitset filteredEntriesWorklogIds;

    /**
     * Long.MIN_VALUE marks "no segment". Between clearReader and the next setNextReader, docBase +
     * readerDocId is a large negative id.
     */
    private long docBase = Long.MIN_VALUE;

    private FilteredOffsetEntryCollector(
            OffsetEntryCollector unfiltered,
            IssueEntriesFilter.FilteredIssuesAllEntriesFilter filter) {
        // Issues in the set keep all their entries, and there is no per-entry filtering.
        this(
                unfiltered,
                filter.getIssueDocIds(),
                null,
                null);
    }

    private FilteredOffsetEntryCollector(
            OffsetEntryCollector unfiltered,
            IssueEntriesFilter.FilteredIssuesAndEntriesFilter filter) {
        // Only per-entry filtering: listed issues keep only their listed worklogs.
        this(
                unfiltered,
                null,
                filter.getIssueDocIds(),
                filter.getWorklogIds());
    }

    private FilteredOffsetEntryCollector(
            OffsetEntryCollector unfiltered,
            IssueEntriesFilter.MixedIssuesAndEntriesFilter filter) {
        // Both rules are active. In collectEntry the all-entries set is checked first, so an issue
        // found in both sets keeps all its entries.
        this(
                unfiltered,
                filter.getFilteredIssuesAllEntries().getIssueDocIds(),
                filter.getFilteredIssuesAndEntries().getIssueDocIds(),
                filter.getFilteredIssuesAndEntries().getWorklogIds());
    }

    FilteredOffsetEntryCollector(
            OffsetEntryCollector unfiltered,
            @Nullable ImmutableBitset allEntriesIssueDocIds,
            @Nullable ImmutableBitset filteredEntriesIssueDocIds,
            @Nullable ImmutableBitset filteredEntriesWorklogIds) {

        super(unfiltered);

        // At least one issue set is required. A worklog set is only allowed together with the
        // filtered issue set, since collectEntry reads it only after that set has matched.
        assert allEntriesIssueDocIds != null
                || filteredEntriesIssueDocIds != null;
        assert filteredEntriesIssueDocIds != null
                || filteredEntriesWorklogIds == null;

        this.allEntriesIssueDocIds = allEntriesIssueDocIds;
        this.filteredEntriesIssueDocIds = filteredEntriesIssueDocIds;
        this.filteredEntriesWorklogIds = filteredEntriesWorklogIds;
    }

    @Override
    public void initTerms(Consumer<@NonNull String> luceneFieldConsumer) {
        wrapped.initTerms(luceneFieldConsumer);
    }

    @Override
    public void attach(WorklogEntryIterator entryIterator) {
        wrapped.attach(
                entryIterator);
    }

    @Override
    public void setNextReader(@SuppressWarnings("null") @NonNull LeafReaderContext ctx) {
        super.setNextReader(ctx);
        // The stored base turns reader doc ids into the global ids used by both issue bitsets.
        this.docBase = ctx.docBase;
    }

    @Override
    public void clearReader() {
        super.clearReader();
        this.docBase = Long.MIN_VALUE;
    }

    @Override
    public void collectEntry(Iterable<double @NonNull []> tallies, int readerDocId, long worklogId)
            throws IOException {
        /*
         * In case the issue passes all entries filter, all its worklog entries are accepted.
         * Otherwise, if the issue passes at least one entry filter, it passes only entries
         * specified in the query.
         */

        var allEntryIssues = allEntriesIssueDocIds;
        var filteredEntryIssues = filteredEntriesIssueDocIds;
        var filteredEntries = filteredEntriesWorklogIds;

        // Example: with docBase 1000 and readerDocId 5, global id 1005 is looked up. If it is set
        // here, the entry passes without checking its worklog id.
        if (null != allEntryIssues
                && allEntryIssues.get(docBase + readerDocId)) {
            wrapped.collectEntry(tallies,
                    readerDocId,
                    worklogId);
        } else if (null != filteredEntryIssues
                && filteredEntryIssues.get(docBase + readerDocId)) {
            assert null != filteredEntries;
            // Example: issue 1005 is in the filtered set but worklog 42 is clear, so the entry is
            // dropped. An issue in neither set has all its entries dropped.
            if (filteredEntries.get(worklogId)) {
                wrapped.collectEntry(tallies,
                        readerDocId,
                        worklogId);
            }
        }
    }
}
