/*
 * Declares the three per-doc callbacks a term-driven collector receives: a found term, an empty
 * value, or a doc irrelevant for the field. It also offers helpers that combine several collectors
 * into one and that adapt one to doc-based or worklog-entry-based feeding.
 */
package com.ixderix.rf.collect.tally.impl;

import com.atlassian.jira.issue.fields.Field;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrValueMapper;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Collector fed with the terms found for a document.
 */
interface OffsetTermCollector extends OffsetCollector {

    void collect(@NonNull String term, Iterable<double[]> tallies, int readerDocId) throws IOException;

    void collectEmptyValue(final Iterable<double[]> tallies, final int readerDocId) throws IOException;

    void collectIrrelevant(final Iterable<double[]> tallies, final int readerDocId) throws IOException;

    /**
     * Avoids a wrapper where none is needed: an empty list gives an empty Optional, a single
     * collector is returned as is, and two or more are combined in a MultiOffsetTermCollector.
     */
    static Optional<@NonNull OffsetTermCollector> all(@NonNull List<@NonNull OffsetTermCollector> subCollectors) {
        if (subCollectors.isEmpty()) {
            return Optional.empty();
        }

        if (subCollectors.size() == 1) {
            return Optional.of(subCollectors.get(0));
        }

        return Optional.of(new MultiOffsetTermCollector(subCollectors));
    }

    /**
     * The adapter reads terms from luceneField and tests relevance against relevantField, with
     * both readers built by readersFactory.
     */
    default OffsetDocCollector toDocCollector(String luceneField, @Nullable Field relevantField, TermReadersFactory readersFactory) {
        return new OffsetTermDocCollectorAdapter(this, luceneField, relevantField, readersFactory);
    }

    /**
     * The mapper supplies the issue-index Lucene field from which worklog entry terms are taken.
     */
    default OffsetEntryCollector toEntryCollector(final @NonNull WorklogAttrValueMapper mapper) {
        return new OffsetTermEntryCollectorAdapter(this, mapper);
    }
}
