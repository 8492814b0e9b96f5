/*
 * Turns worklog entries into document hits for a wrapped document collector. Entries rejected by
 * the issue entries filter are dropped, and within one issue each tally array is forwarded only
 * the first time an accepted entry brings it. The current issue is tracked by its global doc id,
 * so entries of one issue must arrive one after another for this to hold. clearReader resets that
 * state.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Forwards entries accepted by the filter as document hits,
 * passing each tally at most once per issue.
 */
final class OffsetDocFilteredEntryCollectorAdapter
        extends OffsetCollectorWrapper<OffsetDocCollector>
        implements OffsetEntryCollector {
    private final IssueEntriesFilter entriesFilter;

    public OffsetDocFilteredEntryCollectorAdapter(IssueEntriesFilter entriesFilter, OffsetDocCollector unfiltered) {
        super(unfiltered);
        this.entriesFilter = entriesFilter;
    }

    private long docBase = Long.MIN_VALUE;

    @Override
    public void initTerms(Consumer<@NonNull String> luceneFieldConsumer) {
        /* no action needed */
    }

    @Override
    public void attach(WorklogEntryIterator entryIterator) {
        /* no action needed */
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
        currentIssueDocId = -1;
        encounteredTallies = Collections.emptySet();
    }

    private long currentIssueDocId = -1;
    /**
     * Java arrays do not override equals or hashCode, so this set compares arrays by identity: two
     * distinct arrays with equal contents are both forwarded.
     */
    private Set<double @NonNull []> encounteredTallies = Collections.emptySet();

    @Override
    public void collectEntry(Iterable<double @NonNull []> entryTallies, int readerDocId, long worklogId)
            throws IOException {
        // Example: docBase 1000 and readerDocId 5 give global id 1005; computing in long keeps the
        // sum from overflowing int.
        long issueGlobalDocId = docBase + readerDocId;
        if (entriesFilter.rejectsWorklogEntry(issueGlobalDocId, worklogId)) {
            return;
        } else {
            final Set<double @NonNull []> lastIssueTallies;
            if (issueGlobalDocId == currentIssueDocId) {
                lastIssueTallies = encounteredTallies;
            } else {
                currentIssueDocId = issueGlobalDocId;
                lastIssueTallies = encounteredTallies = new HashSet<>();
            }
            // The first accepted entry of an issue passes its iterable through unchanged, while
            // later entries pass a list of only unseen arrays, which is forwarded even when empty.
            // If the first entry brought no tallies, the set stays empty and the next entry is
            // treated as the first again.
            if (lastIssueTallies.isEmpty()) {
                //remember the tallies of the first accepted entry of this issue
                for (double[] t : entryTallies) {
                    lastIssueTallies.add(t);
                }
                //here forward the original collection
                wrapped.collect(readerDocId, entryTallies);
            } else {
                final List<double @NonNull []> brandNewTalliesPerIssue = new ArrayList<>();
                for (double[] t : entryTallies) {
                    if (lastIssueTallies.add(t)) {
                        //only forward the tallies we haven't encountered yet
                        brandNewTalliesPerIssue.add(t);
                    }
                }
                wrapped.collect(readerDocId, brandNewTalliesPerIssue);

            }
        }
    }
}
