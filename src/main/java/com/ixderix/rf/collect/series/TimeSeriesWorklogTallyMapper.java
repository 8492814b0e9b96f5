/*
 * Tallies worklog entries into per-interval buckets of a time series, plus an optional before
 * bucket and an optional total. The base worklog mapper drives it. initTerms registers the worklog
 * date field, and attach gets a supplier of that field's terms for the current entry.
 * setReaderDocId marks the start of a new issue, and getEntryTallies maps each entry's first term
 * to an interval index and returns the set of tally arrays for that entry. Arrays and sets are
 * created lazily and cached, so getters report empty for buckets no entry reached.
 */
package com.ixderix.rf.collect.series;

import com.ixderix.rf.collect.tally.AbstractWorklogTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.util.Immutable;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class TimeSeriesWorklogTallyMapper extends AbstractWorklogTallyMapper implements TimeSeriesTallyMapper {

    private final String worklogEntryLuceneField;
    private final IntervalMapper mapper;

    /**
     * Copied from the mapper; an index equal to it means the term falls after the last interval.
     */
    private final int indexCount;
    private final boolean collectBefore;
    private final boolean collectTotal;

    /**
     * Filled by attach; getEntryTallies calls get on it, so attach must run before any entry is
     * processed.
     */
    private Supplier<@NonNull String @Nullable []> termsSupplier = null;
    private @Nullable Set<double[]> beforeSet;
    /**
     * Per-interval cached sets, null until indexedSet first builds them.
     */
    private final Set<double[]>[] indexedSets;
    private double @Nullable [] total;
    private double @Nullable [] before;
    private final double[][] indexed;

    /**
     * Reset on each new document, so an issue with several mapped worklog entries is counted once.
     */
    private boolean countedIssue;
    /**
     * Issues with at least one entry mapped to an interval or, when collectBefore, to the before
     * bucket.
     */
    private int mappedHitCount;

    public TimeSeriesWorklogTallyMapper(TallySource tallySource, IntervalMapper mapper,
            String worklogEntryLuceneField, boolean collectBefore, boolean collectTotal) {
        super(tallySource);
        this.worklogEntryLuceneField = worklogEntryLuceneField;
        this.mapper = mapper;
        indexCount = mapper.intervalsCount;
        this.collectBefore = collectBefore;
        this.collectTotal = collectTotal;
        // A raw Set array is allocated because Java forbids generic array creation.
        indexedSets = new Set[mapper.intervalsCount];
        indexed = new double[mapper.intervalsCount][];
    }

    @Override
    protected void initTerms(Consumer<@NonNull String> luceneFieldConsumer) {
        luceneFieldConsumer.accept(worklogEntryLuceneField);
    }

    @Override
    protected void attach(WorklogEntryIterator entryIterator) {
        termsSupplier = entryIterator.getTermsSupplier(worklogEntryLuceneField);
    }

    @Override
    protected void setReaderDocId(int readerDocId) {
        countedIssue = false;
    }

    @Override
    protected void clearReaderDocId() {
    }

    @Override
    protected Set<double[]> getEntryTallies(long worklogId) {
        // Only the first term is used; a null or empty array, or a null first term, yields
        // NO_TALLIES.
        @NonNull String @Nullable [] terms = termsSupplier.get();
        if (null == terms || terms.length == 0) {
            return NO_TALLIES;
        }
        String term = terms[0];
        if (null == term) {
            return NO_TALLIES;
        }
        // With 12 intervals, an absent result or index 12 is dropped, 0 to 11 go to their own
        // bucket, and negative indexes go to the before bucket.
        OptionalInt interval = this.mapper.getTermInterval(term);
        if (!interval.isPresent()) {
            return NO_TALLIES;
        }
        int index = interval.getAsInt();
        if (index == indexCount) {
            return NO_TALLIES;
        }
        // A negative index lies before the first interval; it is counted and tallied only when
        // collectBefore is set.
        if (index < 0) {
            if (collectBefore) {
                if (!countedIssue) {
                    countedIssue = true;
                    mappedHitCount++;
                }
                return beforeSet();
            } else {
                return NO_TALLIES;
            }
        } else if (index == indexedSets.length) {
            return NO_TALLIES;
        }
        // The issue is counted the first time one of its entries maps to a bucket.
        if (!countedIssue) {
            countedIssue = true;
            mappedHitCount++;
        }
        return indexedSet(index);
    }

    @Override
    protected Set<double[]> getNoEntryTallies() {
        return NO_TALLIES;
    }


    /**
     * With collectTotal, the same total array sits in every interval set and in the before set, so
     * it is returned alongside whichever bucket an entry hits.
     */
    private Set<double[]> indexedSet(int index) {
        Set<double[]> set = indexedSets[index];
        if (null != set) {
            return set;
        }
        if (collectTotal) {
            return (indexedSets[index] = Immutable.immutableSet(total(), indexed(index)));
        } else {
            return (indexedSets[index] = Immutable.immutableSet(indexed(index)));
        }
    }

    private Set<double[]> beforeSet() {
        if (null != beforeSet) {
            return beforeSet;
        }

        if (collectTotal) {
            return (beforeSet = Immutable.immutableSet(total(), before()));
        } else {
            return (beforeSet = Immutable.immutableSet(before()));
        }
    }

    /**
     * Allocated by newTally on first use, which only the collectTotal paths reach.
     */
    private double[] total() {
        if (null != total) {
            return total;
        }
        assert collectTotal;
        return (total = newTally());
    }

    private double[] before() {
        if (null != before) {
            return before;
        }
        assert collectBefore;
        return (before = newTally());
    }

    private double[] indexed(int index) {
        double[] tally = indexed[index];
        if (null != tally) {
            return tally;
        }
        return (indexed[index] = newTally());
    }


    /**
     * Empty when no entry mapped to this interval; an index outside 0 to intervalsCount minus 1
     * makes the array access throw.
     */
    @Override
    public Optional<double[]> getValue(int index) {
        return Optional.ofNullable(indexed[index]);
    }

    @Override
    public Optional<double[]> getTotalValue() {
        // Without collectTotal this throws IllegalStateException; otherwise empty means nothing
        // was tallied.
        if (collectTotal) {
            return Optional.ofNullable(total);
        } else {
            throw new IllegalStateException("Total value not collected.");
        }
    }

    @Override
    public Optional<double[]> getOriginValue() {
        // Without collectBefore this throws IllegalStateException; otherwise empty means no entry
        // fell before the first interval.
        if (collectBefore) {
            return Optional.ofNullable(before);
        } else {
            throw new IllegalStateException("Before value not collected.");
        }
    }

    @Override
    public int getMappedHitCount() {
        return mappedHitCount;
    }
}
