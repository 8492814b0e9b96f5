/*
 * Derives a time series as the difference of two others. One interval-only mapper per terms reader
 * counts documents against the same interval mapper. Each value read afterwards is the first
 * series minus the second, element by element. During collection each document is passed to both
 * inner mappers and the union of their tally sets is returned. Reader changes are forwarded to
 * both inner mappers.
 */
package com.ixderix.rf.collect.series;

import com.google.common.collect.Sets;
import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.tally.AbstractIssueTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;

public class TimeSeriesComputedTallyMapper extends AbstractIssueTallyMapper implements TimeSeriesTallyMapper {

    /**
     * Both inner mappers share one interval mapper, so index i means the same interval in each,
     * and both have totals enabled so getTotalValue has data on both sides.
     */
    private final TimeSeriesIssueTallyMapper firstMapper;
    private final TimeSeriesIssueTallyMapper secondMapper;
    /**
     * Counts the documents for which at least one inner mapper returned a non-empty set.
     */
    private int mappedHitCount;

    /**
     * Issue tally mapper whose values are the tallies of the first field minus
     * the tallies of the second field.
     *
     * @param tallySource        requesting tally source
     * @param mapper             time interval mapper for relevant terms in queried
     *                           index
     * @param firstReader        matching terms reader for first field
     * @param secondReader       matching terms reader for second field
     * @param collectOrigins     whether trackers for each origin should be
     *                           prepared
     */
    public TimeSeriesComputedTallyMapper(final TallySource tallySource, final IntervalMapper mapper,
            final RelevantTermsReader firstReader, final RelevantTermsReader secondReader, final boolean collectOrigins) {
        super(tallySource);
        firstMapper = new TimeSeriesIntervalIssueTallyMapper(tallySource, mapper, firstReader, collectOrigins, true);
        secondMapper = new TimeSeriesIntervalIssueTallyMapper(tallySource, mapper, secondReader, collectOrigins, true);
    }

    @Override
    public Optional<double[]> getValue(final int index) {
        return subtract(firstMapper.getValue(index), secondMapper.getValue(index));
    }

    @Override
    public final Optional<double[]> getOriginValue() {
        return subtract(firstMapper.getOriginValue(), secondMapper.getOriginValue());
    }

    private Optional<double[]> subtract(final Optional<double[]> firstArray, final Optional<double[]> secondArray) {

        // A missing array means that series has no data. If both are missing the result is empty.
        // If only the first exists it is returned unchanged. If only the second exists it is
        // subtracted from a zero array of its length, so {2, 3} becomes {-2, -3}.
        final double[] first = firstArray.orElse(null);
        final double[] second = secondArray.orElse(null);

        if (first == null && second == null)
            return Optional.empty();
        if (second == null)
            return firstArray;
        if (first == null)
            return subtract(Optional.of(new double[secondArray.get().length]), secondArray);

        // Both arrays must have equal length; for example {5, 1} minus {2, 3} gives {3, -2}.
        assert (first.length == second.length);
        final double[] res = new double[first.length];
        for (int i = 0; i < first.length; ++i)
            res[i] = first[i] - second[i];
        return Optional.of(res);
    }

    @Override
    public Optional<double[]> getTotalValue() {
        return subtract(firstMapper.getTotalValue(), secondMapper.getTotalValue());
    }

    @Override
    public int getMappedHitCount() {
        return mappedHitCount;
    }
    
    @Override
    public Set<double[]> getCountedTallies(final int readerDocId) throws IOException {
        final Set<double[]> first = firstMapper.getCountedTallies(readerDocId);
        final Set<double[]> second = secondMapper.getCountedTallies(readerDocId);
        if (!first.isEmpty() || !second.isEmpty()) {
            ++mappedHitCount;
        }
        // When one side is empty the other set is returned as is; otherwise Guava's Sets.union
        // gives an unmodifiable view of both without copying, and the identity-compared arrays of
        // the two mappers stay distinct.
        if (first.isEmpty())
            return second;
        if (second.isEmpty())
            return first;
        return Sets.union(first, second);
    }
    
    @Override
    public final void setNextReader(@NonNull LeafReaderContext ctx) {
        // Both inner mappers follow the same leaf, so a readerDocId refers to the same document in
        // each.
        firstMapper.setNextReader(ctx);
        secondMapper.setNextReader(ctx);
    }

    @Override
    public final void clearReader() {
        firstMapper.clearReader();
        secondMapper.clearReader();
    }


}
