/*
 * Builds a two-axis statistics grid for a gadget query. A zero unfiltered hit count returns empty
 * results before any tally run. Otherwise a value reader and an optional negative-count reader are
 * taken from a tallies builder keyed by the x and y axes, and then the builder is run once to fill
 * a mapper. The result wraps that mapper in closures, so each cell value, negative count and
 * overlap flag is read from the mapper when asked for rather than copied up front.
 */
package com.ixderix.rf.collect.twod;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.common.ResultError;
import com.ixderix.rf.collect.tally.TalliesCollectionService;
import com.ixderix.rf.collect.tally.TalliesOperationBuilder;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntBiFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("null")
@JiraComponent
@Profile("jira")
public final class Stats2dResultsService {

    /**
     * Immutable view of one grid result; columns are x-axis items, rows are y-axis items, and
     * every per-cell query is delegated to the function fields set at construction.
     */
    @SuppressWarnings("serial")
    public static final class Stats2dResults<X, Y> extends IssuesGadgetResults {
        private final StatAxis<X> xAxis;
        private final StatAxis<Y> yAxis;
        private final StatisticValue statVal;
        private final List<@NonNull AxisItem<X>> columns;
        private final List<@NonNull AxisItem<Y>> rows;
        /**
         * Suppliers rather than booleans, so the mapper's overlap check runs only when a caller
         * asks and on every such call.
         */
        private final BooleanSupplier hasColumnsOverlap;
        private final BooleanSupplier hasRowsOverlap;
        /**
         * Returns null for a column/row pair with no value; getValue and hasNegativeItems both
         * rely on that null.
         */
        private final BiFunction<@NonNull AxisItem<X>, @NonNull AxisItem<Y>, Number> valuesFunc;
        /**
         * Always yields an int; cells with no tally or no negative reader give 0 rather than null.
         */
        private final ToIntBiFunction<@NonNull AxisItem<X>, @NonNull AxisItem<Y>> negativesFunc;

        @SuppressWarnings("null")
        private Stats2dResults(
            final StatAxis<X> xAxis,
            final StatAxis<Y> yAxis,
            final StatisticValue statVal,
            final List<@NonNull AxisItem<X>> columns,
            final BooleanSupplier hasColumnsOverlap,
            final List<@NonNull AxisItem<Y>> rows,
            final BooleanSupplier hasRowsOverlap,
            final BiFunction<@NonNull AxisItem<X>, @NonNull AxisItem<Y>, Number> valuesFunc,
            final ToIntBiFunction<@NonNull AxisItem<X>, @NonNull AxisItem<Y>> negativesFunc,
            final GadgetQuery gadgetQuery,
            final long hitCount,
            final @Nullable Long unfilteredHitCount,
            final Optional<ResultError> resultError
        ) {
            // The superclass takes a nullable error, so an empty Optional becomes null here.
            super(gadgetQuery, hitCount, unfilteredHitCount, resultError.orElse(null));
            this.xAxis = xAxis;
            this.yAxis = yAxis;
            this.statVal = statVal;
            this.columns = columns;
            this.rows = rows;
            this.valuesFunc = valuesFunc;
            this.negativesFunc = negativesFunc;
            this.hasColumnsOverlap = hasColumnsOverlap;
            this.hasRowsOverlap = hasRowsOverlap;
        }

        public StatAxis<X> getX() { return xAxis; }
        public StatAxis<Y> getY() { return yAxis; }
        public StatisticValue getStatVal() { return statVal; }
        public List<@NonNull AxisItem<X>> getColumns() { return columns; }
        public List<@NonNull AxisItem<Y>> getRows() { return rows; }

        /**
         * Empty when valuesFunc yields null, for example a pair the mapper holds no tally for.
         */
        public Optional<Number> getValue(final AxisItem<X> x, final AxisItem<Y> y) {
            return Optional.ofNullable(valuesFunc.apply(x, y));
        }

        public int getNegativeCount(final AxisItem<X> x, final AxisItem<Y> y) {
            return negativesFunc.applyAsInt(x, y);
        }

        /**
         * Passes the total item for both axes, so this is the negative count of the grand-total
         * cell, whatever the mapper holds there.
         */
        public int getNegativeCount() {
            return getNegativeCount(AxisItem.total(), AxisItem.total());
        }

        public boolean hasColumnsOverlap() { return hasColumnsOverlap.getAsBoolean(); }
        public boolean hasRowsOverlap() { return hasRowsOverlap.getAsBoolean(); }

        /**
         * Checks every listed row × column cell, skipping null values, and stops at the first
         * value below zero; total items are checked only if they appear in the row or column
         * lists.
         */
        public boolean hasNegativeItems() {
            for (final AxisItem<Y> rowItem : rows) {
                if (columns.stream()
                    .map(c -> valuesFunc.apply(c, rowItem))
                    .anyMatch(v -> null != v && v.doubleValue() < 0.0)
                ) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Total types for which positiveOnly switches to the positive-value reader.
     */
    private static final Set<TotalType> SUM_TOTAL_TYPES = Immutable.immutableSet(TotalType.TOTAL_SUM, TotalType.SIGMA_SUM);

    private final SearchHelper searchHelper;
    private final TalliesCollectionService talliesService;

    @SuppressWarnings("null")
    @Autowired
    public Stats2dResultsService(final SearchHelper searchHelper, final TalliesCollectionService talliesService) {
        this.searchHelper = searchHelper;
        this.talliesService = talliesService;
    }

    public <X, Y> Stats2dResults<X, Y> getStats2dResults(
        final GadgetQuery gadgetQuery,
        final StatAxis<X> xAxis,
        final StatAxis<Y> yAxis,
        final StatisticValue statVal,
        final boolean positiveOnly,
        final @Nullable ApplicationUser user
    )
        throws SearchException
    {
        // Runs the whole build under the "getStats2dResults" label of Perf.getStr; any
        // SearchException from the build propagates to the caller.
        return Perf.getStr("getStats2dResults",
            () -> makeStats2dResults(gadgetQuery, xAxis, yAxis, statVal, positiveOnly, user)
        );
    }

    private <X, Y> Stats2dResults<X, Y> makeStats2dResults(
        final GadgetQuery gadgetQuery,
        final StatAxis<X> xAxis,
        final StatAxis<Y> yAxis,
        final StatisticValue statVal,
        final boolean positiveOnly,
        final @Nullable ApplicationUser user
    )
        throws SearchException
    {
        // A null count is treated as unknown and goes on to the tally run; only an explicit 0
        // short-circuits.
        final @Nullable Long unfilteredHitCount = searchHelper.getUnfilteredHitCount(gadgetQuery, user);
        if (null != unfilteredHitCount && unfilteredHitCount.longValue() == 0L) {
            // Returns early without building or running a tallies operation; filtered and
            // unfiltered counts are both 0.
            return makeEmptyResults(xAxis, yAxis, statVal, gadgetQuery, 0L, unfilteredHitCount);
        }

        final TwoAxesTallyMapperFactory<X, Y> mapperFactory = TwoAxesTallyMapperFactory.of(xAxis, yAxis);
        final TalliesOperationBuilder<TwoAxesTallyMapper<X, Y>> builder = talliesService.builder(mapperFactory);

        final TallyReader reader;
        final TallyReader negatives;
        // positiveOnly takes effect only for sum totals: with TOTAL_SUM or SIGMA_SUM it picks the
        // positive-value reader, and with any other total type the flag is ignored. The
        // negative-count reader is requested the same way in both branches and becomes null when
        // the tally offers none.
        if (positiveOnly && SUM_TOTAL_TYPES.contains(statVal.getTotalType())) {
            reader = statVal.getTally().getPositiveValueReader(builder);
            negatives = statVal.getTally().getNegativeCountReader(builder).orElse(null);
        } else {
            reader = statVal.getTally().getValueReader(builder);
            negatives = statVal.getTally().getNegativeCountReader(builder).orElse(null);
        }

        // Readers are obtained from the builder before it runs; the returned mapper holds the
        // per-cell tally arrays those readers are later applied to.
        final TwoAxesTallyMapper<X, Y> mapper = talliesService.run(gadgetQuery, builder, user);
        return makeResult(gadgetQuery, xAxis, yAxis, statVal, mapper, reader, negatives, unfilteredHitCount);
    }

    private static <X, Y> Stats2dResults<X, Y> makeResult(
        final GadgetQuery gadgetQuery,
        final StatAxis<X> xAxis,
        final StatAxis<Y> yAxis,
        final StatisticValue statVal,
        final TwoAxesTallyMapper<X, Y> mapper,
        final TallyReader reader,
        final @Nullable TallyReader negatives,
        final @Nullable Long unfilteredHitCount
    ) {
        final long filteredHitCount = mapper.getHitCount();
        // Zero or negative filtered hits give empty results, but both counts are kept, e.g. 0
        // filtered of 120 unfiltered.
        if (filteredHitCount <= 0L) {
            return makeEmptyResults(xAxis, yAxis, statVal, gadgetQuery, filteredHitCount, unfilteredHitCount);
        }
        final List<@NonNull AxisItem<X>> columns = mapper.getColumns();
        final List<@NonNull AxisItem<Y>> rows = mapper.getRows();
        final BooleanSupplier hasColumnsOverlap = mapper::hasColumnsOverlap;
        final BooleanSupplier hasRowsOverlap = mapper::hasRowsOverlap;
        // Looks up the cell's double[] tally and reads the statistic from it with the chosen
        // reader; a missing tally yields null.
        final BiFunction<@NonNull AxisItem<X>, @NonNull AxisItem<Y>, Number> valuesFunc = (x, y) -> mapper.getTally(x, y).map(reader::getValue).orElse(null);
        final ToIntBiFunction<@NonNull AxisItem<X>, @NonNull AxisItem<Y>> negativesFunc;
        if (null != negatives) {
            // A missing tally counts as 0 negatives; the reader's Number is truncated to an int by
            // intValue.
            negativesFunc = (x, y) -> Utils.nn(mapper.getTally(x, y).map(negatives::getValue).orElse(0)).intValue();
        } else {
            // No negative-count reader: every cell reports zero negatives.
            negativesFunc = (x, y) -> 0;
        }

        // Any error the mapper recorded during the run is passed through to the results.
        return makeResults(xAxis, yAxis, statVal, columns, hasColumnsOverlap, rows, hasRowsOverlap, valuesFunc, negativesFunc, gadgetQuery, filteredHitCount, unfilteredHitCount, mapper.optResultError());
    }

    private static <X, Y> Stats2dResults<X, Y> makeEmptyResults(
        final StatAxis<X> xAxis,
        final StatAxis<Y> yAxis,
        final StatisticValue statVal,
        final GadgetQuery gadgetQuery,
        final long filteredHitCount,
        final @Nullable Long unfilteredHitCount
    ) {
        // Empty grid: no columns or rows, both overlap flags false, every value null, every
        // negative count 0, and no error.
        return makeResults(xAxis, yAxis, statVal, Collections.emptyList(), () -> false, Collections.emptyList(), () -> false, (x, y) -> null, (x, y) -> 0, gadgetQuery, filteredHitCount, unfilteredHitCount, Optional.empty());
    }

    @SuppressWarnings("null")
    private static <X, Y> Stats2dResults<X, Y> makeResults(
        final StatAxis<X> xAxis,
        final StatAxis<Y> yAxis,
        final StatisticValue statVal,
        final List<@NonNull AxisItem<X>> columns,
        final BooleanSupplier hasColumnsOverlap,
        final List<@NonNull AxisItem<Y>> rows,
        final BooleanSupplier hasRowsOverlap,
        final BiFunction<@NonNull AxisItem<X>, @NonNull AxisItem<Y>, Number> valuesFunc,
        final ToIntBiFunction<@NonNull AxisItem<X>, @NonNull AxisItem<Y>> negativesFunc,
        final GadgetQuery gadgetQuery,
        final long filteredHitCount,
        final @Nullable Long unfilteredHitCount,
        final Optional<ResultError> resultError
    ) {
        return new Stats2dResults<>(xAxis, yAxis, statVal, columns, hasColumnsOverlap, rows, hasRowsOverlap, valuesFunc, negativesFunc, gadgetQuery, filteredHitCount, unfilteredHitCount, resultError);
    }
}
