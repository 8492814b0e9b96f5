/*
 * Adapts a term collector to per-doc feeding. For each doc it tests the relevance predicate, reads
 * the doc's term from the configured Lucene field, and dispatches to the wrapped collector's
 * collect, collectEmptyValue or collectIrrelevant.
 */
package com.ixderix.rf.collect.tally.impl;

import com.atlassian.jira.issue.fields.Field;
import com.ixderix.rf.collect.lucene.LuceneDocPredicate;
import com.ixderix.rf.collect.lucene.TermReader;
import com.ixderix.rf.collect.lucene.TermReadersFactory;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class OffsetTermDocCollectorAdapter extends OffsetCollectorWrapper<OffsetTermCollector> implements OffsetDocCollector {
    private final TermReader termReader;
    private final LuceneDocPredicate relevantDocs;

    OffsetTermDocCollectorAdapter(OffsetTermCollector subCollector, String luceneField, @Nullable Field relevantField, TermReadersFactory readersFactory) {
        super(subCollector);
        this.relevantDocs = readersFactory.fieldRelevantDocs(relevantField);
        this.termReader = readersFactory.luceneTerm(luceneField);
    }

    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) {
        // The readers are moved to the segment before the wrapped collector and cleared after it,
        // so the wrapped collector's lifecycle is nested inside theirs.
        this.relevantDocs.setNextReader(ctx);
        this.termReader.setNextReader(ctx);
        super.setNextReader(ctx);
    }

    @Override
    public void clearReader() {
        super.clearReader();
        this.termReader.clearReader();
        this.relevantDocs.clearReader();
    }

    @Override
    public void collect(int readerDocId, Iterable<double[]> tallies) throws IOException {
        // Relevance is tested first, so an irrelevant doc never has its term read.
        if (this.relevantDocs.relevantForDoc(readerDocId)) {
            @Nullable String term = this.termReader.getTerm(readerDocId);
            // getTerm yields at most one term here, so each relevant doc produces exactly one call
            // on the wrapped collector: collect or collectEmptyValue.
            if (null != term) {
                wrapped.collect(term, tallies, readerDocId);
            }
            else {
                wrapped.collectEmptyValue(tallies, readerDocId);
            }
        }
        else {
            wrapped.collectIrrelevant(tallies, readerDocId);
        }
    }
}
