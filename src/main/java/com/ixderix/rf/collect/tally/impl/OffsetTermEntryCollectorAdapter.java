/*
 * Feeds a term collector per worklog entry. It registers the attribute's issue-index Lucene field
 * and, on attach, obtains a terms supplier for that field from the entry iterator. On each entry
 * it passes every term the supplier yields to the wrapped collector. attach must run before
 * collectEntry, because the supplier is null until then.
 */
package com.ixderix.rf.collect.tally.impl;

import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrValueMapper;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class OffsetTermEntryCollectorAdapter extends OffsetCollectorWrapper<OffsetTermCollector> implements OffsetEntryCollector {
    private final WorklogAttrValueMapper attrMapper;
    private Supplier <@Nullable String @Nullable []> termsSupplier = null;

    OffsetTermEntryCollectorAdapter(OffsetTermCollector subCollector, final WorklogAttrValueMapper attrMapper) {
        super(subCollector);
        this.attrMapper = attrMapper;
    }

    @Override
    public void initTerms(Consumer<@NonNull String> luceneFieldConsumer) {
        // The field named here is the same one that attach later requests a terms supplier for.
        luceneFieldConsumer.accept(this.attrMapper.getIssueIndexLuceneField());
    }

    @Override
    public void attach(final @NonNull WorklogEntryIterator entryIterator) {
        this.termsSupplier = entryIterator.getTermsSupplier(this.attrMapper.getIssueIndexLuceneField());
    }

    @Override
    public void collectEntry(Iterable<double[]> tallies, int readerDocId, final long worklogId) throws IOException {
        @Nullable String[] terms = this.termsSupplier.get();
        // A null array means no terms for this entry; nothing is collected, and neither
        // collectEmptyValue nor collectIrrelevant is called.
        if (null == terms) {
            return;
        }

        // Each term is passed with the same doc id, so an entry with three terms produces three
        // collect calls.
        for (@SuppressWarnings("null") @NonNull String term : terms) {
            assert null != term;
            // A failure on one term is passed on to the caller, so the tallies are not left
            // silently incomplete.
            wrapped.collect(term, tallies, readerDocId);
        }
    }
}
