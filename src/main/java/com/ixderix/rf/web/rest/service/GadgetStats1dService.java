/*
 * Answers one-dimensional statistics gadget requests by turning a validated request into a table
 * of statistic cells and a JSON result. computeStatistics picks one of two paths: a stat-axis
 * path, where rows come from a simple or date statistic type, and a time-series path, where rows
 * are time intervals and columns are series. Each path validates the request with the context's
 * PreferencesValidator, builds a GadgetQuery, collects an index warning and runs a results
 * service. Its buildResponse overload then sorts the row axis, fills the value grid row by row in
 * that sorted order, and wraps everything in a ResultBean. The ResultBean also holds a lazy
 * supplier that can add percent-of-total columns for export.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.oned.Stats1dResultsService;
import com.ixderix.rf.collect.series.TimeSeriesResultsService;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.ValidTimeSeries;
import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.DateStatAxis;
import com.ixderix.rf.stats.axis.SimpleStatAxis;
import com.ixderix.rf.stats.axis.SingleDateStatAxis;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.base.StatAxisSortBy;
import com.ixderix.rf.stats.base.StatAxisSortDirection;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.RangeType;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.series.TimeSeriesAxis;
import com.ixderix.rf.stats.type.DateStatType;
import com.ixderix.rf.stats.type.SimpleStatType;
import com.ixderix.rf.stats.type.StatType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.Percentage;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;
import com.ixderix.rf.web.rest.beans.ActiveFiltersBean;
import com.ixderix.rf.web.rest.beans.TimeTypeBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisItemBean;
import com.ixderix.rf.web.rest.beans.gadget.ExportableGadgetResultBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.beans.gadget.IndexWarningBean;
import com.ixderix.rf.web.rest.beans.gadget.NegativeItemsErrorBean;
import com.ixderix.rf.web.rest.beans.gadget.SeriesValueBean;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;
import com.ixderix.rf.web.rest.beans.gadget.StatValBean;
import com.ixderix.rf.web.rest.beans.gadget.TimeIntervalsBoundsBean;
import com.ixderix.rf.web.rest.beans.gadget.ValueFormatBean;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import static com.ixderix.rf.util.Utils.defaultIfNull;
import static com.ixderix.rf.util.Utils.ifNullGet;
import static com.ixderix.rf.util.Utils.nn;
import static com.ixderix.rf.util.Utils.tryParseInt;

/**
 * Spring component for the Jira profile; its only shared state is the two injected results
 * services plus the request and JQL helpers kept by the base class, so one instance serves all
 * requests.
 */
@JiraComponent
@Profile("jira")
public final class GadgetStats1dService extends AbstractGadgetService {

    private static final Logger log = Utils.getLogger(GadgetStats1dService.class);

    /**
     * Gadget type identifier passed to the export base class by every ResultBean.
     */
    private static final String GADGET_TYPE = "statistics-1d";

    /**
     * Message handed to makeGadgetTitle for both request paths.
     */
    protected static final Msg DEFAULT_GADGET_TITLE = Msg.of("com.ixderix.qrf.stats.gadget.title.stats");

    /**
     * Serves every request whose statType is not "time-series".
     */
    private final Stats1dResultsService statsResultsService;
    /**
     * Serves only requests whose statType is exactly "time-series".
     */
    private final TimeSeriesResultsService seriesResultsService;

    @Autowired
    public GadgetStats1dService(final RequestContextHelper requestHelper, final JqlHelper jql,
                                final Stats1dResultsService statsResultsService,
                                final TimeSeriesResultsService seriesResultsService) {
        super(requestHelper, jql);
        this.statsResultsService = statsResultsService;
        this.seriesResultsService = seriesResultsService;
    }

    /**
     * The match is exact and case-sensitive, so a null or any other statType, including an invalid
     * one, takes the stat-axis path, where the validator reports it as a bad request.
     */
    public ResultBean computeStatistics(final GadgetRequestCtx<RequestBean> ctx)
            throws SearchException, BadRequestException {
        if ("time-series".equals(ctx.request.statType)) {
            return loadTimeSeriesStatistics(ctx);
        } else {
            return loadStatAxisStatistics(ctx);
        }
    }

    /**
     * Validation runs in stages, and throwBadRequestOnErrors follows each stage whose output the
     * next stage needs, so later checks never see a null statistic list or stat type. Once the
     * axis exists, the gadget query, the index warning and the results are computed in that order.
     */
    private ResultBean loadStatAxisStatistics(final GadgetRequestCtx<RequestBean> ctx)
            throws SearchException, BadRequestException {
        final PreferencesValidator validator = ctx.validator;
        final RequestBean request = ctx.request;
        assert !"time-series".equals(request.statType) : request;

        final RichFilterDef richFilter = ctx.richFilter;

        // Parses the "statValues" preference against the rich filter's definitions; errors are
        // recorded on the validator rather than thrown here.
        final List<StatisticValue> statVals =
                validator
                        .validateMultiStatVal("statValues", request.statVals, richFilter);
        validator.throwBadRequestOnErrors();

        assert null != statVals : request;

        // The stat type decides the axis shape: a simple type brings its own axis, while a date
        // type needs the range, frequency and bounds that follow.
        final StatType statType = validator.validateStatType("statType", request.statType, richFilter);
        validator.throwBadRequestOnErrors();

        assert null != statType;

        final StatAxis<?> statAxis;
        if (statType instanceof SimpleStatType) {
            statAxis = ((SimpleStatType) statType).getSimpleStatAxis();
        } else if (statType instanceof DateStatType) {
            final DateStatType dateStatType = (DateStatType) statType;
            // Range type errors are only recorded here; they are thrown together with any
            // frequency or date-axis errors by the single check after this branch.
            final RangeType rangeType = validator.validateRangeType("rangeType", request.rangeType);

            statAxis = validator.validateDateTimeAxis("frequency", dateStatType,
                    validator.validateFrequency("frequency", request.frequency), rangeType,
                    request.duration, request.direction, request.startDate, request.endDate, ChartDisplayType.DEFAULT);
        } else {
            // The validator is expected to return only simple or date stat types, so any other
            // subtype means a broken assumption rather than bad input.
            throw new AssertionError(statType);
        }
        validator.throwBadRequestOnErrors();
        assert null != statAxis : request;

        // The query is built from the validated axis, so it must come after the axis checks above.
        final GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx, statAxis);

        // Sets the request base URL before any result beans are built, because the later
        // StatValBean and axis bean construction receives the same ctx.
        requestHelper.setVelocityRequestContextBaseUrl(ctx);

        // The warning covers both the axis and every requested statistic, so an index problem in
        // either is reported alongside the results and does not stop them.
        final Optional<IndexWarningBean> indexWarning = validator
                .indexValidator(gadgetQuery)
                .add(statAxis)
                .add(statVals)
                .getWarning();

        // The false flag and the user are passed straight through; the results carry one column
        // per statistic value and one row per axis item.
        final Stats1dResultsService.Stats1dResults<?> results =
                statsResultsService.getStats1dResults(gadgetQuery, statAxis, statVals, false, ctx.user);

        return buildResponse(ctx, indexWarning, results);
    }

    /**
     * Turns raw stat-axis results into the response. Row order is settled by applySortOrder before
     * makeValues runs, so values[i] always matches statAxis.items[i]. The totals row is handled in
     * two ways: when totals are shown it stays in the grid, and when they are hidden but
     * percentages are wanted it is rebuilt separately as totalValues.
     */
    private <T> ResultBean buildResponse(GadgetRequestCtx<RequestBean> ctx,
                                         Optional<IndexWarningBean> indexWarning,
                                         Stats1dResultsService.Stats1dResults<T> results) {
        // One bean per result column, in column order; this order fixes the column index used by
        // every cell row below.
        final @NonNull StatValBean[] statVals = results.getColumns().stream()
                .map(column -> {
                    final StatisticValue statVal = column.getStatVal();
                    return StatValBean.of(statVal, null, jql, ctx);
                })
                .toArray(StatValBean[]::new);
        // The value axis pairs each statistic with its negative count so that
        // NegativeItemsErrorBean can later flag columns that contain negative values.
        final AxisBean.StatValsAxisBean valsAxis = AxisBean.statVals(
                results.getColumns().stream()
                        .map(c -> nn(Pair.of(c.getStatVal(), c.getNegativeCount()))), jql, ctx);

        final StatAxis<T> statisticAxis = results.getStatAxis();

        // Missing or unparsable sort settings fall back to defaults, and the direction default may
        // depend on the chosen sortBy.
        final StatAxisSortBy sortBy = StatAxisSortBy.parseOrDefault(ctx.request.sortBy);
        final StatAxisSortDirection sortDirection =
                StatAxisSortDirection.parseOrDefault(ctx.request.sortDirection, sortBy);

        // Only the exact string "false" hides totals; null or any other value keeps the totals
        // row.
        final boolean omitTotals = "false".equals(ctx.request.showTotals);

        final AxisBean<T> statAxis = makeStatTypeAxisBean(results, omitTotals, sortDirection, ctx);

        // Lookup from axis item to result row; the total row is found here with AxisItem.total().
        final ImmutableMap<AxisItem<T>, Stats1dResultsService.Stats1dResults.Row<T>> rowsIndex =
                results.getRows().stream()
                        .collect(Utils.indexedBy(Stats1dResultsService.Stats1dResults.Row::getAxisItem));

        final @NonNull TimeTypeBean[] timeTypes;
        final @NonNull TimeIntervalsBoundsBean[] intervalBounds;

        Function<AxisItemBean<T>, @Nullable Number> rowTotalFunc;
        // A single-date axis is sorted only in its natural order, so no row total is ever needed
        // to compare rows.
        if (statisticAxis instanceof SingleDateStatAxis) {
            assert sortBy == StatAxisSortBy.NATURAL : ctx.request;

            final SingleDateStatAxis timeAxis = (SingleDateStatAxis) statisticAxis;

            // Date axes describe their time type and interval bounds as one-element arrays,
            // matching the array form the time-series path uses for several date mappers.
            timeTypes = new @NonNull TimeTypeBean[]{
                    TimeTypeBean.of(timeAxis, ctx)
            };

            intervalBounds = new @NonNull TimeIntervalsBoundsBean[]{
                    TimeIntervalsBoundsBean.of(timeAxis, sortDirection, jql, ctx)
            };

            // Throws if ever called; it is only a placeholder for the natural-order sort that the
            // assertion above expects.
            rowTotalFunc = row -> {
                throw new AssertionError();
            };
        } else {
            // Simple axes have no time data; the null arrays are left out of the JSON through the
            // NON_NULL inclusion on ResultBean.
            assert statisticAxis instanceof SimpleStatAxis : statisticAxis;
            timeTypes = null;
            intervalBounds = null;

            // Non-time rows are sorted by their value in the first column, e.g. with columns
            // [count, sum], a row holding count 7 ranks above one holding count 3 when sorting by
            // value in descending order.
            final StatisticValue firstStatVal = results.getColumns().get(0).getStatVal();
            rowTotalFunc = row -> rowsIndex.get(row.axisItem).getStatValue(firstStatVal);
        }

        // Reorders statAxis.items in place, so this must run before makeValues reads the items.
        applySortOrder(statAxis, sortBy, sortDirection, rowTotalFunc);

        // Built after sorting so each cell row lines up with its sorted axis item.
        final @NonNull StatResultCell @NonNull [] @NonNull [] values = makeValues(results, statAxis, rowsIndex, ctx);

        final @NonNull StatResultCell @Nullable [] totalValues;
        // When totals are hidden the totals row is missing from values, yet percentages still need
        // a denominator, so the totals are read straight from the result rows instead.
        if (ctx.request.showPercent && omitTotals) {
            Stats1dResultsService.Stats1dResults.Row<T> totalRow =
                    rowsIndex.get(AxisItem.total());
            // If the results have no total row, every total cell is created with a null value.
            totalValues = results.getColumns().stream()
                    .map(Stats1dResultsService.Stats1dResults.Column::getStatVal)
                    .map(sv -> StatResultCell.of(Objects.isNull(totalRow)
                            ? null : totalRow.getStatValue(sv), sv, ctx))
                    .toArray(StatResultCell[]::new);
        } else {
            totalValues = null;
        }


        // Built lazily: the export callback in ResultBean calls it, and the percent columns are
        // only assembled then. Without showPercent the export table is the on-screen table.
        Supplier<Pair<AxisBean<?>, @NonNull StatResultCell @NonNull [] @NonNull []>> exportVals = () -> {
            if (!ctx.request.showPercent) {
                return nn(Pair.of(valsAxis, values));
            }

            List<AxisItemBean.StatValAxisItemBean> exportStatVals = new ArrayList<>();
            List<IntFunction<@NonNull StatResultCell>> exportValFunc = new ArrayList<>();

            ImmutableList<Stats1dResultsService.Stats1dResults.Column> columns = results.getColumns();

            final StatValFormat percentFormat = StatValFormat.forPercentages(2);
            // With totals shown, the last row of values is used as the totals row; otherwise the
            // separately computed totalValues are used.
            final @NonNull StatResultCell[] totalCells = defaultIfNull(totalValues, values[values.length - 1]);
            // Each column always adds its own cells, and a percent column right after it for
            // countable or summable values. Two parallel lists, one of axis items and one of
            // row-to-cell functions, keep item j aligned with cell j.
            for (int c = 0; c < columns.size(); c++) {
                Stats1dResultsService.Stats1dResults.Column column = columns.get(c);
                StatisticValue statVal = column.getStatVal();
                AxisItemBean.StatValAxisItemBean bean = AxisItemBean.statVal(statVal, null, ctx);
                // Copies the loop index into an effectively final variable so the lambdas below
                // can capture it.
                int v = c;
                exportStatVals.add(bean);
                exportValFunc.add((rowIndex) -> values[rowIndex][v]);
                switch (statVal.getValueType()) {
                    case ENTITY_COUNT:
                    case TIME_TRACKING:
                    case NUMERIC_VAL:
                    case TIME_DURATION:
                        // Only count and sum style totals give a meaningful share; other total
                        // types leave the column without a percent partner.
                        switch (statVal.getTotalType()) {
                            case TOTAL_COUNT:
                            case TOTAL_SUM:
                            case SIGMA_SUM:
                                AxisItemBean.StatValAxisItemBean percentStatVal = AxisItemBean.statValPercentOfTotal(statVal, columns.size() > 1, ctx);
                                exportStatVals.add(percentStatVal);
                                // Denominator for every row's share in this column.
                                final Number totalValue = totalCells[v].value;
                                // A null or zero total, or any negative value in the column, makes
                                // shares meaningless, so the whole percent column is filled with
                                // empty percentage cells instead.
                                final boolean noTotalOrNegatives = totalValue == null || totalValue.doubleValue() == 0d ||
                                        Arrays.stream(values).map(row -> row[v].value).anyMatch(value -> value != null && value.doubleValue() < 0);
                                if (noTotalOrNegatives) {
                                    exportValFunc.add((rowIndex) -> StatResultCell.of(null, percentFormat, ctx));
                                } else {
                                    // Each row gets Percentage.orNull of its own value and the
                                    // column total, e.g. a row value 5 with a total of 20 yields
                                    // the share of 5 in 20, formatted with two decimals.
                                    exportValFunc.add((rowIndex)
                                            -> StatResultCell.of(Percentage.orNull(
                                            values[rowIndex][v].value,
                                            totalValue),
                                            percentFormat, ctx));
                                }
                                break;
                            default:
                                // Skips straight to the next column; the outcome is the same as
                                // breaking out, since nothing follows the switch inside the loop.
                                continue;
                        }
                        break;
                    default:
                        // nothing to do
                }
            }

            final int exportValsCount = exportStatVals.size();

            // Equal sizes mean no percent column was added, so the original axis and grid are
            // reused.
            if (exportValsCount == valsAxis.items.length) {
                return nn(Pair.of(valsAxis, values));
            } else {
                assert exportValsCount == exportValFunc.size();

                // A fresh value axis listing each statistic followed by its percent column where
                // one was added.
                AxisBean.StatValsAxisBean left = AxisBean.statVals(exportStatVals, exportValsCount > 1, ctx);

                final @NonNull StatResultCell @NonNull [] @NonNull []
                        right = new @NonNull StatResultCell @NonNull [values.length] @NonNull [];

                // Rebuilds every row, totals included, by applying each column function to the row
                // index; the row count is unchanged.
                for (int r = 0; r < values.length; r++) {
                    final @NonNull StatResultCell @NonNull [] exportCells = right[r] = new @NonNull StatResultCell[exportValsCount];
                    for (int v = 0; v < exportValFunc.size(); v++) {
                        exportCells[v] = exportValFunc.get(v).apply(r);
                    }
                }

                return nn(Pair.of(left, right));
            }
        };

        // May be null; ResultBean then leaves it out of the JSON and the export adds no warning.
        final NegativeItemsErrorBean negativeItems = NegativeItemsErrorBean.forStatsOneD(valsAxis.items, values, ctx, ctx.request.showPercent);

        // The stat-axis path has no series values, so seriesVals is null, while hasOverlap comes
        // from the results.
        return new ResultBean(ctx, indexWarning, results, statAxis, valsAxis, values, totalValues,
                statVals, timeTypes, intervalBounds, null, exportVals, results.hasOverlap(),
                makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), jql, negativeItems);
    }

    /**
     * Date axes use the shared time-axis bean builder; simple axes are built from the items
     * actually present in the result rows, in result order, so values that did not occur produce
     * no row.
     */
    private <T> AxisBean<T> makeStatTypeAxisBean(
            Stats1dResultsService.Stats1dResults<T> results, boolean omitTotals, StatAxisSortDirection sortDirection,
            GadgetRequestCtx<RequestBean> ctx) {
        StatAxis<T> axis = results.getStatAxis();

        if (axis instanceof DateStatAxis) {
            final DateStatAxis timeAxis = (DateStatAxis) axis;
            // The unchecked cast is needed because the time builder is not generic over T, while
            // the axis has already been checked to be a date axis.
            final AxisBean<T> axisBean = (AxisBean<T>) AxisBean.time(timeAxis, omitTotals, sortDirection, ctx);
            return axisBean;
        } else if (axis instanceof SimpleStatAxis) {
            final SimpleStatAxis<T> simpleStatAxis = (SimpleStatAxis<T>) axis;
            final Stream<AxisItem<T>> items = results.getRows().stream()
                    .map(Stats1dResultsService.Stats1dResults.Row::getAxisItem);
            return AxisBean.simpleStatAxis(simpleStatAxis, items, omitTotals, jql, ctx);
        } else {
            // Only date and simple axes are produced by loadStatAxisStatistics.
            throw new AssertionError(axis);
        }
    }

    /**
     * One row per axis bean item in its current, sorted order, and one cell per result column. A
     * bean item with no matching result row gives cells with null values rather than failing.
     */
    private static <T> @NonNull StatResultCell @NonNull [] @NonNull [] makeValues(
            Stats1dResultsService.Stats1dResults<T> result,
            AxisBean<T> statAxis,
            ImmutableMap<AxisItem<T>, Stats1dResultsService.Stats1dResults.Row<T>> rowsIndex,
            GadgetRequestCtx<RequestBean> ctx) {
        return Arrays.stream(statAxis.items)
                .map(row -> rowsIndex.get(row.axisItem))
                .map(row -> result.getColumns().stream()
                        .map(Stats1dResultsService.Stats1dResults.Column::getStatVal)
                        .map(sv -> StatResultCell.of(
                                null == row ? null : row.getStatValue(sv), sv, ctx))
                        .toArray(StatResultCell[]::new))
                .toArray(StatResultCell[][]::new);
    }

    /**
     * Time-series counterpart of loadStatAxisStatistics: validates the series list, range type and
     * frequency into a TimeSeriesAxis, then builds the query, index warning and series results in
     * that order.
     */
    private ResultBean loadTimeSeriesStatistics(GadgetRequestCtx<RequestBean> ctx)
            throws SearchException, BadRequestException {
        final PreferencesValidator validator = ctx.validator;
        final RequestBean request = ctx.request;
        assert "time-series".equals(request.statType) : request;

        // Throws any errors already recorded on the validator before this request's own checks
        // begin.
        validator.throwBadRequestOnErrors();

        // Series are validated against the rich filter; the null last argument is passed through
        // unchanged.
        final List<ValidTimeSeries> timeSeries =
                validator.validateTimeSeries("timeSeries", request.timeSeries, ctx.getRichFilter(), null);
        validator.throwBadRequestOnErrors();

        final RangeType rangeType = validator.validateRangeType("rangeType", request.rangeType);
        validator.throwBadRequestOnErrors();

        // Interval bounds come from the frequency, range type, duration, direction and start and
        // end dates; display type DEFAULT is requested here, while makeValues for series asserts
        // COUNT on the resulting axis.
        final TimeSeriesAxis seriesAxis = validator.validateTimeSeriesAxis("frequency", timeSeries,
                validator.validateFrequency("frequency", request.frequency),
                rangeType, request.duration, request.direction,
                request.startDate, request.endDate, ChartDisplayType.DEFAULT);

        validator.throwBadRequestOnErrors();
        assert null != seriesAxis;

        final GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx, seriesAxis);

        requestHelper.setVelocityRequestContextBaseUrl(ctx);

        // Only the series axis is checked for index warnings; the statistics live inside its
        // series.
        final Optional<IndexWarningBean> indexWarning = validator
                .indexValidator(gadgetQuery)
                .add(seriesAxis)
                .getWarning();

        // The three false flags are passed through unchanged to the series results service.
        final TimeSeriesResultsService.SeriesResults results =
                seriesResultsService.getSeriesResults(gadgetQuery, seriesAxis, false, false, false, ctx.user);

        return buildResponse(ctx, indexWarning, results);
    }

    /**
     * Builds the time-series response. Rows are time intervals plus an optional totals row, and
     * columns are the axis's series in order. Time types and interval bounds come from the
     * distinct date mappers across all series.
     */
    private ResultBean buildResponse(GadgetRequestCtx<RequestBean> ctx,
                                     Optional<IndexWarningBean> indexWarning,
                                     TimeSeriesResultsService.SeriesResults results) {
        final TimeSeriesAxis axis = results.getAxis();

        final StatAxisSortBy sortBy = StatAxisSortBy.parseOrDefault(ctx.request.sortBy);
        final StatAxisSortDirection sortDirection = StatAxisSortDirection.parseOrDefault(ctx.request.sortDirection, sortBy);

        final boolean omitTotals = "false".equals(ctx.request.showTotals);

        // Hiding totals through omitTotals drops the totals row from the interval axis, as in the
        // stat-axis path.
        final AxisBean.TimeAxisBean statAxis = AxisBean.time(axis, omitTotals, sortDirection, ctx);

        // Time-series rows are only sorted naturally, so the row total function below must never
        // be called.
        assert StatAxisSortBy.NATURAL == sortBy : ctx.request;

        applySortOrder(statAxis, sortBy, sortDirection,
                row -> {
                    throw new AssertionError();
                });

        // A series with no negative count recorded counts as zero.
        ToLongFunction<TimeSeries> negativeValues = ts -> results.getNegativeValuesCount(ts).orElse(0L);
        final AxisBean.SeriesValsAxisBean valsAxis = AxisBean.series(axis, null, null, negativeValues, jql, ctx);
        // Must follow applySortOrder so each cell row matches its interval item.
        final @NonNull StatResultCell @NonNull [] @NonNull [] values = makeValues(results, statAxis, ctx);

        final @NonNull StatResultCell @Nullable [] totalValues;
        // Same rule as the stat-axis path: hidden totals with percentages requested means totals
        // are taken from each series' total, or null when a series has none.
        if (ctx.request.showPercent && omitTotals) {
            totalValues = results.getAxis().getTimeSeries()
                    .stream()
                    .map(series -> StatResultCell.of(
                            results.getSeriesTotal(series).orElse(null),
                            series.getStatVal(), ctx))
                    .toArray(StatResultCell[]::new);
        } else {
            totalValues = null;
        }

        final TimeIntervals intervals = axis.getIntervals();
        // Series without a date mapper are skipped, and duplicates are removed, so two series
        // sharing a mapper produce one time type and one bounds bean.
        final @NonNull DateMapper[] dateMappers = axis.getTimeSeries()
                .stream()
                .map(TimeSeries::optDateMapper)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .distinct()
                .toArray(DateMapper[]::new);

        // Both arrays are built from dateMappers, so timeTypes[i] and intervalBounds[i] describe
        // the same mapper.
        final @NonNull TimeTypeBean[] timeTypes = Arrays.stream(dateMappers)
                .map(h -> TimeTypeBean.of(h, ctx))
                .toArray(TimeTypeBean[]::new);

        final @NonNull TimeIntervalsBoundsBean[] intervalBounds = Arrays.stream(dateMappers)
                .map(handler -> TimeIntervalsBoundsBean.of(handler, intervals, sortDirection, jql, ctx))
                .toArray(TimeIntervalsBoundsBean[]::new);

        // distinct means the response lists each series value once even when several series use it
        // with different statistics.
        final @NonNull SeriesValueBean[] seriesVals = axis.getTimeSeries().stream()
                .map(TimeSeries::getSeriesValue)
                .distinct()
                .map(seriesVal -> SeriesValueBean.of(seriesVal, ctx))
                .toArray(SeriesValueBean[]::new);

        // Distinct statistics across all series; ResultBean's export format lookup matches columns
        // to these by key.
        final @NonNull StatValBean[] statVals = axis.getTimeSeries().stream()
                .map(TimeSeries::getStatVal)
                .distinct()
                .map(statVal -> StatValBean.of(statVal, null, jql, ctx))
                .toArray(StatValBean[]::new);

        // Same lazy percent-of-total export as the stat-axis path, except that column items come
        // from the series value axis and shares use Percentage.of.
        Supplier<Pair<AxisBean<?>, @NonNull StatResultCell @NonNull [] @NonNull []>> exportVals = () -> {
            if (!ctx.request.showPercent) {
                return nn(Pair.of(valsAxis, values));
            }

            List<AxisItemBean<?>> exportStatVals = new ArrayList<>();
            List<IntFunction<@NonNull StatResultCell>> exportValFunc = new ArrayList<>();

            ImmutableList<TimeSeries> timeSeries = results.getAxis().getTimeSeries();

            final StatValFormat percentFormat = StatValFormat.forPercentages(2);
            // The last row of values stands for totals when totals are shown; otherwise the series
            // totals computed above are used.
            final @NonNull StatResultCell[] totalRow = defaultIfNull(totalValues, values[values.length - 1]);
            for (int s = 0; s < timeSeries.size(); s++) {
                // Keeps the series axis item, not a new statistic item, so the export header still
                // names the series.
                exportStatVals.add(valsAxis.items[s]);
                StatisticValue statVal = timeSeries.get(s).getStatVal();
                int v = s;
                exportValFunc.add((rowIndex) -> values[rowIndex][v]);
                switch (statVal.getValueType()) {
                    case ENTITY_COUNT:
                    case TIME_TRACKING:
                    case NUMERIC_VAL:
                    case TIME_DURATION:
                        switch (statVal.getTotalType()) {
                            case TOTAL_COUNT:
                            case TOTAL_SUM:
                            case SIGMA_SUM:
                                // Several series switch the percent header to its short label; a
                                // single series keeps the full label.
                                boolean useShortPercentLabel = timeSeries.size() > 1;
                                AxisItemBean.StatValAxisItemBean percentStatVal = AxisItemBean.statValPercentOfTotal(statVal, useShortPercentLabel, ctx);
                                exportStatVals.add(percentStatVal);
                                // Column total for this series, e.g. 40, is the denominator for
                                // each interval's share.
                                final Number totalValue = totalRow[s].value;
                                final boolean noTotalOrNegatives = totalValue == null || totalValue.doubleValue() == 0d ||
                                        Arrays.stream(values).map(row -> row[v].value).anyMatch(value -> value != null && value.doubleValue() < 0);
                                if (noTotalOrNegatives) {
                                    exportValFunc.add((rowIndex) -> StatResultCell.of(null, percentFormat, ctx));
                                } else {
                                    // Each interval cell becomes Percentage.of its value and the
                                    // series total, e.g. 10 of 40, shown with two decimals.
                                    exportValFunc.add((rowIndex)
                                            -> StatResultCell.of(Percentage.of(
                                            values[rowIndex][v].value,
                                            totalValue),
                                            percentFormat, ctx));
                                }
                                break;
                            default:
                                continue;
                        }
                        break;
                    default:
                        // nothing to do
                }
            }

            final int exportValsCount = exportStatVals.size();

            // Sizes match only when no series gained a percent column.
            if (exportValsCount == valsAxis.items.length) {
                return nn(Pair.of(valsAxis, values));
            } else {
                assert exportValsCount == exportValFunc.size();
                // Derives the export axis from the series axis and the interleaved series and
                // percent items.
                final AxisBean<?> exportValsAxis = AxisBean.seriesPercentVals(valsAxis, exportStatVals);

                final @NonNull StatResultCell @NonNull [] @NonNull []
                        exportRows = new @NonNull StatResultCell @NonNull [values.length] @NonNull [];

                // Every row, totals included, is rebuilt in the same column order as
                // exportStatVals.
                for (int r = 0; r < values.length; r++) {
                    final @NonNull StatResultCell @NonNull [] exportCells = exportRows[r] = new @NonNull StatResultCell[exportValsCount];
                    for (int v = 0; v < exportValFunc.size(); v++) {
                        exportCells[v] = exportValFunc.get(v).apply(r);
                    }
                }

                return nn(Pair.of(exportValsAxis, exportRows));
            }
        };

        final NegativeItemsErrorBean negativeItems = NegativeItemsErrorBean.forStatsOneD(valsAxis.items, values, ctx, ctx.request.showPercent);
        // Time-series results report no overlap, and seriesVals is sent only on this path.
        return new ResultBean(ctx, indexWarning, results,
                statAxis, valsAxis, values, totalValues, statVals, timeTypes, intervalBounds, seriesVals, exportVals,
                false, makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), jql, negativeItems);
    }

    /**
     * Builds the time-series grid: one row per interval axis item in sorted order and one cell per
     * series in axis order.
     */
    private static @NonNull StatResultCell @NonNull [] @NonNull [] makeValues(
            TimeSeriesResultsService.SeriesResults results,
            AxisBean.TimeAxisBean statAxis,
            RequestCtx ctx) {
        // Cells are built from series counts and totals only, which needs the COUNT display type.
        assert results.getAxis().getDisplayType() == ChartDisplayType.COUNT : results;

        final TimeSeriesAxis timeAxis = results.getAxis();
        final ImmutableList<TimeSeries> timeSeries = timeAxis.getTimeSeries();

        final @NonNull StatResultCell @NonNull [] @NonNull []
                result = Arrays.stream(statAxis.items)
                .map(AxisItemBean::getAxisItem)
                .map(axisItem -> {
                    final Function<TimeSeries, @Nullable Number> seriesValue;

                    // The totals row takes each series' total, or null when the series has none.
                    if (axisItem.equals(AxisItem.total())) {
                        seriesValue = series -> results.getSeriesTotal(series).orElse(null);
                    } else {
                        // Every other row is a value item whose value is the interval's position,
                        // used as an index into each series' per-interval array; a value that is
                        // not an Integer fails this cast.
                        final ValueItem<?> valueItem = (ValueItem<?>) axisItem;
                        final int index = (int) valueItem.getValue();
                        seriesValue = series -> results.getSeriesValues(series)[index];
                    }

                    // Each cell is formatted with its own series' statistic, so series with
                    // different statistics in one row keep their own formats.
                    return timeSeries.stream()
                            .map(series -> {
                                Number value = seriesValue.apply(series);
                                final StatisticValue statVal = series.getStatVal();
                                return StatResultCell.of(value, statVal, ctx);
                            }).toArray(StatResultCell[]::new);
                }).toArray(StatResultCell[][]::new);

        return result;
    }

    /**
     * Gadget preferences as received in JSON. Every field except showPercent stays an unparsed,
     * possibly null string, and the validator and parsers in this service turn them into typed
     * values.
     */
    public static final class RequestBean extends GadgetRequestBean {

        @Nullable
        public final String statType;
        @Nullable
        public final String showTotals;
        @Nullable
        public final String sortDirection;
        @Nullable
        public final String maximumRows;
        @Nullable
        public final String sortBy;

        @Nullable
        public final String rangeType;
        @Nullable
        public final String frequency;
        @Nullable
        public final String direction;
        @Nullable
        public final String duration;
        @Nullable
        public final String startDate;
        @Nullable
        public final String endDate;

        /**
         * Encoded list of statistics for the stat-axis path, read from the JSON property
         * "statValues".
         */
        @Nullable
        public final String statVals;

        /**
         * Encoded list of series, used only when statType is "time-series".
         */
        @Nullable
        public final String timeSeries;

        /**
         * Always set: defaults to false when neither flag is sent.
         */
        public final boolean showPercent;
        /**
         * Annotated for both the Codehaus and the FasterXML Jackson mappers, so either one can
         * build the bean. Note that JSON "maxRows" fills maximumRows.
         */
        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private RequestBean(
                @JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") @Nullable final String gadgetTitle,
                @JsonProperty("dashboardId") @com.fasterxml.jackson.annotation.JsonProperty("dashboardId") @Nullable final String dashboardId,
                @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") @Nullable final String richFilterId,
                @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") @Nullable final String workingQuery,
                @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") @Nullable final ActiveFiltersBean activeFilters,
                @JsonProperty("statType") @com.fasterxml.jackson.annotation.JsonProperty("statType") @Nullable final String statType,
                @JsonProperty("showTotals") @com.fasterxml.jackson.annotation.JsonProperty("showTotals") @Nullable final String showTotals,
                @JsonProperty("sortDirection") @com.fasterxml.jackson.annotation.JsonProperty("sortDirection") @Nullable final String sortDirection,
                @JsonProperty("maxRows") @com.fasterxml.jackson.annotation.JsonProperty("maxRows") @Nullable final String maximumRows,
                @JsonProperty("rangeType") @com.fasterxml.jackson.annotation.JsonProperty("rangeType") @Nullable final String rangeType,
                @JsonProperty("sortBy") @com.fasterxml.jackson.annotation.JsonProperty("sortBy") @Nullable final String sortBy,
                @JsonProperty("frequency") @com.fasterxml.jackson.annotation.JsonProperty("frequency") @Nullable final String frequency,
                @JsonProperty("direction") @com.fasterxml.jackson.annotation.JsonProperty("direction") @Nullable final String direction,
                @JsonProperty("duration") @com.fasterxml.jackson.annotation.JsonProperty("duration") @Nullable final String duration,
                @JsonProperty("startDate") @com.fasterxml.jackson.annotation.JsonProperty("startDate") @Nullable final String startDate,
                @JsonProperty("endDate") @com.fasterxml.jackson.annotation.JsonProperty("endDate") @Nullable final String endDate,
                @JsonProperty("statValues") @com.fasterxml.jackson.annotation.JsonProperty("statValues") @Nullable final String statVals,
                @JsonProperty("timeSeries") @com.fasterxml.jackson.annotation.JsonProperty("timeSeries") @Nullable final String timeSeries,
                @JsonProperty("showPercent") @com.fasterxml.jackson.annotation.JsonProperty("showPercent") @Nullable final Boolean showPercent,
                @JsonProperty("positiveOnly") @Deprecated @com.fasterxml.jackson.annotation.JsonProperty("positiveOnly") @Nullable final Boolean positiveOnly) {
            super(gadgetTitle, dashboardId, richFilterId, workingQuery, activeFilters);
            this.statType = statType;
            this.showTotals = showTotals;
            this.sortDirection = sortDirection;
            this.maximumRows = maximumRows;
            this.sortBy = sortBy;
            this.rangeType = rangeType;
            this.frequency = frequency;
            this.direction = direction;
            this.duration = duration;
            this.startDate = startDate;
            this.endDate = endDate;
            this.statVals = statVals;
            this.timeSeries = timeSeries;
            // An explicit showPercent wins; otherwise the deprecated positiveOnly flag is used,
            // and if both are null the value is false.
            this.showPercent = null != showPercent
                    ? showPercent
                    : null != positiveOnly && positiveOnly;
        }
    }

    /**
     * JSON result of both paths. statAxis lists the rows, valsAxis the columns, values holds one
     * cell row per statAxis item, and totalValues carries totals only when the totals row is
     * hidden and percentages were asked for.
     */
    public static final class ResultBean extends ExportableGadgetResultBean {

        @JsonProperty("statAxis")
        @com.fasterxml.jackson.annotation.JsonProperty("statAxis")
        public final AxisBean<?> statAxis;
        @JsonProperty("valsAxis")
        @com.fasterxml.jackson.annotation.JsonProperty("valsAxis")
        public final AxisBean<?> valsAxis;

        @JsonProperty("values")
        @com.fasterxml.jackson.annotation.JsonProperty("values")
        public final @NonNull StatResultCell @NonNull [] @NonNull [] values;
        @JsonProperty("hasOverlap")
        @com.fasterxml.jackson.annotation.JsonProperty("hasOverlap")
        public final boolean hasOverlap;
        /**
         * Omitted from the JSON when null, which happens unless showPercent is set and totals are
         * hidden.
         */
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("totalValues")
        @com.fasterxml.jackson.annotation.JsonProperty("totalValues")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @NonNull StatResultCell @Nullable [] totalValues;

        @JsonProperty("statVals")
        @com.fasterxml.jackson.annotation.JsonProperty("statVals")
        public final @NonNull StatValBean[] statVals;

        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("timeTypes")
        @com.fasterxml.jackson.annotation.JsonProperty("timeTypes")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @NonNull TimeTypeBean @Nullable [] timeTypes;
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("intervalBounds")
        @com.fasterxml.jackson.annotation.JsonProperty("intervalBounds")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @NonNull TimeIntervalsBoundsBean @Nullable [] intervalBounds;
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("seriesVals")
        @com.fasterxml.jackson.annotation.JsonProperty("seriesVals")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @NonNull SeriesValueBean @Nullable [] seriesVals;
        /**
         * Null when there are no negative values to report; then it is neither serialized nor
         * added as an export warning.
         */
        @Nullable
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("negativeItemsError")
        @com.fasterxml.jackson.annotation.JsonProperty("negativeItemsError")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final NegativeItemsErrorBean negativeItems;

        /**
         * Stores the fields and gives the base class an export callback. The callback reads the
         * export supplier only when it runs, so percent columns are never built for a plain
         * response.
         */
        protected ResultBean(GadgetRequestCtx<RequestBean> ctx,
                             Optional<IndexWarningBean> indexWarning,
                             IssuesGadgetResults results,
                             AxisBean<?> statAxis,
                             AxisBean<?> valsAxis,
                             @NonNull StatResultCell @NonNull [] @NonNull [] values,
                             @NonNull StatResultCell @Nullable [] totalValues,
                             @NonNull StatValBean[] statVals,
                             @NonNull TimeTypeBean @Nullable [] timeTypes,
                             @NonNull TimeIntervalsBoundsBean @Nullable [] intervalBounds,
                             @NonNull SeriesValueBean @Nullable [] seriesVals,
                             Supplier<Pair<AxisBean<?>, @NonNull StatResultCell @NonNull [] @NonNull []>> getExportOnly,
                             boolean hasOverlap,
                             Msg title, JqlHelper jql,
                             @Nullable NegativeItemsErrorBean negativeItems) {
            // The callback gets self in order to read negativeItems, which is assigned only after
            // this super call returns.
            super(ctx, indexWarning, results, jql, GADGET_TYPE, title, (builder, self) -> {
                // An absent or unparsable maxRows preference defaults to 50 rows.
                final int maxRows = defaultIfNull(
                        tryParseInt(ctx.request.maximumRows), 50);

                // Either the on-screen axis and grid, or the versions with the percent columns
                // added.
                final Pair<AxisBean<?>, @NonNull StatResultCell @NonNull [] @NonNull []> exportOnly = getExportOnly.get();

                final AxisBean<?> exportValsAxis = exportOnly.getLeft();
                final @NonNull StatResultCell @NonNull [] @NonNull [] exportValues = exportOnly.getRight();

                // One format per export column: percent columns use a two-decimal percentage
                // format, and other columns use the pdfFormat of the StatValBean with the same
                // key. Every export item must be a NegativeValuesAxisItemBean with a key present
                // in statVals, or the cast or get() fails.
                final ValueFormatBean[] formatRow = Arrays.stream(exportValsAxis.items)
                        .map(AxisItemBean.NegativeValuesAxisItemBean.class::cast)
                        .map(item -> {
                            if ("stat-val-percent-of-total".equals(item.type)) {
                                return StatValFormat.forPercentages(2).toJson(ctx);
                            } else {
                                return Arrays.stream(statVals)
                                        .filter(sv -> sv.key.equals(item.statValKey))
                                        .findFirst()
                                        .get()
                                        .pdfFormat;
                            }
                        })
                        .toArray(ValueFormatBean[]::new);

                // Limits exported rows to the indexes that getRestrictedIndexes picks for maxRows;
                // a null result means all rows are exported in order.
                final int[] rowIndexes = ifNullGet(
                        AbstractGadgetService.getRestrictedIndexes(statAxis, maxRows),
                        () -> IntStream.range(0, statAxis.items.length).toArray());

                final int[] colsIndexes = IntStream.range(0, exportValsAxis.items.length).toArray();
                // Every row shares the same format row array, since a column's format does not
                // depend on the row.
                final ValueFormatBean[][] formats = new ValueFormatBean[rowIndexes.length][];
                Arrays.fill(formats, formatRow);

                final GadgetExportData.StatsTableData table =
                        new GadgetExportData.StatsTableData(null, statAxis, exportValsAxis,
                                exportValues, rowIndexes, colsIndexes, formats);

                builder.withStatTable(table);
                // Adds the negative-values error as an export warning only when one exists.
                Optional.ofNullable(((ResultBean) self).negativeItems).ifPresent(builder::addWarning);
            });
            this.statAxis = statAxis;
            this.valsAxis = valsAxis;
            this.values = values;
            this.totalValues = totalValues;
            this.statVals = statVals;
            this.timeTypes = timeTypes;
            this.intervalBounds = intervalBounds;
            this.seriesVals = seriesVals;
            this.negativeItems = negativeItems;
            this.hasOverlap = hasOverlap;
        }

        /**
         * Adds row, column and cell counts to the log line before the base class details, e.g. "12
         * rows, 2 cols, 24 values, ".
         */
        @Override
        public StringBuilder appendLogInfo(StringBuilder sb) {
            sb.append(statAxis.items.length).append(" rows, ");
            // The column count is logged only when there is more than one statistic.
            if (statVals.length > 1) {
                sb.append(statVals.length).append(" cols, ");
            }
            sb.append(Arrays.stream(values).flatMap(row -> Arrays.stream(nn(row))).count())
                    .append(" values, ");
            return super.appendLogInfo(sb);
        }

    }
}
