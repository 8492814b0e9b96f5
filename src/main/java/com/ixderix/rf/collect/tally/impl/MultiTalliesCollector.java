/*
 * Drives a list of TalliesCollector over the hit documents of each Lucene segment. It counts all
 * hits, and separately the hits that at least one collector tallied. For each non-empty segment it
 * calls initSegment on every collector, then collectDocTallies per document on every collector,
 * then finishSegment. Documents are pulled from the bitset in batches into a small buffer. After
 * the main pass, getAggSubtasksCollector ends this collection and gathers each collector's subtask
 * collector into a second segment collector. That collector runs the same per-segment sequence
 * over subtask documents and ends its children when it ends.
 */
package com.ixderix.rf.collect.tally.impl;

import com.atlassian.jira.issue.search.SearchException;
import com.ixderix.rf.collect.common.SegmentBatchCollector;
import com.ixderix.rf.collect.lucene.LuceneCollector;
import com.ixderix.rf.util.bitset.BatchIntBitsIterator;
import com.ixderix.rf.util.bitset.IntBitset;
import com.ixderix.rf.util.func.Func;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Manages the collection of multiple tally collectors.
 */
public final class MultiTalliesCollector extends SegmentBatchCollector {

    /**
     * Documents are copied out of the bitset at most 20 at a time; one buffer is allocated per
     * segment.
     */
    private final static int BUFFER_SIZE = 20;

    /**
     * Low-level Lucene collector for performing subtasks after this collector has completed.
     */
    private static final class MultiTalliesSubtasksCollector extends SegmentBatchCollector {

        /**
         * Only the non-null subtask collectors gathered by getAggSubtasksCollector are stored
         * here.
         */
        private final TalliesCollector.@NonNull TalliesSubtasksCollector[] subCollectors;

        protected MultiTalliesSubtasksCollector(TalliesCollector.@NonNull TalliesSubtasksCollector[] subCollectors) {
            this.subCollectors = subCollectors;
        }

        @SuppressWarnings("null")
        @Override
        protected void collectSegment(@NonNull LeafReaderContext ctx, IntBitset readerDocs) throws IOException {

            // Skips empty segments, so no collector sees initSegment or finishSegment for them.
            if (readerDocs.isEmpty()) {
                return; // Save the 'init' if no data to tally.
            }

            for (TalliesCollector.TalliesSubtasksCollector collector : subCollectors) {
                collector.initSegment(ctx);
            }

            BatchIntBitsIterator iterator = readerDocs.batchIterator();
            int[] buffer = new int[BUFFER_SIZE];

            assert iterator.hasNext() : readerDocs + " @ " + this;
            while (iterator.hasNext()) {
                // Only the first batchSize entries of the buffer are filled for this batch.
                int batchSize = iterator.nextBatch(buffer);

                for (int i = 0; i < batchSize; ++i) {
                    int readerDocId = buffer[i];
                    for (TalliesCollector.TalliesSubtasksCollector collector : subCollectors) {
                        collector.collectDocTallies(readerDocId);
                    }
                }
            }

            for (TalliesCollector.TalliesSubtasksCollector collector : subCollectors) {
                collector.finishSegment();
            }
        }

        @Override
        public void endCollection() throws SearchException {
            // This collector ends its own collection before its children end theirs.
            super.endCollection();
            for (TalliesCollector.TalliesSubtasksCollector collector : subCollectors) {
                collector.endCollection();
            }
        }
    }

    private final TalliesCollector[] collectors;
    /**
     * Documents seen across all segments processed so far.
     */
    private int totalHitCount;
    /**
     * Documents for which at least one collector returned true.
     */
    private int mappedHitCount;

    public MultiTalliesCollector(List<TalliesCollector> tallyCollectors) {
        collectors = tallyCollectors.toArray(new TalliesCollector[0]);
    }

    @SuppressWarnings("null")
    @Override
    protected void collectSegment(@NonNull LeafReaderContext ctx, IntBitset readerDocs) throws IOException {

        if (readerDocs.isEmpty()) {
            return; // Save the 'init' if no data to tally.
        }

        for (TalliesCollector collector : collectors) {
            collector.initSegment(ctx);
        }

        int docsCount = 0;
        int talliedCount = 0;
        BatchIntBitsIterator iterator = readerDocs.batchIterator();
        int[] buffer = new int[BUFFER_SIZE];
        // docBase is widened to long and handed to the collectors together with the reader-local
        // id.
        long docBase = ctx.docBase;

        assert iterator.hasNext() : readerDocs + " @ " + this;
        while (iterator.hasNext()) {
            int batchSize = iterator.nextBatch(buffer);
            docsCount += batchSize;

            for (int i = 0; i < batchSize; ++i) {
                int readerDocId = buffer[i];
                boolean docTallied = false;

                for (TalliesCollector collector : collectors) {
                    // There is no short-circuit: every collector sees every document, even after
                    // another collector has tallied it.
                    if (collector.collectDocTallies(docBase, readerDocId)) {
                        docTallied = true;
                    }
                }

                // Example: a segment with docs 1, 2 and 3, where A tallies doc 1 and B tallies
                // docs 1 and 2, gives docsCount 3 and talliedCount 2.
                if (docTallied) {
                    ++talliedCount;
                }
            }
        }

        for (TalliesCollector collector : collectors) {
            collector.finishSegment();
        }
        // The counters change only for segments that pass the empty check.
        this.totalHitCount += docsCount;
        this.mappedHitCount += talliedCount;
    }

    public @Nullable LuceneCollector getAggSubtasksCollector() throws SearchException {
        // Ends this collector's collection before the subtask collectors are requested.
        endCollection();
        // Func.get lets a method reference that throws SearchException be used in the stream.
        // Collectors with no subtask collector produce null and are dropped.
        TalliesCollector.TalliesSubtasksCollector[] subCollectors = Func.get(SearchException.class,
                wrap -> Arrays.stream(collectors)
                        .map(wrap.func(TalliesCollector::getAggSubtasksCollector))
                        .filter(Objects::nonNull)
                        .toArray(TalliesCollector.TalliesSubtasksCollector[]::new));
        if (subCollectors.length == 0) {
            // Null means no collector has subtask work, so no second pass is needed.
            return null;
        }
        return new MultiTalliesSubtasksCollector(subCollectors);
    }

    public int getTotalHitCount() {
        return totalHitCount;
    }

    public int getMappedHitCount() {
        return mappedHitCount;
    }
}
