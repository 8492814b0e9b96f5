package com.ixderix.rf.collect.series;

import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.util.Immutable;

import java.util.Set;

/**
 * A term counts only in its own interval, or in the before bucket, plus the total when totals are
 * included.
 */
public class TimeSeriesIntervalIssueTallyMapper extends TimeSeriesIssueTallyMapper implements TimeSeriesTallyMapper {

    /**
     * Issue tally mapper for interval tallies only.
     *
     * @param tallySource        requesting tally source
     * @param mapper             time interval mapper for relevant terms in queried
     *                           index
     * @param termsReader        matching terms reader
     * @param collectOrigins     whether trackers for each origin should be
     *                           prepared
     * @param collectTotals      whether tracked values should be counted in total
     */
    public TimeSeriesIntervalIssueTallyMapper(final TallySource tallySource, final IntervalMapper mapper,
            final RelevantTermsReader termsReader, final boolean collectOrigins, final boolean collectTotals) {
        super(tallySource, mapper, termsReader, collectOrigins, collectTotals);
    }

    @Override
    protected Set<double[]> makeIndexedSet(final int index, final boolean includeTotals) {
        if (includeTotals) {
            return Immutable.immutableSet(total(), indexed(index));
        }
        return Immutable.immutableSet(indexed(index));
    }

    @Override
    protected Set<double[]> makeBeforeSet(boolean includeTotals) {
        if (includeTotals) {
            return Immutable.immutableSet(total(), before());
        }
        return Immutable.immutableSet(before());
    }

}
