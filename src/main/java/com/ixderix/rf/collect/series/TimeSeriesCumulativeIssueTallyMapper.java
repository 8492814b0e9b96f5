package com.ixderix.rf.collect.series;

import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.util.Immutable;

import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A term counts in its own interval and in every later one, so each interval holds a running
 * total.
 */
public class TimeSeriesCumulativeIssueTallyMapper extends TimeSeriesIssueTallyMapper implements TimeSeriesTallyMapper {

    private final int intervalsCount;

    /**
     * Issue tally mapper for cumulative tallies.
     *
     * @param tallySource        requesting tally source
     * @param mapper             time interval mapper for relevant terms in queried
     *                           index
     * @param termsReader        matching terms reader
     * @param collectOrigins     whether trackers for each origin should be
     *                           prepared
     * @param collectTotals      whether tracked values should be counted in total
     */
    public TimeSeriesCumulativeIssueTallyMapper(final TallySource tallySource, final IntervalMapper mapper,
            final RelevantTermsReader termsReader, final boolean collectOrigins, boolean collectTotals) {
        super(tallySource, mapper, termsReader, collectOrigins, collectTotals);
        intervalsCount = mapper.intervalsCount;
    }

    @Override
    protected Set<double[]> makeIndexedSet(final int index, final boolean includeTotals) {
        // Example: intervalsCount 4 and index 1 give intervals 1, 2 and 3. Index intervalsCount
        // (past the last boundary) gives none, leaving only the total when totals are included.
        final Stream<double[]> intervals = IntStream //
                .range(index, intervalsCount) //
                .mapToObj(this::indexed);
        final Stream<double[]> buckets = includeTotals ? Stream.concat(Stream.of(total()), intervals) : intervals;
        return Immutable.immutableSetCopy(buckets.toArray(double[][]::new));
    }

    @Override
    protected Set<double[]> makeBeforeSet(final boolean includeTotals) {
        final Stream<double[]> intervals = IntStream.range(0, intervalsCount) //
                .mapToObj(this::indexed);
        // A term before the first boundary counts in the before bucket and in every interval.
        final Stream<double[]> extended = Stream.concat(Stream.of(before()), intervals);
        final Stream<double[]> buckets = includeTotals ? Stream.concat(Stream.of(total()), extended) : extended;
        return Immutable.immutableSetCopy(buckets.toArray(double[][]::new));
    }

}
