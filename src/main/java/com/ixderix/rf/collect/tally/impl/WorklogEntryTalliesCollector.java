/*
 * Collects worklog entries for matching issue documents, moving the wrapped entry collector and
 * the entry iterator through each segment together and passing a document's tallies once per
 * worklog entry.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.util.Utils;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.slf4j.Logger;

public class WorklogEntryTalliesCollector extends OffsetCollectorWrapper<OffsetEntryCollector> implements OffsetCollector {

    private static final Logger log = Utils.getLogger(WorklogEntryTalliesCollector.class);

    private final WorklogEntryIterator entryIterator;

    public WorklogEntryTalliesCollector(OffsetEntryCollector worklogCollector, WorklogEntryIterator entryIterator) {
        super(worklogCollector);
        this.entryIterator = entryIterator;
        // Hands the wrapped collector the same iterator that collect advances.
        worklogCollector.attach(entryIterator);
    }

    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) {
        super.setNextReader(ctx);
        entryIterator.setNextReader(ctx);
    }

    @Override
    public void clearReader() {
        super.clearReader();
        entryIterator.clearReader();
    }

    @SuppressWarnings("null")
    void collect(int readerDocId, Set<double[]> tallies) throws IOException {
        // Only documents with at least one tally reach here, since TalliesCollector checks this
        // first.
        assert false == tallies.isEmpty();
        // Positions the iterator on this document; each loop turn passes one worklog ID to the
        // wrapped collector and then advances.
        entryIterator.setNextDocId(readerDocId);
        while (entryIterator.hasEntry()) {
            long worklogId = entryIterator.worklogId();
            log.debug("Collecting worklog entry {}", worklogId);
            wrapped.collectEntry(tallies, readerDocId, worklogId);
            entryIterator.advanceNext();
        }
        entryIterator.clearDocId();
    }

}
