/*
 * Picks and builds a two-axis tally mapper from the runtime kinds of the two stat axes: clause
 * axes, issue-terms axes and worklog-terms axes. The static of method is the entry point. It
 * returns one of the private nested factories, each holding its two axes until create is called
 * with a TallyMapperFactoryContext. Factories with a clause axis precompute per-clause data from
 * the context's bitset cache before building the mapper. That data is a bitset per axis item on
 * issue-level paths, or an issue entries filter per clause on entry-level paths. Pairs whose
 * clause or issue-terms axis is second are built with the axes swapped, and the result is wrapped
 * by a mirroring factory.
 */
package com.ixderix.rf.collect.twod;

import com.atlassian.jira.issue.search.SearchException;
import com.ixderix.rf.collect.common.BitsetCache;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactory;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactoryContext;
import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.axis.ClausesStatAxis;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.SmartFilterStatAxis;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.axis.WorklogTermsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * TallyMapperFactory for creating a two-axes 2D TallyMapper.
 *
 * @param <X>
 *     the first axis's key type
 * @param <Y>
 *     the second axis's key type
 */
public abstract class TwoAxesTallyMapperFactory<X, Y extends Object> extends ReflectionToString implements TallyMapperFactory<TwoAxesTallyMapper<X, Y>> {

    /**
     * Factory for two clause axes. It chooses an issue-level or an entry-level mapper from whether
     * any worklog clauses are present.
     */
    private static class TwoClauseAxesTallyMapperFactory<X, Y, XI extends AxisItem<X>, YI extends AxisItem<Y>> extends TwoAxesTallyMapperFactory<X, Y> {
        private final ClausesStatAxis<X, XI> xClausesAxis;
        private final ClausesStatAxis<Y, YI> yClausesAxis;

        public TwoClauseAxesTallyMapperFactory(ClausesStatAxis<X, XI> xClausesAxis, ClausesStatAxis<Y, YI> yClausesAxis) {
            this.xClausesAxis = xClausesAxis;
            this.yClausesAxis = yClausesAxis;
        }

        @Override
        public TwoAxesTallyMapper<X, Y> create(TallyMapperFactoryContext ctx) throws SearchException {
            // The issue mapper is used only when neither axis has worklog clauses. If even one
            // axis has them, both axes go through the entry path, so the y items get entry filters
            // too.
            if (!xClausesAxis.hasWorklogClauses() && !yClausesAxis.hasWorklogClauses()) {
                return createIssueMapper(ctx.tallySource, ctx.bitsetCache);
            } else {
                return createEntryMapper(ctx.tallySource, ctx.bitsetCache);
            }
        }

        private TwoAxesTallyMapper<X, Y> createIssueMapper(
                TallySource tallySource,
                BitsetCache bitsetCache
        ) throws SearchException {
            // A none item is optional per axis, and the mapper receives null for an axis that has
            // none.
            @Nullable XI xNoneItem = xClausesAxis.optNoneItem().orElse(null);
            @Nullable YI yNoneItem = yClausesAxis.optNoneItem().orElse(null);
            List<@NonNull XI> xClauseItems = xClausesAxis.getOrderedClauseItems();
            List<@NonNull YI> yClauseItems = yClausesAxis.getOrderedClauseItems();

            // One map serves both axes and is keyed by axis item. The containsKey check keeps the
            // first bitset stored for an item, so an item equal across the axes is looked up once.
            // Items whose split clause is empty, or for which the cache yields no bitset, get no
            // entry at all.
            Map<AxisItem<?>, ImmutableBitset> clauseBitsets = new HashMap<>();
            for (XI clauseItem : xClauseItems) {
                QuickFilterClause filterClause = xClausesAxis.getSplitClause(clauseItem);
                if (!clauseBitsets.containsKey(clauseItem) && !filterClause.isEmpty()) {
                    bitsetCache.optNonEmptyBitset(filterClause).ifPresent(
                            bitset -> clauseBitsets.put(clauseItem, bitset));
                }
            }
            for (YI clauseItem : yClauseItems) {
                QuickFilterClause filterClause = yClausesAxis.getSplitClause(clauseItem);
                if (!clauseBitsets.containsKey(clauseItem) && !filterClause.isEmpty()) {
                    bitsetCache.optNonEmptyBitset(filterClause).ifPresent(
                            bitset -> clauseBitsets.put(clauseItem, bitset));
                }
            }

            // Passing the axes' getSplitClause as functions lets the mapper find the clause of any
            // item, including items absent from the bitset map.
            Function<@NonNull XI, @NonNull QuickFilterClause> xClauseFiltersFunc = xClausesAxis::getSplitClause;
            Function<@NonNull YI, @NonNull QuickFilterClause> yClauseFiltersFunc = yClausesAxis::getSplitClause;
            return new TwoClauseAxesIssueTallyMapper<>(tallySource,
                    xClauseItems, xNoneItem, xClauseFiltersFunc,
                    yClauseItems, yNoneItem, yClauseFiltersFunc, clauseBitsets);
        }

        /**
         * Entry-level variant, used when worklog clauses are present. It gathers an
         * IssueEntriesFilter for every clause item of both axes instead of issue bitsets.
         */
        private TwoAxesTallyMapper<X, Y> createEntryMapper(
                TallySource tallySource,
                BitsetCache bitsetCache
        ) throws SearchException {
            @Nullable XI xNoneItem = xClausesAxis.optNoneItem().orElse(null);
            @Nullable YI yNoneItem = yClausesAxis.optNoneItem().orElse(null);
            List<@NonNull XI> xClauseItems = xClausesAxis.getOrderedClauseItems();
            List<@NonNull YI> yClauseItems = yClausesAxis.getOrderedClauseItems();

            // Keyed by clause, not by item, so items of either axis with equal clauses share one
            // entry; a repeated put stores the filter for the same clause again. Unlike the issue
            // path, empty clauses are not skipped here.
            Map<QuickFilterClause, IssueEntriesFilter> issueEntryFilters = new HashMap<>();
            for (XI clauseItem : xClauseItems) {
                // Each filter lookup runs inside Perf.run under a label naming this factory and
                // the clause item.
                Perf.run(() -> String.format("TwoClauseAxesTallyMapperFactory @ %s", clauseItem), () -> {
                    QuickFilterClause filterClause = xClausesAxis.getSplitClause(clauseItem);
                    issueEntryFilters.put(filterClause, bitsetCache.getIssueEntriesFilter(filterClause));
                });
            }
            for (YI clauseItem : yClauseItems) {
                Perf.run(() -> String.format("TwoClauseAxesTallyMapperFactory @ %s", clauseItem), () -> {
                    QuickFilterClause filterClause = yClausesAxis.getSplitClause(clauseItem);
                    issueEntryFilters.put(filterClause, bitsetCache.getIssueEntriesFilter(filterClause));
                });
            }

            Function<@NonNull XI, @NonNull QuickFilterClause> xClauseFiltersFunc = xClausesAxis::getSplitClause;
            Function<@NonNull YI, @NonNull QuickFilterClause> yClauseFiltersFunc = yClausesAxis::getSplitClause;
            return new TwoClauseAxesWorklogTallyMapper<>(tallySource,
                    xClauseItems, xNoneItem, xClauseFiltersFunc,
                    yClauseItems, yNoneItem, yClauseFiltersFunc, issueEntryFilters);
        }
    }

    /**
     * Factory for two issue-terms axes. It does no precomputation and hands both axes, the tally
     * source, the lucene helper and the plugin config helper straight to the mapper.
     */
    private static class TwoTermsAxesTallyMapperFactory<X, Y> extends TwoAxesTallyMapperFactory<X, Y> {
        private final IssueTermsStatAxis<X> xTermsAxis;
        private final IssueTermsStatAxis<Y> yTermsAxis;

        public TwoTermsAxesTallyMapperFactory(
                IssueTermsStatAxis<X> xTermsAxis,
                IssueTermsStatAxis<Y> yTermsAxis
        ) {
            this.xTermsAxis = xTermsAxis;
            this.yTermsAxis = yTermsAxis;
        }

        @Override
        public TwoAxesTallyMapper<X, Y> create(
                TallyMapperFactoryContext ctx
        ) {
            return new TwoTermsAxesTallyMapper<>(ctx.tallySource,
                    xTermsAxis, yTermsAxis, ctx.luceneHelper, ctx.pluginConfigHelper);
        }
    }

    /**
     * Factory for two worklog-terms axes. Like the terms factory, it passes the axes and context
     * helpers directly to the mapper.
     */
    private static class TwoWorklogAxesTallyMapperFactory<X, Y> extends TwoAxesTallyMapperFactory<X, Y> {
        private final WorklogTermsStatAxis<X> xWorklogAxis;
        private final WorklogTermsStatAxis<Y> yWorklogAxis;

        public TwoWorklogAxesTallyMapperFactory(
                WorklogTermsStatAxis<X> xWorklogAxis,
                WorklogTermsStatAxis<Y> yWorklogAxis
        ) {
            this.xWorklogAxis = xWorklogAxis;
            this.yWorklogAxis = yWorklogAxis;
        }

        @Override
        public TwoAxesTallyMapper<X, Y> create(
                TallyMapperFactoryContext ctx
        ) {
            return new TwoWorklogAxesTallyMapper<>(ctx.tallySource,
                    xWorklogAxis, yWorklogAxis, ctx.luceneHelper, ctx.pluginConfigHelper);
        }
    }

    /**
     * Factory for a clause axis on x and an issue-terms axis on y. It also serves the mirrored
     * terms-then-clause pairing through MirroredAxesTallyMapperFactory.
     */
    private static class MixedClauseTermsAxesTallyMapperFactory<X, Y, XI extends AxisItem<X>> extends TwoAxesTallyMapperFactory<X, Y> {
        private final ClausesStatAxis<X, XI> xClausesAxis;
        private final IssueTermsStatAxis<Y> yTermsAxis;

        public MixedClauseTermsAxesTallyMapperFactory(
                ClausesStatAxis<X, XI> xClausesAxis,
                IssueTermsStatAxis<Y> yTermsAxis
        ) {
            this.xClausesAxis = xClausesAxis;
            this.yTermsAxis = yTermsAxis;
        }

        @Override
        public TwoAxesTallyMapper<X, Y> create(
                TallyMapperFactoryContext ctx
        )
                throws SearchException {
            // Only the clause axis can carry worklog clauses here, so it alone decides between the
            // entry mapper and the issue mapper.
            if (xClausesAxis.hasWorklogClauses()) {
                return createEntryMapper(ctx);
            } else {
                return createIssueMapper(ctx);
            }
        }

        private TwoAxesTallyMapper<X, Y> createIssueMapper(
                TallyMapperFactoryContext ctx
        ) throws SearchException {
            // Same bitset gathering as the two-clause issue path, but for x only. The mapper
            // receives the axis itself rather than a separate item list and none item.
            Map<AxisItem<?>, ImmutableBitset> clauseBitsets = new HashMap<>();
            for (XI clauseItem : xClausesAxis.getOrderedClauseItems()) {
                QuickFilterClause filterClause = xClausesAxis.getSplitClause(clauseItem);
                if (!clauseBitsets.containsKey(clauseItem) && !filterClause.isEmpty()) {
                    ctx.bitsetCache.optNonEmptyBitset(filterClause).ifPresent(
                            bitset -> clauseBitsets.put(clauseItem, bitset));
                }
            }

            Function<@NonNull XI, @NonNull QuickFilterClause> xClauseFiltersFunc = xClausesAxis::getSplitClause;
            return new MixedClauseTermsAxesIssueTallyMapper<>(ctx.tallySource,
                    xClausesAxis, xClauseFiltersFunc, clauseBitsets,
                    yTermsAxis, ctx.luceneHelper, ctx.pluginConfigHelper);
        }

        private TwoAxesTallyMapper<X, Y> createEntryMapper(
                TallyMapperFactoryContext ctx
        ) throws SearchException {
            // Filters are keyed by clause as in the two-clause entry path, and every x item is
            // timed through Perf.run.
            Map<QuickFilterClause, IssueEntriesFilter> issueEntryFilters = new HashMap<>();
            for (XI clauseItem : xClausesAxis.getOrderedClauseItems()) {
                Perf.run(() -> String.format("MixedClauseTermsAxesTallyMapperFactory @ %s", clauseItem), () -> {
                    QuickFilterClause filterClause = xClausesAxis.getSplitClause(clauseItem);
                    issueEntryFilters.put(filterClause, ctx.bitsetCache.getIssueEntriesFilter(filterClause));
                });
            }

            Function<@NonNull XI, @NonNull QuickFilterClause> xClauseFiltersFunc = xClausesAxis::getSplitClause;
            return new MixedClauseTermsAxesWorklogTallyMapper<>(ctx.tallySource,
                    xClausesAxis, xClauseFiltersFunc, issueEntryFilters,
                    yTermsAxis, ctx.luceneHelper, ctx.pluginConfigHelper);
        }
    }

    /**
     * Factory for a clause axis on x and a worklog-terms axis on y. The y axis works on worklog
     * entries, so create always builds entry filters and never consults hasWorklogClauses.
     */
    private static class MixedClauseWorklogAxesTallyMapperFactory<X, Y, XI extends AxisItem<X>> extends TwoAxesTallyMapperFactory<X, Y> {
        private final ClausesStatAxis<X, XI> xClausesAxis;
        private final WorklogTermsStatAxis<Y> yWorklogAxis;

        public MixedClauseWorklogAxesTallyMapperFactory(
                ClausesStatAxis<X, XI> xClausesAxis,
                WorklogTermsStatAxis<Y> yWorklogAxis
        ) {
            this.xClausesAxis = xClausesAxis;
            this.yWorklogAxis = yWorklogAxis;
        }


        @Override
        public TwoAxesTallyMapper<X, Y> create(
                TallyMapperFactoryContext ctx
        )
                throws SearchException {
            // The none item and the ordered items are read once and passed to the mapper together
            // with the filters.
            @Nullable XI xNoneItem = xClausesAxis.optNoneItem().orElse(null);
            List<@NonNull XI> xClauseItems = xClausesAxis.getOrderedClauseItems();

            // gets the baskets we'll iterate through
            Map<QuickFilterClause, IssueEntriesFilter> issueEntryFilters = new HashMap<>();
            for (XI clauseItem : xClauseItems) {
                QuickFilterClause filterClause = xClausesAxis.getSplitClause(clauseItem);
                // Lookups here are not wrapped in Perf.run, unlike the other entry paths.
                issueEntryFilters.put(filterClause, ctx.bitsetCache.getIssueEntriesFilter(filterClause));
            }

            Function<@NonNull XI, @NonNull QuickFilterClause> xClauseFiltersFunc = xClausesAxis::getSplitClause;
            return new MixedClauseWorklogAxesTallyMapper<>(ctx.tallySource,
                    xClauseItems, xNoneItem, xClauseFiltersFunc, issueEntryFilters,
                    yWorklogAxis, ctx.luceneHelper, ctx.pluginConfigHelper);
        }
    }

    /**
     * Factory for an issue-terms axis on x and a worklog-terms axis on y. It builds the mapper
     * directly from both axes and the context helpers.
     */
    private static class MixedTermsWorklogAxesTallyMapperFactory<X, Y> extends TwoAxesTallyMapperFactory<X, Y> {
        private final IssueTermsStatAxis<X> xTermsAxis;
        private final WorklogTermsStatAxis<Y> yWorklogAxis;

        public MixedTermsWorklogAxesTallyMapperFactory(
                IssueTermsStatAxis<X> xTermsAxis,
                WorklogTermsStatAxis<Y> yWorklogAxis
        ) {
            this.xTermsAxis = xTermsAxis;
            this.yWorklogAxis = yWorklogAxis;
        }


        @Override
        public TwoAxesTallyMapper<X, Y> create(
                TallyMapperFactoryContext ctx
        ) {
            return new MixedTermsWorklogAxesTallyMapper<>(ctx.tallySource,
                    xTermsAxis, yWorklogAxis, ctx.luceneHelper, ctx.pluginConfigHelper);
        }
    }

    /**
     * Adapts a factory whose axes are in the opposite order. The wrapped factory builds a Y-by-X
     * mapper, and MirroredAxesTallyMapper.of turns it into the X-by-Y mapper callers expect.
     */
    private static class MirroredAxesTallyMapperFactory<X, Y> extends TwoAxesTallyMapperFactory<X, Y> {
        private final TwoAxesTallyMapperFactory<Y, X> mirrored;

        public MirroredAxesTallyMapperFactory(
                TwoAxesTallyMapperFactory<Y, X> mirrored
        ) {
            this.mirrored = mirrored;
        }

        @Override
        public TwoAxesTallyMapper<X, Y> create(
                TallyMapperFactoryContext ctx
        ) throws SearchException {
            // Precomputation happens inside the wrapped factory's create, with the axes in its own
            // order.
            return MirroredAxesTallyMapper.of(mirrored.create(ctx));
        }
    }


    /**
     * Dispatches first on the x axis kind and then on the y axis kind; clause axes are tested
     * before the terms kinds. For example, x an IssueTermsStatAxis and y a ClausesStatAxis gives
     * MirroredAxesTallyMapperFactory(MixedClauseTermsAxesTallyMapperFactory(y, x)). Any axis
     * outside the three recognised kinds ends in an AssertionError.
     */
    public static <X, Y extends Object> TwoAxesTallyMapperFactory<X, Y> of(
            StatAxis<X> xAxis,
            StatAxis<Y> yAxis
    ) {
        if (xAxis instanceof ClausesStatAxis<?, ?>) {
            ClausesStatAxis<X, ?> xClausesAxis = (ClausesStatAxis<X, ?>) xAxis;

            if (yAxis instanceof ClausesStatAxis<?, ?>) {
                // The casts check only the raw axis type; the key type parameters are not checked
                // at runtime.
                ClausesStatAxis<Y, ?> yClausesAxis = (ClausesStatAxis<Y, ?>) yAxis;
                return new TwoClauseAxesTallyMapperFactory<>(xClausesAxis, yClausesAxis);
            }

            // A clause x axis paired with a non-clause y axis must be a SmartFilterStatAxis. The
            // assert checks this only when assertions are enabled, while the cast below throws
            // ClassCastException in any case.
            assert (xAxis instanceof SmartFilterStatAxis) : xAxis;
            SmartFilterStatAxis xSmartAxis = (SmartFilterStatAxis) xAxis;
            if (yAxis instanceof IssueTermsStatAxis<?>) {
                IssueTermsStatAxis<Y> yTermsAxis = (IssueTermsStatAxis<Y>) yAxis;
                return new MixedClauseTermsAxesTallyMapperFactory<>(xClausesAxis, yTermsAxis);
            }

            if (yAxis instanceof WorklogTermsStatAxis<?>) {
                WorklogTermsStatAxis<Y> yWorklogAxis = (WorklogTermsStatAxis<Y>) yAxis;
                return new MixedClauseWorklogAxesTallyMapperFactory<>(xClausesAxis, yWorklogAxis);
            }

            // A y axis of none of the three handled kinds is rejected.
            throw new AssertionError(yAxis);
        } else if (xAxis instanceof IssueTermsStatAxis<?>) {
            IssueTermsStatAxis<X> xTermsAxis = (IssueTermsStatAxis<X>) xAxis;
            // The clause axis becomes the first axis of the inner factory, and mirroring restores
            // the caller's x/y order.
            if (yAxis instanceof ClausesStatAxis<?, ?>) {
                ClausesStatAxis<Y, ?> ySmartAxis = (ClausesStatAxis<Y, ?>) yAxis;
                return new MirroredAxesTallyMapperFactory<>(new MixedClauseTermsAxesTallyMapperFactory<>(ySmartAxis, xTermsAxis));
            }

            if (yAxis instanceof IssueTermsStatAxis<?>) {
                IssueTermsStatAxis<Y> yTermsAxis = (IssueTermsStatAxis<Y>) yAxis;
                // Both axes are issue-terms axes, so no mirroring is needed.
                return new TwoTermsAxesTallyMapperFactory<>(xTermsAxis, yTermsAxis);
            }

            if (yAxis instanceof WorklogTermsStatAxis<?>) {
                WorklogTermsStatAxis<Y> yWorklogAxis = (WorklogTermsStatAxis<Y>) yAxis;
                // This is the one terms-and-worklog pairing that is already in the order its
                // factory takes.
                return new MixedTermsWorklogAxesTallyMapperFactory<>(xTermsAxis, yWorklogAxis);
            }

            throw new AssertionError(yAxis);
        } else if (xAxis instanceof WorklogTermsStatAxis<?>) {
            // Pairings with worklog on x reuse the factories that take worklog second, except when
            // both axes are worklog axes.
            WorklogTermsStatAxis<X> xWorklogAxis = (WorklogTermsStatAxis<X>) xAxis;
            if (yAxis instanceof ClausesStatAxis<?, ?>) {
                ClausesStatAxis<Y, ?> ySmartAxis = (ClausesStatAxis<Y, ?>) yAxis;
                // The y clause axis moves to the first slot, so its clauses drive entry filtering
                // against the worklog axis.
                return new MirroredAxesTallyMapperFactory<>(new MixedClauseWorklogAxesTallyMapperFactory<>(ySmartAxis, xWorklogAxis));
            }

            if (yAxis instanceof IssueTermsStatAxis<?>) {
                IssueTermsStatAxis<Y> yTermsAxis = (IssueTermsStatAxis<Y>) yAxis;
                // Terms and worklog are swapped so the issue-terms axis comes first, then the
                // result is mirrored back.
                return new MirroredAxesTallyMapperFactory<>(new MixedTermsWorklogAxesTallyMapperFactory<>(yTermsAxis, xWorklogAxis));
            }

            if (yAxis instanceof WorklogTermsStatAxis<?>) {
                WorklogTermsStatAxis<Y> yWorklogAxis = (WorklogTermsStatAxis<Y>) yAxis;
                // Both axes are worklog-terms axes, so no mirroring is needed.
                return new TwoWorklogAxesTallyMapperFactory<>(xWorklogAxis, yWorklogAxis);
            }

            throw new AssertionError(yAxis);
        }

        // Reached when the x axis is of none of the three handled kinds.
        throw new AssertionError(xAxis);
    }
}
