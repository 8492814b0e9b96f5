/*
 * Picks, from the concrete kind of date mapper, a factory that later builds a time-series tally
 * mapper for each factory context. The static of method checks the date mapper's runtime type and
 * stores it, with the intervals and flags, in one of three private subclasses. Each subclass's
 * create call asks its date mapper for an interval mapper bound to the context's Lucene helper,
 * plus readers or a field name. It then passes these, with the context's tally source, to the
 * matching tally mapper. Worklog mappers reject cumulative collection, and any other mapper kind
 * fails at once in of.
 */
package com.ixderix.rf.collect.series;

import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactory;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactoryContext;
import com.ixderix.rf.stats.date.ComputedDateMapper;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.IssueTermsDateMapper;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.date.WorklogTermsDateMapper;
import com.ixderix.rf.util.ReflectionToString;

import org.eclipse.jdt.annotation.NonNull;

public abstract class TimeSeriesTallyMapperFactory extends ReflectionToString
        implements TallyMapperFactory<TimeSeriesTallyMapper> {

    /**
     * Factory for issue-term date mappers, and the only variant that uses cumulativeCollection,
     * choosing between a cumulative and a per-interval issue tally mapper.
     */
    private static final class TimeSeriesIssueTallyMapperFactory extends TimeSeriesTallyMapperFactory {

        private final IssueTermsDateMapper issueTermsDateMapper;
        private final TimeIntervals intervals;
        private final boolean includeBefore;
        private final boolean cumulativeCollection;

        public TimeSeriesIssueTallyMapperFactory(IssueTermsDateMapper issueTermsDateMapper, TimeIntervals intervals,
                boolean includeBefore, boolean cumulativeCollection) {
            this.issueTermsDateMapper = issueTermsDateMapper;
            this.intervals = intervals;
            this.includeBefore = includeBefore;
            this.cumulativeCollection = cumulativeCollection;
        }

        @Override
        public TimeSeriesIssueTallyMapper create(TallyMapperFactoryContext ctx) {
            // The terms reader and the interval mapper are obtained on every create call, so each
            // context's Lucene helper gets its own pair.
            RelevantTermsReader termsReader = issueTermsDateMapper.getTermsReader(ctx.luceneHelper);
            IntervalMapper termsMapper = issueTermsDateMapper.getIntervalMapper(intervals, ctx.luceneHelper);
            // The trailing true argument is fixed for both mapper kinds and cannot be set through
            // of.
            if (cumulativeCollection) {
                return new TimeSeriesCumulativeIssueTallyMapper(ctx.tallySource, termsMapper, termsReader,
                        includeBefore, true);
            } else {
                return new TimeSeriesIntervalIssueTallyMapper(ctx.tallySource, termsMapper, termsReader,
                        includeBefore, true);
            }
        }
    }

    /**
     * Factory for worklog date mappers; cumulative collection never reaches it, because of throws
     * before building it when that flag is set.
     */
    private static final class TimeSeriesWorklogTallyMapperFactory extends TimeSeriesTallyMapperFactory {

        private final WorklogTermsDateMapper worklogTermsDateMapper;
        private final TimeIntervals intervals;
        private final boolean includeBefore;

        public TimeSeriesWorklogTallyMapperFactory(WorklogTermsDateMapper worklogTermsDateMapper,
                TimeIntervals intervals, boolean includeBefore) {
            this.worklogTermsDateMapper = worklogTermsDateMapper;
            this.intervals = intervals;
            this.includeBefore = includeBefore;
        }

        @Override
        public TimeSeriesWorklogTallyMapper create(TallyMapperFactoryContext ctx) {
            // The worklog tally mapper reads each entry's date from the terms of this field name
            // rather than from a terms reader.
            String luceneField = worklogTermsDateMapper.getWorklogEntryLuceneField();
            IntervalMapper termsMapper = worklogTermsDateMapper.getIntervalMapper(intervals, ctx.luceneHelper);
            // The trailing true becomes collectTotal, so every interval set the worklog mapper
            // returns also holds the shared total tally.
            return new TimeSeriesWorklogTallyMapper(ctx.tallySource, termsMapper, luceneField, includeBefore, true);
        }
    }

    /**
     * Factory for computed date mappers, which supply two readers; the cumulativeCollection flag
     * is not passed to this kind at all.
     */
    private static final class TimeSeriesComputedTallyMapperFactory extends TimeSeriesTallyMapperFactory {

        private final ComputedDateMapper computedDateMapper;
        private final TimeIntervals intervals;
        private final boolean includeBefore;

        public TimeSeriesComputedTallyMapperFactory(ComputedDateMapper computedDateMapper, TimeIntervals intervals,
                boolean includeBefore) {
            this.computedDateMapper = computedDateMapper;
            this.intervals = intervals;
            this.includeBefore = includeBefore;
        }

        @Override
        public @NonNull TimeSeriesTallyMapper create(TallyMapperFactoryContext ctx) {
            return new TimeSeriesComputedTallyMapper(ctx.tallySource,
                    computedDateMapper.getIntervalMapper(intervals, ctx.luceneHelper),
                    computedDateMapper.getFirstReader(ctx.luceneHelper),
                    computedDateMapper.getSecondReader(ctx.luceneHelper),
                    includeBefore);
        }
    }

    /**
     * Checks issue, then worklog, then computed mappers. includeBefore is passed to all three.
     * cumulativeCollection selects the mapper kind for issue mappers, is an error for worklog
     * mappers and is dropped for computed mappers.
     */
    public static TimeSeriesTallyMapperFactory of(DateMapper dateMapper, TimeIntervals intervals, boolean includeBefore,
            boolean cumulativeCollection) {
        if (dateMapper instanceof IssueTermsDateMapper) {
            IssueTermsDateMapper issueTermsDateMapper = (IssueTermsDateMapper) dateMapper;
            return new TimeSeriesIssueTallyMapperFactory(issueTermsDateMapper, intervals, includeBefore,
                    cumulativeCollection);
        } else if (dateMapper instanceof WorklogTermsDateMapper) {
            // Requesting a cumulative worklog series throws AssertionError carrying the mapper.
            if (cumulativeCollection) {
                throw new AssertionError(dateMapper);
            }
            WorklogTermsDateMapper worklogTermsDateMapper = (WorklogTermsDateMapper) dateMapper;
            return new TimeSeriesWorklogTallyMapperFactory(worklogTermsDateMapper, intervals, includeBefore);
        } else if (dateMapper instanceof ComputedDateMapper) {
            return new TimeSeriesComputedTallyMapperFactory((ComputedDateMapper) dateMapper, intervals, includeBefore);
        } else {
            // Any other DateMapper kind throws AssertionError, and so does null, since instanceof
            // is false for null.
            throw new AssertionError(dateMapper);
        }
    }
}
