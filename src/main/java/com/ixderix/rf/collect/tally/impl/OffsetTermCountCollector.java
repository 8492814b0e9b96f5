/*
 * Counts, in the wrapped hit counter, every term received when the filter is null, or only terms
 * equal to the filter otherwise. Empty and irrelevant docs are not counted.
 */
package com.ixderix.rf.collect.tally.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class OffsetTermCountCollector extends OffsetCollectorWrapper<OffsetHitCountCollector> implements OffsetTermCollector {
    private final @Nullable String filterTerm;

    public OffsetTermCountCollector(@Nullable String filterTerm, OffsetHitCountCollector hitCountCollector) {
        super(hitCountCollector);
        this.filterTerm = filterTerm;
    }

    @Override
    public void collect(@NonNull String term, Iterable<double[]> tallies, int readerDocId) {
        // The comparison is exact and case-sensitive via String.equals, and each matching collect
        // call adds one count, so a doc fed the same term twice is counted twice.
        if (null == this.filterTerm || term.equals(this.filterTerm)) {
            wrapped.collect(tallies);
        }
    }

    @Override
    public void collectEmptyValue(final Iterable<double[]> tallies, final int readerDocId) {
    }

    @Override
    public void collectIrrelevant(final Iterable<double[]> tallies, final int readerDocId) {
    }
}
