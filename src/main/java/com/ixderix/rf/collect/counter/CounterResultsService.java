/*
 * Computes one numeric counter per requested statistic value for a gadget query, using a single
 * tally run through TalliesCollectionService. Each distinct statistic value first gets a
 * TallyReader from a shared builder. The run then fills a unique tally array, and each reader
 * pulls its number from that array. When the unfiltered search is known to be empty, or the run
 * yields no hits or no tally, each counter gets a null value while the hit counts are still
 * reported.
 */
package com.ixderix.rf.collect.counter;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.tally.TalliesCollectionService;
import com.ixderix.rf.collect.tally.TalliesOperationBuilder;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.UniqueTallyMapper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class CounterResultsService {

    private final SearchHelper searchHelper;

    private final TalliesCollectionService talliesService;

    @Autowired
    public CounterResultsService(
            final SearchHelper searchHelper,
            final TalliesCollectionService talliesService
    ) {
        this.searchHelper = searchHelper;
        this.talliesService = talliesService;
    }

    public CounterResults getCounterResults(
            final GadgetQuery gadgetQuery,
            final List<? extends StatisticValue> statVals,
            final @Nullable ApplicationUser user
    ) throws SearchException {
        // Runs makeCounterResults inside Perf.getStr under the label getCounterResults and returns
        // what it produces.
        return Perf.getStr("getCounterResults", () -> makeCounterResults(gadgetQuery, statVals, user));
    }

    private CounterResults makeCounterResults(
            final GadgetQuery gadgetQuery,
            final List<@NonNull ? extends StatisticValue> statVals,
            final @Nullable ApplicationUser user
    ) throws SearchException {
        // A null count means the unfiltered total is unknown, so only a known zero short-circuits
        // below; a null count is still passed through into the results.
        final @Nullable Long unfilteredHitCount = this.searchHelper.getUnfilteredHitCount(gadgetQuery, user);

        if (null != unfilteredHitCount && 0 == unfilteredHitCount.longValue()) {
            // With no issues at all the tally run is skipped and every counter comes back with a
            // null value and hitCount 0.
            return getEmptyResults(gadgetQuery, statVals, 0, unfilteredHitCount);
        }

        // One builder is shared by every reader and by the single run call below, so all
        // statistics are collected together.
        final TalliesOperationBuilder<UniqueTallyMapper> builder = talliesService.builder(UniqueTallyMapper.factory());

        // one tally reader per distinct statistic value
        final ImmutableMap<StatisticValue, TallyReader> index =
                statVals.stream()
                        .distinct()
                        .collect(Utils.toImmutableMap(statVal -> statVal.getTally()
                                .getValueReader(builder)));

        // The index above is built before this call, so every reader was obtained from the builder
        // that run executes; the mapper then holds the unique tally and the filtered hit count.
        final UniqueTallyMapper mapper = talliesService.run(gadgetQuery, builder, user);
        final double[] tally = mapper.getUniqueTally();
        final long hitCount = mapper.getHitCount();

        // Counters follow the caller's order, including repeats: a value listed twice gets two
        // Counter entries that read the same index entry.
        if (0 < hitCount && null != tally) {
            final List<CounterResults.Counter> counters =
                    statVals.stream()
                    .map(sv -> {
                        assert null != sv;
                        // The index was built from this same list, so each element finds its
                        // reader here.
                        return new CounterResults.Counter(sv, index.get(sv)
                                .getValue(tally));
                    }).collect(Collectors.toList());
            final CounterResults results = new CounterResults(counters, gadgetQuery, hitCount, unfilteredHitCount);
            return results;
        } else {
            // Unlike the early return above, this path reports the real hitCount even though the
            // counters have no values.
            return getEmptyResults(gadgetQuery, statVals, hitCount, unfilteredHitCount);
        }
    }

    /**
     * Builds one Counter per statistic value with a null value, keeping the caller's order and
     * duplicates, for cases where nothing was tallied.
     */
    private static CounterResults getEmptyResults(
            final GadgetQuery gadgetQuery,
            final List<? extends StatisticValue> statVals,
            final long hitCount,
            final @Nullable Long unfilteredHitCount
    ) {
        final List<CounterResults.Counter> counters =
                statVals.stream()
                .map(sv -> new CounterResults.Counter(sv, null))
                .collect(Collectors.toList());
        return new CounterResults(counters, gadgetQuery, hitCount, unfilteredHitCount);
    }

    /**
     * Result of one counter computation: the inherited query and hit counts plus the per-statistic
     * counters.
     */
    public static final class CounterResults
    extends IssuesGadgetResults {

        /**
         * Pairs a statistic value with its tallied number; the number is null when there were no
         * hits or no tally. The private constructor means only this service creates them.
         */
        public static final class Counter
        extends ReflectionToString {
            private final StatisticValue statVal;

            private final @Nullable Number value;

            private Counter(final StatisticValue statVal, final @Nullable Number value) {
                this.statVal = statVal;
                this.value = value;
            }

            public StatisticValue getStatVal() {
                return statVal;
            }

            public @Nullable Number getValue() {
                return value;
            }
        }

        private final ImmutableList<CounterResults.Counter> counters;

        private CounterResults(
                final List<CounterResults.Counter> counters,
                final GadgetQuery gadgetQuery,
                final long hitCount,
                final @Nullable Long unfilteredHitCount
        ) {
            super(gadgetQuery, hitCount, unfilteredHitCount);
            this.counters = Immutable.immutableListCopy(counters);
        }

        /**
         * Counters come back in the order of the statistic values originally passed in.
         */
        public List<CounterResults.Counter> getCounters() {
            return this.counters;
        }
    }
}
