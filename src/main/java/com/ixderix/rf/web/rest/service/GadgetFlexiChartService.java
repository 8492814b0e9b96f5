/*
 * Answers a chart gadget request by validating the requested statistic axis, statistic value and
 * optional split, running either a one-dimensional or a two-dimensional statistics query, and
 * turning the results into a JSON result bean. computeStatistics is the entry point. It first
 * rewrites a date-only request into an explicit date statType and layout, then picks between the
 * 1D path (one statistic column over a date axis or an item axis) and the 2D path (a statistic
 * axis crossed with split slices). Each path has its own buildResponse overload, which fills a
 * cell matrix through makeValues or makeDateValues. ResultBean's constructor also hands the base
 * class a callback that derives chart and table export data from that same matrix, choosing
 * between a slices branch and a pie-style branch.
 */
package com.ixderix.rf.web.rest.service;

import static com.ixderix.rf.util.Utils.defaultIfNull;
import static com.ixderix.rf.util.Utils.getLogger;
import static com.ixderix.rf.util.Utils.nn;
import static com.ixderix.rf.util.Utils.tryParseInt;
import static com.ixderix.rf.util.Utils.unique;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.Iterators;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.oned.Stats1dResultsService;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults.Column;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults.Row;
import com.ixderix.rf.collect.twod.Stats2dResultsService;
import com.ixderix.rf.collect.twod.Stats2dResultsService.Stats2dResults;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.SimpleStatAxis;
import com.ixderix.rf.stats.axis.SingleDateStatAxis;
import com.ixderix.rf.stats.axis.SplitTypeStatAxis;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.OtherItem;
import com.ixderix.rf.stats.axis.item.SingletonItem;
import com.ixderix.rf.stats.axis.item.TotalItem;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.base.StatAxisSortBy;
import com.ixderix.rf.stats.base.StatAxisSortDirection;
import com.ixderix.rf.stats.date.BarChartLayout;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.RangeType;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.stats.split.Slice;
import com.ixderix.rf.stats.split.SplitType;
import com.ixderix.rf.stats.split.SplitTypeNone;
import com.ixderix.rf.stats.split.SplitTypeSmartFilter;
import com.ixderix.rf.stats.type.SimpleStatType;
import com.ixderix.rf.stats.type.StatType;
import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.ColorConstants;
import com.ixderix.rf.util.data.Percentage;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData.ChartData;
import com.ixderix.rf.web.rest.base.GadgetExportData.ChartLegendType;
import com.ixderix.rf.web.rest.base.GadgetExportData.ChartUnitsBean;
import com.ixderix.rf.web.rest.base.GadgetExportData.StatsTableData;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;
import com.ixderix.rf.web.rest.beans.ActiveFiltersBean;
import com.ixderix.rf.web.rest.beans.TimeTypeBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean.SplitAxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean.StatTypeAxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean.StatValsAxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean.TimeAxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisItemBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisItemBean.StatValAxisItemBean;
import com.ixderix.rf.web.rest.beans.gadget.ExportableGadgetResultBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.beans.gadget.IndexWarningBean;
import com.ixderix.rf.web.rest.beans.gadget.NegativeItemsErrorBean;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;
import com.ixderix.rf.web.rest.beans.gadget.StatValBean;
import com.ixderix.rf.web.rest.beans.gadget.TimeIntervalsBoundsBean;
import com.ixderix.rf.web.rest.beans.gadget.ValueFormatBean;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableObject;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is a combined Two-Dimension gadget combining both a one-dimensional stats chart
 * and a two-dimensional split chart.
 */
@JiraComponent
@Profile("jira")
public final class GadgetFlexiChartService extends AbstractGadgetService {
    private static final Logger log = getLogger(GadgetFlexiChartService.class);
    /**
     * Gadget type key passed to the base result bean with every response built here.
     */
    private static final String GADGET_TYPE = "flexi-chart";
    /**
     * Message key for the fallback title; both buildResponse overloads pass it to makeGadgetTitle.
     */
    protected static final Msg DEFAULT_GADGET_TITLE = Msg.of("com.ixderix.qrf.stats.flexi-chart.gadget.title");

    /**
     * Max number of slices supported in chart.
     */
    public static final int MAX_SLICES = 100;
    /**
     * Default value used when the number of slices is omitted in the config.
     */
    public static final int DEFAULT_SLICES = 10;

    /**
     * Runs the single-column query used when no real split is requested.
     */
    private final Stats1dResultsService stats1dResultsService;
    /**
     * Runs the statistic-axis-by-split query used when a 2D layout and a real split type are both
     * present.
     */
    private final Stats2dResultsService stats2dResultsService;

    /**
     * The request helper and JQL helper go to the base class; this class later reads them as
     * requestHelper and jql.
     */
    @Autowired
    public GadgetFlexiChartService(final RequestContextHelper requestHelper, final JqlHelper jql,
            final Stats1dResultsService stats1dResultsService, final Stats2dResultsService stats2dResultsService) {
        super(requestHelper, jql);
        this.stats1dResultsService = stats1dResultsService;
        this.stats2dResultsService = stats2dResultsService;
    }

    /**
     * Validation runs in a fixed order: statistic axis, then statistic value, then query and
     * split. Each throwBadRequestOnErrors call sits before the first use of the values it guards,
     * so later steps never see an axis or value that failed checks. The result then comes from the
     * 1D or the 2D buildResponse.
     */
    public ResultBean computeStatistics(final GadgetRequestCtx<RequestBean> ctx)
            throws SearchException, BadRequestException {
        final PreferencesValidator validator = ctx.validator;
        final RequestBean ctxRequest = ctx.request;
        // Time-series statistics are not served by this method; the assertion documents that
        // callers route them elsewhere.
        assert !"time-series".equals(ctxRequest.statType) : ctxRequest;
        final RichFilterDef richFilter = ctx.richFilter;
        final String dateKey = ctxRequest.dateMapperKey;
        final RequestBean request;
        // A request that names a date field but no statType is turned into a date statistic. For
        // example, dateFieldId "created" becomes statType "date:created", while a key starting
        // with "sla" is used unchanged. With a real split (anything but blank or "none"), a null
        // layout becomes "stacked-bar" and "clustered" becomes "clustered-bar"; without one the
        // layout is "bar".
        if (isNotBlank(dateKey) && isBlank(ctxRequest.statType)) {
            final String newStatType = dateKey.startsWith("sla") ? dateKey : ("date:" + dateKey);
            final String newLayout;
            if (isNotBlank(ctxRequest.splitStatType) && !ctxRequest.splitStatType.equals("none"))
                newLayout = ctxRequest.layout == null ? "stacked-bar"
                        : ctxRequest.layout.replace("stacked", "stacked-bar").replace("clustered", "clustered-bar");
            else newLayout = "bar";
            // The copy keeps every other request field, so only statType and layout differ from
            // what the client sent.
            request = new RequestBean(ctxRequest, newStatType, newLayout);
        } else
            request = ctxRequest;
        final StatAxis<?> statAxis;
        // Date and SLA statistics build a time axis from the frequency, range type, duration,
        // direction, start and end dates, and display type. The layout is checked and errors are
        // thrown before the range type, so a bad layout stops the request before any axis is
        // built.
        if (request.statType != null && (request.statType.startsWith("date:") || request.statType.startsWith("sla:"))) {
            validator.validateFlexiChartIntervalLayout("layout", request.layout);
            // Stops here with a bad-request error when the layout check recorded problems.
            validator.throwBadRequestOnErrors();
            final RangeType rangeType = validator.validateRangeType("rangeType", request.rangeType);
            statAxis = validator.validateDateTimeAxis("frequency", //
                    validator.validateDateMapper("dateFieldId", request.dateMapperKey),
                    validator.validateFrequency("frequency", request.frequency),
                    rangeType, request.duration, request.direction, request.startDate, request.endDate,
                    validator.validateChartDisplayType("operation", request.displayType));
        } else {
            // Every non-date statistic must be a SimpleStatType. Once validation has passed, any
            // other kind is treated as a programming error and raises AssertionError, not a
            // bad-request response.
            final StatType statType = validator.validateStatType("statType", request.statType, richFilter);
            validator.throwBadRequestOnErrors();
            assert statType != null;
            if (!(statType instanceof SimpleStatType))
                throw new AssertionError(statType);
            statAxis = ((SimpleStatType) statType).getSimpleStatAxis();
        }
        // Stat value
        final StatisticValue statVal = validator.validateFlexiChartStatVal("statValues", request.statVals, richFilter,
                statAxis);
        // This second check covers the statistic type and the statistic value together, so the
        // non-null assertions below hold on every path that reaches them.
        validator.throwBadRequestOnErrors();
        assert statAxis != null : request;
        assert statVal != null : request;
        // JQL
        final GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx, statAxis);
        // Valid statType, Ok, let's start
        requestHelper.setVelocityRequestContextBaseUrl(ctx);
        // Select valid layout
        final boolean is2D = validator.validate2DChart("layout", request.layout);
        // Split type is valid test
        final SplitType splitType = is2D ? validator.validateSplitType("splitStatType", //
                request.splitStatType, richFilter, statAxis) : null;
        // The 2D path needs both a layout accepted as 2D and a split type other than the "none"
        // singleton. A 2D layout with no real split falls through to the 1D path.
        if (splitType != null && splitType != SplitTypeNone.SINGLETON) {
            // Checks the requested split slice count against a default of DEFAULT_SLICES and the
            // range 1 to MAX_SLICES, that is 1 to 100.
            validator.validateMaxSlices("splitSlices", //
                    request.splitSliceCount, DEFAULT_SLICES, 1, MAX_SLICES);

            // Fill the SplitTypeStatAxis
            final SplitTypeStatAxis splitAxis = splitType.makeStatAxis();
            // Validate index
            final Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery) //
                    .add(splitAxis).add(statAxis).add(statVal).getWarning();

            // The split axis, statistic axis and statistic value are also fed to the index
            // validator first, so its warning can travel with the response.
            final Stats2dResults<?, ?> stats2dResults = this.stats2dResultsService //
                    .getStats2dResults(//
                            gadgetQuery, //
                            statAxis, //
                            splitAxis, //
                            statVal, false, ctx.user);
            // The raw cast lets this call reach the overload typed for integer time or item
            // columns and Slice rows.
            return buildResponse(ctx, indexWarning, (Stats2dResults) stats2dResults, request.layout);
        } else {
            // Validate index
            final Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery).add(statAxis).add(statVal).getWarning();

            // The query is given exactly one statistic value. The 1D buildResponse depends on
            // this, because it expects a single column.
            final Stats1dResults<?> stats1dResults = this.stats1dResultsService //
                    .getStats1dResults(//
                            gadgetQuery, statAxis, Collections.singletonList(statVal), false, ctx.user);
            // A null isExport counts as false, so export-only truncation and reversed ordering
            // apply only when the client sends true.
            return buildResponse(ctx, indexWarning, stats1dResults, request.layout, Boolean.TRUE.equals(request.isExport));
        } 

    }

    /**
     * Produces either a time-axis response, with one slice per interval, or an item-axis response
     * whose rows are [value, table percent, chart percent]. On export, the item axis can be cut
     * down to the largest items plus an "Other" bucket.
     */
    @SuppressWarnings("null")
    private <T> ResultBean buildResponse(final GadgetRequestCtx<RequestBean> ctx,
            final Optional<IndexWarningBean> indexWarning, final Stats1dResults<T> stats1dResults, final String chartLayout, boolean isExport) {
        final Column column;
        final StatisticValue statVal;
        {
            // The unique collector yields the single column. If it yields none, the method fails
            // with an AssertionError that names the results and the context.
            final Optional<Column> uniqueColumn = stats1dResults.getColumns().stream().collect(unique());
            column = uniqueColumn.orElseThrow(() -> new AssertionError(stats1dResults + " @ " + ctx));
        }
        statVal = column.getStatVal();
        final StatValBean statValBean = StatValBean.of(statVal, null, jql, ctx);
        final StatAxis<T> resultsStatAxis = stats1dResults.getStatAxis();
        // On a date axis, values are laid out per interval through makeValues and given a single
        // split slice of type "none".
        if (resultsStatAxis instanceof SingleDateStatAxis) {
            final SingleDateStatAxis timeAxis = (SingleDateStatAxis) resultsStatAxis;

            final ChartDisplayType displayType = timeAxis.getDisplayType();
            // Time intervals
            final TimeAxisBean intervalsBean = AxisBean.time(timeAxis, false, ctx);

            // One single slice
            final SplitAxisBean slicesBean = AxisBean.split(SplitTypeNone.SINGLETON, statVal, displayType, null,
                    Stream.empty(), false, this.jql, ctx);

            // Max values with issue count
            final StatResultCell[][] values = makeValues((Stats1dResults<Integer>) stats1dResults, statVal, displayType,
                    ctx);

            // TimeType definition
            final TimeTypeBean timeType = TimeTypeBean.of(timeAxis, ctx);

            // The interval bounds go into the response so that the client can label the time
            // range.
            final TimeIntervalsBoundsBean bounds = TimeIntervalsBoundsBean.of(timeAxis, this.jql, ctx);

            // statAxis is passed as null and slices is non-null, so ResultBean's export callback
            // takes its slices branch and treats the intervals as the item axis.
            return new ResultBean(ctx, indexWarning, stats1dResults, values, statValBean, null, null,
                    false, null, null, null, timeType, intervalsBean, slicesBean, bounds, displayType,
                    makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), this.jql, chartLayout);
        } else {

            // statType
            boolean hasNegatives = false;

            // One percentage format serves both percentage columns and the export table.
            final StatValFormat percentFormat = StatValFormat.forPieChartPercentage();

            // Maps each axis item to its raw value, including the total row and, after truncation,
            // the synthetic Other item. Both the sort lookup and the cell building read from this
            // map.
            final Map<AxisItem<T>, Number> rowValues = new HashMap<>();
            // Rows that will be charted, in the order the results returned them. Truncation may
            // replace the list, which is why it is not final.
            List<AxisItem<T>> axisItems = new ArrayList<>();
            // Corresponds to the sum of the values from the slices, for the graph
            double itemsSum = 0;
            // Corresponds to the sum of the values from the "total" row, for the actual "total" number in the table
            double total = 0;

            // Rows with a null value are skipped entirely. The total row is stored but not
            // charted. Zero-valued rows are dropped from the chart, while negatives are kept and
            // flagged. Example: A=5, B=0, C=3, total=8 gives axisItems [A, C], itemsSum 8 and
            // total 8.
            for (final Row<T> row : stats1dResults.getRows()) {
                final AxisItem<T> item = row.getAxisItem();
                final Number rowValue = row.getStatValue(statVal);
                if (null == rowValue)
                    continue;
                final double v = rowValue.doubleValue();
                rowValues.put(item, rowValue);
                if (TotalItem.SINGLETON == item) {
                    total = v;
                    continue;
                }
                if (v != 0) {
                    itemsSum += v;
                    axisItems.add(item);
                }
                if (v < 0) {
                    hasNegatives = true;
                }
            }

            // Order exported results similarly to gadget display
            boolean isReversed = Boolean.TRUE.toString().equals(ctx.request.reverseSortOrder);

            // Only exports are capped; the live gadget receives every non-zero item.
            if (isExport) {
                // get max size for graph display
                final Integer sliceCountParam = defaultIfNull(tryParseInt(ctx.request.sliceCount), DEFAULT_SLICES);
                // Clamps the requested count to the range 2 to MAX_SLICES+1. A null parse falls
                // back to DEFAULT_SLICES. For example, "500" gives 101, "1" gives 2 and "10" gives
                // 10. The floor of 2 leaves room for at least one real item plus Other.
                final int maxRows = max(2, min(MAX_SLICES + 1, sliceCountParam));
                // Truncation happens only when there are more items than maxRows. Example: 15
                // items with maxRows 10 keep the 9 largest and fold the other 6 into Other, giving
                // 10 entries.
                if (axisItems.size() > maxRows) {
                    // get ordered item list limited to maxRows
                    // Base order on total first
                    final Comparator<AxisItem<T>> totalSorter = Comparator.comparingDouble(i -> nn(rowValues.get(i)).doubleValue());
                    // Picks the maxRows-1 largest values, or the smallest when the sort is
                    // reversed. The result is a set, so it decides membership only; the kept items
                    // are still listed in their original result order below.
                    final Set<AxisItem<T>> selectedItems = axisItems.stream()//
                            .sorted(isReversed ? totalSorter : totalSorter.reversed())//
                            .limit(maxRows - 1).collect(Collectors.toSet());
                    final List<AxisItem<T>> limitedItems = new ArrayList<>(maxRows);
                    final List<AxisItem<T>> nullValItems = new ArrayList<>();
                    double sumUnselected = 0;
                    // Walking the original list preserves result order. Selected singleton items
                    // are held back and placed after Other, and each unselected value is added to
                    // Other's sum.
                    for (final AxisItem<T> item : axisItems) {
                        if (selectedItems.contains(item)) {
                            // move singleton items to end of list
                            if (item instanceof SingletonItem) {
                                nullValItems.add(item);
                            } else {
                                limitedItems.add(item);
                            }
                        } else {
                            sumUnselected += nn(rowValues.get(item)).doubleValue();
                        }
                    }
                    // Other is appended after the regular selected items and before the held-back
                    // singletons. Its value is stored in rowValues so that sorting and cell
                    // building can find it.
                    final OtherItem<T> otherLabel = AxisItem.other();
                    limitedItems.add(otherLabel);
                    rowValues.put(otherLabel, sumUnselected);
                    limitedItems.addAll(nullValItems);
                    // Table row order list
                    axisItems = limitedItems;
                }
            }
            // Any non-date axis here is assumed to be a SimpleStatAxis; a different axis type
            // fails with a ClassCastException.
            final SimpleStatAxis<T> axis = (SimpleStatAxis<T>) resultsStatAxis;
            // Datas
            final StatTypeAxisBean<T> statAxis = AxisBean.pieChartAxis(axis, axisItems.stream(), jql, ctx);

            // Order slices
            final StatAxisSortBy sortBy = defaultIfNull(StatAxisSortBy.tryParse(ctx.request.sortBy), StatAxisSortBy.TOTAL);


            // The reversed direction is used only for exports. Otherwise the sort key's default
            // direction applies even when reverseSortOrder is "true", because the live gadget does
            // its own ordering.
            final StatAxisSortDirection direction;
            if (isExport && isReversed) {
                direction = sortBy.getReversedSortDirection();
            } else {
                direction = sortBy.defaultSortDirection;
            }

            // Looks up each item bean's value by its axis item, so the Other item added during
            // truncation sorts by its summed value.
            final Function<AxisItemBean<T>, @Nullable Number> rowValueFunc = row -> rowValues.get(row.axisItem);
            // The value rows below are built in whatever order statAxis.items has after this call.
            applySortOrder(statAxis, sortBy, direction, rowValueFunc);

            // Fills missing colors after sorting, so palette colors are handed out in the final
            // display order.
            generateColors(statAxis.items, ColorConstants.PIE_CHART_COLORS);

            // Effectively final copies, so the lambda below can capture these values.
            final double totalForChart = itemsSum;
            final double totalForTable = total;
            final boolean restrictPieChartValues = hasNegatives;
            // Each row is [value, percent of the total row, percent of the charted sum]. Example:
            // value 3, total row 10, charted items summing to 12 gives 30% and 25%. When any item
            // is negative, both percentages are null, because shares would not add up.
            final StatResultCell[][] values = Arrays.stream(statAxis.items) //
                    .map(AxisItemBean::getAxisItem) //
                    .map(i -> {
                        final Number value = rowValues.get(i);
                        final Percentage tableValPercent = restrictPieChartValues ? null : Percentage.of(value, totalForTable);
                        final Percentage pieChartValPercent = restrictPieChartValues ? null : Percentage.of(value, totalForChart);  
                        // value, value percent, chart percent
                        return new StatResultCell[] {StatResultCell.of(value, statVal, ctx), StatResultCell.of(tableValPercent, percentFormat, ctx), StatResultCell.of(pieChartValPercent, percentFormat, ctx)};
                    }) //
                    .toArray(StatResultCell[][]::new);

            // Reads the total row's value; this is null when the results had no total row or its
            // value was null.
            final StatResultCell totalValAsStringNode = StatResultCell.of(rowValues.get(AxisItem.total()), statVal, ctx);

            final StatValsAxisBean valsAxis = AxisBean.pieChartStatVals(statVal, statValBean, ctx);
            // The bean receives hasNegatives and decides for itself whether the pie-chart warning
            // applies.
            NegativeItemsErrorBean negativeItemsBean = NegativeItemsErrorBean.forPieChart(hasNegatives, statVal, jql, statValBean, ctx);

            // Passing slices as null sends ResultBean's export callback into its pie-style branch,
            // which reads valsAxis and percentFormat from this call.
            return new ResultBean(ctx, indexWarning, stats1dResults, values, statValBean,
                    statAxis, valsAxis, stats1dResults.hasOverlap(), totalValAsStringNode, percentFormat,
                    negativeItemsBean, null, null, null, null, null,
                    makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), this.jql, chartLayout);
        }
    }

    /**
     * Make the values for simple Date x Statistic type.
     *
     * @param results   The 1D results.
     * @param statVal   The operation definition
     * @param ctx       Current request context
     * @return The array of values in the order of the {@code axis}.
     */
    private static StatResultCell[][] makeValues(final Stats1dResults<Integer> results, final StatisticValue statVal,
            final ChartDisplayType displayType, final RequestCtx ctx) {
        // The results must come from a single-date axis. The returned matrix has one slice (index
        // 0), with each interval's value plus a separate initial value and total.
        final SingleDateStatAxis timeAxis = (SingleDateStatAxis) results.getStatAxis();
        final int intervalCount = timeAxis.getIntervals().getCount();
        final Number[] values = new Number[intervalCount];
        // The holders stay null until their row is seen; a seen row with a null value becomes
        // Optional.empty(). This tells a missing row apart from a present but empty one. Final
        // references let the lambdas below read them.
        final MutableObject<Optional<Number>> initialHolder = new MutableObject<>();
        final MutableObject<Optional<Number>> totalHolder = new MutableObject<>();
        for (final Row<Integer> row : results.getRows()) {
            final AxisItem<Integer> axisItem = row.getAxisItem();
            final @Nullable Number value = row.getStatValue(statVal);
            // The total row carries the value over the whole range. It is held apart so that it
            // never lands in an interval slot.
            if (axisItem.equals(AxisItem.total())) {
                totalHolder.setValue(ofNullable(value));
                continue;
            }
            assert axisItem instanceof ValueItem : row;
            final Integer intervalIndex = ((ValueItem<Integer>) axisItem).getValue();
            assert intervalIndex.intValue() < intervalCount : row;
            // A negative interval index marks the value before the first interval, used as the
            // starting point for cumulative displays.
            if (intervalIndex.intValue() < 0) {
                initialHolder.setValue(ofNullable(value));
                continue;
            }
            // Intervals with no row keep a null slot, which later reads as an empty Optional.
            values[intervalIndex.intValue()] = value;
        }
        // A missing initial row is accepted unless the display type is TOTAL and there were hits;
        // in either case it becomes empty.
        if (null == initialHolder.getValue()) {
            assert displayType != ChartDisplayType.TOTAL || results.getHitCount() == 0 : results.getRows() + " @ " + timeAxis;
            initialHolder.setValue(Optional.empty());
        }
        // A missing total row is expected only when the query matched nothing; it becomes empty so
        // that the lookup below never returns null.
        if (null == totalHolder.getValue()) {
            assert results.getHitCount() == 0 : results.getRows() + " @ " + timeAxis;
            totalHolder.setValue(Optional.empty());
        }

        // Produce value by instant index function
        final IntFunction<IntFunction<Optional<Number>>> valueIndexValueFunc = //
                idx -> {
                    // Only slice index 0 exists, matching the slice count of 1 passed below.
                    assert idx == 0 : idx;
                    return i -> ofNullable(values[i]);
                };
        // Value before the first interval
        final IntFunction<Optional<Number>> valueInitialFunc = idx -> {
            assert idx == 0 : idx;
            return nn(initialHolder.getValue());
        };
        final IntFunction<Optional<Number>> valueTotalFunc = idx -> {
            assert idx == 0 : idx;
            return nn(totalHolder.getValue());
        };
        // Hands the per-interval, initial and total lookups to the shared builder, using the same
        // statistic value for the single slice.
        return makeDateValues(intervalCount, 1/* No option slices */, i -> statVal,
                valueIndexValueFunc, valueInitialFunc, valueTotalFunc, displayType, ctx);
    }

    /**
     * Builds the split response. Rows are split slices, and columns are either time intervals or
     * statistic axis items. Slices whose total is zero are dropped unless the slice asks to be
     * kept.
     */
    private ResultBean buildResponse(final GadgetRequestCtx<RequestBean> ctx,
            final Optional<IndexWarningBean> indexWarning, final Stats2dResults<Integer, Slice> stats2dResults, final String chartLayout) {
        // In 2D results the Y axis is always the split axis built in computeStatistics, so this
        // cast matches how the query was run.
        final SplitTypeStatAxis splitAxis = (SplitTypeStatAxis) stats2dResults.getY();
        final SplitType splitType = splitAxis.getSplitType();
        final StatisticValue statVal = stats2dResults.getStatVal();
        // remove empty slices unless the slice must be kept
        List<@NonNull Slice> slices = stats2dResults.getRows()//
                .stream()//
                .filter(r -> !AxisItem.total().equals(r))//
                .map(r -> (ValueItem<Slice>) r)//
                .filter(vi -> {
                    // A slice flagged keepEmptySlice stays regardless of value. Any other slice
                    // stays only if its total-column value exists and is non-zero; a missing value
                    // counts as zero.
                    if (vi.getValue().keepEmptySlice()) return true;
                    final boolean nonZero = stats2dResults.getValue(AxisItem.total(), vi).map(f -> f.doubleValue() != 0d)
                            .orElse(Boolean.FALSE);
                    return nonZero;
                })
                .map(ValueItem::getValue)//
                // Slices
                .collect(Collectors.toList());
        // add default empty slices
        if (slices.isEmpty())
            slices = splitType.getEmptySlices();
        // Overlap is reported only when the split type can overlap and the results actually show
        // overlapping rows.
        final boolean slicesOverlap = splitAxis.canHaveOverlap() && stats2dResults.hasRowsOverlap();
        final StatValBean statValBean = StatValBean.of(statVal, null, this.jql, ctx);
        // Stat values
        final StatAxis<?> xAxis = stats2dResults.getX();
        final ChartDisplayType displayType;
        final TimeAxisBean intervalsBean;
        final TimeTypeBean timeType;
        final TimeIntervalsBoundsBean bounds;
        final SplitAxisBean slicesBean;
        final StatResultCell[][] values;
        final StatTypeAxisBean<Integer> statAxis;
        // A date X axis produces intervals, a time type and bounds, with rows built per slice plus
        // a trailing total row.
        if (xAxis instanceof SingleDateStatAxis) {
            final SingleDateStatAxis timeAxis = (SingleDateStatAxis) xAxis;
            displayType = timeAxis.getDisplayType();
            // Leaving statAxis null makes the export callback use the interval axis and keep the
            // values untransposed.
            statAxis = null;

            // Time intervals
            intervalsBean = AxisBean.time(timeAxis, false, ctx);

            // TimeType definition
            timeType = TimeTypeBean.of(timeAxis, ctx);

            bounds = TimeIntervalsBoundsBean.of(timeAxis, this.jql, ctx);

            // Slices of the Y axis
            slicesBean = AxisBean.split(splitType, statVal, displayType, null, slices.stream(), slicesOverlap, this.jql, ctx);

            // Values
            values = makeDateValues(stats2dResults, slices, statVal, displayType, ctx);
        } else {
            // Otherwise the X axis is a simple statistic axis whose columns become statAxis items.
            // The time fields stay null.
            @SuppressWarnings("unchecked")
            final SimpleStatAxis<Integer> simpleStatAxis = (SimpleStatAxis<Integer>) xAxis;
            displayType = null;
            // Time intervals
            intervalsBean = null;
            // TimeType definition
            timeType = null;

            bounds = null;

            // Totals are kept on the X axis, so the total column appears in both the table and the
            // values.
            final boolean omitTotals = false;
            // X Axis of the stat values
            statAxis = AxisBean.simpleStatAxis(simpleStatAxis, stats2dResults.getColumns().stream(), omitTotals, this.jql, ctx);

            // Unlike the date case, the split's display name is passed as the slice axis label and
            // no display type is given.
            slicesBean = AxisBean.split(splitType, statVal, null, splitType.getDisplayName().get(ctx), slices.stream(), slicesOverlap, this.jql, ctx);

            // Rows follow the slice bean's items and columns follow statAxis items, which is why
            // the export callback transposes them.
            values = makeValues(stats2dResults, statAxis, slicesBean, ctx);
        }

        // True when any non-null cell holds a negative value; null rows and null cell values are
        // ignored.
        boolean hasNegatives = Arrays.stream(values).filter(v -> v != null)
                .anyMatch(value->Arrays.stream(nn(value)).anyMatch(v -> (v.getValue() != null && nn(v.getValue()).doubleValue() < 0.0)));

        // Negative values are not flagged for smart-filter splits; for every other split type they
        // raise the bar-chart warning.
        NegativeItemsErrorBean negativeItemsBean = NegativeItemsErrorBean.forBarChart(hasNegatives && !(splitType instanceof SplitTypeSmartFilter), statVal, jql, statValBean, ctx);
        // Passing a non-null slices bean sends the export callback into its slices branch.
        return new ResultBean(ctx, indexWarning, stats2dResults, values, statValBean, statAxis, null, slicesOverlap, null, null, negativeItemsBean,
                timeType, intervalsBean, slicesBean, bounds, displayType,
                makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), this.jql, chartLayout);
    }

    /**
     * Build the value matrix for simple x Statistic x Split type.
     *
     * @param result    The 2D results.
     * @param xAxis     The table column, same as the Stat.
     * @param yAxis     The table rows.
     * @param ctx       The ctx for user language.
     * @return The array of values in the order of the X and Y axis.
     */
    private static <X, Y> StatResultCell[][] makeValues(final Stats2dResults<X, Y> result, final AxisBean<X> xAxis,
            final AxisBean<Y> yAxis, final RequestCtx ctx) {
        // Builds one row per Y item and one cell per X item, with the cell value looked up at (x,
        // y). Example: 3 slices by 4 columns gives 3 arrays of 4 cells, and a missing value gives
        // a cell with a null value.
        final StatisticValue statVal = result.getStatVal();
        return Arrays.stream(yAxis.items).map(i -> i.getAxisItem()).map(
                y -> Arrays.stream(xAxis.items).map(i -> i.getAxisItem()).map(x -> makeCell(statVal, result.getValue(x, y).orElse(null), ctx)).toArray(StatResultCell[]::new))
                .toArray(StatResultCell[][]::new);
    }

    /**
     * Make values for Date x Statistic x split type.
     *
     * @param results        The 2D results.
     * @param slices         The slices values.
     * @param statVal        The operation definition
     * @param ctx            Current request context
     * @return The array of values in the order of the X and Y axis.
     */
    private static StatResultCell[][] makeDateValues(final Stats2dResults<Integer, Slice> results, final List<@NonNull Slice> slices,
            final StatisticValue statVal, final ChartDisplayType displayType, final RequestCtx ctx) {
        // Like the 1D makeValues, but each slice gets its own row, with the total series after the
        // last slice. The slice index passed to the lookups is a position in sliceItems.
        final SingleDateStatAxis timeAxis = (SingleDateStatAxis) results.getX();
        final int intervalCount = timeAxis.getIntervals().getCount();
        // Values times total slice
        final List<@NonNull AxisItem<Slice>> sliceItems = new ArrayList<>(slices.size() + 1);
        for (final Slice slice : slices) {
            // Wraps each kept slice as an axis item, so that results can be looked up by (interval
            // item, slice item).
            sliceItems.add(AxisItem.optionValue(slice));
        }
        // Adding the total last makes the final index return per-interval totals. With 3 slices,
        // indexes 0 to 2 are slices and index 3 is the total.
        sliceItems.add(AxisItem.total());

        // Coordinate helpers
        final AxisItem<Integer>[] timeItems = new @Nullable AxisItem[intervalCount];
        // These hold the column items, not values: the initial column and the total column. Null
        // means not seen, and empty means absent.
        final MutableObject<Optional<AxisItem<Integer>>> initialHolder = new MutableObject<>();
        final MutableObject<Optional<TotalItem<Integer>>> totalHolder = new MutableObject<>();
        // Produce values
        for (final AxisItem<Integer> timeItem : results.getColumns()) {
            // The total column is kept separately, so it can be queried per slice without entering
            // an interval slot.
            if (timeItem.equals(AxisItem.total())) {
                totalHolder.setValue(Optional.of((TotalItem<Integer>) timeItem));
                continue;
            }
            assert timeItem instanceof ValueItem : timeItem;
            final Integer intervalIndex = ((ValueItem<Integer>) timeItem).getValue();
            assert intervalIndex.intValue() < intervalCount : timeItem;
            // A negative interval index marks the column before the first interval.
            if (intervalIndex.intValue() < 0) {
                initialHolder.setValue(Optional.of(timeItem));
                continue;
            }
            // Intervals with no column stay null, and their lookups yield empty values for every
            // slice.
            timeItems[intervalIndex.intValue()] = timeItem;
        }
        // Same rule as the 1D case: a missing initial column is accepted unless the display type
        // is TOTAL and there were hits.
        if (null == initialHolder.getValue()) {
            assert displayType != ChartDisplayType.TOTAL || results.getHitCount() == 0 : results.getRows() + " @ " + timeAxis;
            initialHolder.setValue(Optional.empty());
        }
        // A missing total column is expected only when there were no hits.
        if (null == totalHolder.getValue()) {
            assert results.getHitCount() == 0 : results.getRows() + " @ " + timeAxis;
            totalHolder.setValue(Optional.empty());
        }

        // Produce value by instant index function
        final @NonNull IntFunction<@NonNull IntFunction<@NonNull Optional<Number>>> valueIndexValueFunc = //
                idx -> {
                    // Each slice index resolves to its slice item. The returned function then maps
                    // an interval index to the value at that interval and slice, or empty.
                    AxisItem<Slice> sliceItem = sliceItems.get(idx);
                    assert null != sliceItem : idx + " @ " + slices;
                    return i -> ofNullable(timeItems[i]).flatMap(timeItem -> results.getValue(timeItem, sliceItem));
                };
        // Per-slice value in the column before the first interval; empty when that column is
        // absent.
        final IntFunction<@NonNull Optional<Number>> valueInitialFunc = idx -> {
            AxisItem<Slice> sliceItem = sliceItems.get(idx);
            assert null != sliceItem : idx + " @ " + slices;
            Optional<AxisItem<Integer>> originItem = nn(initialHolder.getValue());
            return originItem.flatMap(item -> results.getValue(item, sliceItem));
        };
        // Per-slice value in the total column; empty when there is no total column.
        final IntFunction<@NonNull Optional<Number>> valueTotalFunc = idx -> {
            AxisItem<Slice> sliceItem = sliceItems.get(idx);
            assert null != sliceItem : idx + " @ " + slices;
            Optional<TotalItem<Integer>> totalItem = nn(totalHolder.getValue());
            return totalItem.flatMap(item -> results.getValue(item, sliceItem));
        };
        // The slice count includes the trailing total row, so the builder produces slices.size()+1
        // rows.
        return makeDateValues(intervalCount, sliceItems.size(), i -> statVal,
                valueIndexValueFunc, valueInitialFunc, valueTotalFunc, displayType, ctx);
    }

    /**
     * Formats one value with the statistic value's settings; a null value still produces a cell.
     */
    private static StatResultCell makeCell(final StatisticValue statVals, @Nullable final Number value, final RequestCtx ctx) {
        return StatResultCell.of(value, statVals, ctx);
    }

    /**
     * Assigns colors, cycling through {@code cssColors}, to the items without one.
     *
     * @param items     To assign default colors to.
     * @param cssColors To use as defaults.
     */
    private static void generateColors(final @NonNull AxisItemBean<?>[] items, final List<String> cssColors) {
        // Walks the palette endlessly, taking a color only for items without one, so preset colors
        // do not use up palette entries. Example: palette [a, b] with items [none, red, none,
        // none] gives a, red, b, a. With an empty palette, Guava's cycle iterator is empty, and
        // the first uncolored item makes next() throw.
        final Iterator<String> cycle = Iterators.cycle(cssColors);
        for (final AxisItemBean<?> item : items) {
            if (null == item.cssColor)
                item.cssColor = cycle.next();
        }
    }

    /**
     * The JSON encoded request parameters.
     */
    @SuppressWarnings("null")
    public static final class RequestBean extends GadgetRequestBean {
        /**
         * Statistic type key. Keys starting with "date:" or "sla:" select a time axis; others must
         * name a simple statistic.
         */
        public final @Nullable String statType;
        /**
         * Split type key. The value "none" disables splitting when the date-only request is
         * rewritten.
         */
        public final @Nullable String splitStatType;
        /**
         * Export slice cap, read from the JSON property "slices" and parsed leniently in the 1D
         * response.
         */
        public final @Nullable String sliceCount;
        /**
         * Split slice cap, read from "splitSlices" and validated only on the 2D path.
         */
        public final @Nullable String splitSliceCount;
        /**
         * Item sort key. When it does not parse, the 1D response sorts by TOTAL.
         */
        public final @Nullable String sortBy;
        public final @Nullable String splitSortBy;
        /**
         * Compared with "true" as text; any other value, including null, means the normal order.
         */
        public final @Nullable String reverseSortOrder;
        public final @Nullable String splitReverseSortOrder;
        /**
         * Chart layout name. It decides between the 1D and 2D paths and picks the export chart
         * style.
         */
        public final @Nullable String layout;
        /**
         * Statistic value definition, read from the JSON property "statValues".
         */
        public final @Nullable String statVals;

        // Date axis
        public final @Nullable String dateMapperKey;
        public final @Nullable String frequency;
        public final @Nullable String direction;
        public final @Nullable String duration;
        public final @Nullable String displayType;
        public final @Nullable String rangeType;
        public final @Nullable String startDate;
        public final @Nullable String endDate;
        /**
         * Export flag. Only a true value enables export truncation and reversed sort direction.
         */
        public final @Nullable Boolean isExport;

        /**
         * Annotated for both Jackson 1 (codehaus) and Jackson 2 (fasterxml), so either mapper can
         * build the bean from the same property names.
         */
        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private RequestBean( //
                @JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") final @Nullable String gadgetTitle, //
                @JsonProperty("dashboardId") @com.fasterxml.jackson.annotation.JsonProperty("dashboardId") final @Nullable String dashboardId, //
                @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") final @Nullable String richFilterId, //
                @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") final @Nullable String workingQuery, //
                @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") final @Nullable ActiveFiltersBean activeFilters, //
                @JsonProperty("statType") @com.fasterxml.jackson.annotation.JsonProperty("statType") final @Nullable String statType, //
                @JsonProperty("splitStatType") @com.fasterxml.jackson.annotation.JsonProperty("splitStatType") final @Nullable String splitStatType, //
                @JsonProperty("slices") @com.fasterxml.jackson.annotation.JsonProperty("slices") final @Nullable String maxItems, //
                @JsonProperty("splitSlices") @com.fasterxml.jackson.annotation.JsonProperty("splitSlices") final @Nullable String splitMaxItems, //
                @JsonProperty("sortBy") @com.fasterxml.jackson.annotation.JsonProperty("sortBy") final @Nullable String sortBy, //
                @JsonProperty("splitSortBy") @com.fasterxml.jackson.annotation.JsonProperty("splitSortBy") final @Nullable String splitSortBy, //
                @JsonProperty("reverseSortOrder") @com.fasterxml.jackson.annotation.JsonProperty("reverseSortOrder") final @Nullable String reverseSortOrder, //
                @JsonProperty("splitReverseSortOrder") @com.fasterxml.jackson.annotation.JsonProperty("splitReverseSortOrder") final @Nullable String splitReverseSortOrder, //
                @JsonProperty("statValues") @com.fasterxml.jackson.annotation.JsonProperty("statValues") final @Nullable String statVals, //
                @JsonProperty("layout") @com.fasterxml.jackson.annotation.JsonProperty("layout") final @Nullable String layout, //
                @JsonProperty("dateFieldId") @com.fasterxml.jackson.annotation.JsonProperty("dateFieldId") final @Nullable String dateMapperKey, //
                @JsonProperty("frequency") @com.fasterxml.jackson.annotation.JsonProperty("frequency") final @Nullable String frequency, //
                @JsonProperty("direction") @com.fasterxml.jackson.annotation.JsonProperty("direction") final @Nullable String direction, //
                @JsonProperty("duration") @com.fasterxml.jackson.annotation.JsonProperty("duration") final @Nullable String duration, //
                @JsonProperty("displayType") @com.fasterxml.jackson.annotation.JsonProperty("displayType") final @Nullable String displayType, //
                @JsonProperty("rangeType") @com.fasterxml.jackson.annotation.JsonProperty("rangeType") final @Nullable String rangeType, //
                @JsonProperty("startDate") @com.fasterxml.jackson.annotation.JsonProperty("startDate") final @Nullable String startDate, //
                @JsonProperty("endDate") @com.fasterxml.jackson.annotation.JsonProperty("endDate") final @Nullable String endDate, //
                @JsonProperty("isExport") @com.fasterxml.jackson.annotation.JsonProperty("isExport") final @Nullable Boolean isExport, //
                @JsonProperty("highlight") @com.fasterxml.jackson.annotation.JsonProperty("highlight") final @Nullable String highlight) {
            super(gadgetTitle, dashboardId, richFilterId, workingQuery, activeFilters);
            this.layout = layout;
            this.statType = statType;
            // A non-null "highlight" property replaces splitStatType.
            this.splitStatType = (highlight != null ? highlight : splitStatType);
            // 1D sort order
            this.sortBy = sortBy;
            this.splitSortBy = splitSortBy;
            this.reverseSortOrder = reverseSortOrder;
            this.splitReverseSortOrder = splitReverseSortOrder;
            // The "slices" property ends up as sliceCount, and "splitSlices" as splitSliceCount.
            this.sliceCount = maxItems;
            this.splitSliceCount = splitMaxItems;
            this.statVals = statVals;
            // Date axis
            this.dateMapperKey = dateMapperKey;
            this.frequency = frequency;
            this.direction = direction;
            this.duration = duration;
            this.displayType = displayType;
            this.rangeType = rangeType;
            this.startDate = startDate;
            this.endDate = endDate;
            this.isExport = isExport;

        }

        /**
         * Copies every field from the given request except statType and layout. computeStatistics
         * uses it to swap in the derived date statType and bar layout.
         */
        private RequestBean(RequestBean r, String statType, String layout) {
            super(r.gadgetTitle, r.dashboardId, r.richFilterId, r.workingQuery, r.activeFilters);
            this.layout = layout;
            this.statType = statType;
            this.splitStatType = r.splitStatType;
            this.sortBy = r.sortBy;
            this.splitSortBy = r.splitSortBy;
            this.reverseSortOrder = r.reverseSortOrder;
            this.splitReverseSortOrder = r.splitReverseSortOrder;
            this.sliceCount = r.sliceCount;
            this.splitSliceCount = r.splitSliceCount;
            this.statVals = r.statVals;
            this.dateMapperKey = r.dateMapperKey;
            this.frequency = r.frequency;
            this.direction = r.direction;
            this.duration = r.duration;
            this.displayType = r.displayType;
            this.rangeType = r.rangeType;
            this.startDate = r.startDate;
            this.endDate = r.endDate;
            this.isExport = r.isExport;
        }
    }

    /**
     * Serialized response for both chart paths. Fields a path does not use are left null, and the
     * constructor's callback prepares chart and table data for export.
     */
    @SuppressWarnings("null")
    public static final class ResultBean extends ExportableGadgetResultBean {


        /**
         * Layout echoed back. The export callback also uses it to choose a chart style.
         */
        @JsonProperty("layout")
        @com.fasterxml.jackson.annotation.JsonProperty("layout")
        public final String layout;

        /**
         * Item axis for non-date charts; null on the time-axis paths.
         */
        @JsonProperty("statAxis")
        @com.fasterxml.jackson.annotation.JsonProperty("statAxis")
        public final @Nullable StatTypeAxisBean<?> statAxis;

        /**
         * Annotated for both Jackson versions to be omitted when null.
         */
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("hasOverlap")
        @com.fasterxml.jackson.annotation.JsonProperty("hasOverlap")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final Boolean hasOverlap;


        /**
         * Statistic value columns for the pie-style path; the export callback reads its first
         * items.
         */
        @JsonProperty("valsAxis")
        @com.fasterxml.jackson.annotation.JsonProperty("valsAxis")
        public final StatValsAxisBean valsAxis;

        /**
         * Cell matrix. Pie rows are [value, table percent, chart percent], 2D item rows are slices
         * by columns, and date rows are per slice.
         */
        @JsonProperty("values")
        @com.fasterxml.jackson.annotation.JsonProperty("values")
        public final StatResultCell[][] values;

        /**
         * Total cell of the pie-style path, serialized as "total".
         */
        @JsonProperty("total")
        @com.fasterxml.jackson.annotation.JsonProperty("total")
        public final StatResultCell totalValue;

        // In case of time view
        @JsonProperty("intervals")
        @com.fasterxml.jackson.annotation.JsonProperty("intervals")
        public final @Nullable TimeAxisBean intervals;

        /**
         * Split slices. A non-null value selects the slices export branch.
         */
        @JsonProperty("slices")
        @com.fasterxml.jackson.annotation.JsonProperty("slices")
        public final @Nullable SplitAxisBean slices;

        @JsonProperty("intervalBounds")
        @com.fasterxml.jackson.annotation.JsonProperty("intervalBounds")
        public final @Nullable TimeIntervalsBoundsBean intervalBounds;

        @JsonProperty("timeType")
        @com.fasterxml.jackson.annotation.JsonProperty("timeType")
        public final @Nullable TimeTypeBean timeType;

        @JsonProperty("displayType")
        @com.fasterxml.jackson.annotation.JsonProperty("displayType")
        public final @Nullable ChartDisplayType displayType;

        @JsonProperty("statVals")
        @com.fasterxml.jackson.annotation.JsonProperty("statVals")
        public final StatValBean statVals;
        
        /**
         * Stored in its JSON form; null when the path supplied no format.
         */
        @JsonProperty("percentFormat")
        @com.fasterxml.jackson.annotation.JsonProperty("percentFormat")
        public final @Nullable ValueFormatBean percentFormat;
        
        /**
         * Warning bean. On the pie path, its presence also suppresses percentage labels in the
         * exported chart.
         */
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @JsonProperty("negativeItemsError")
        @com.fasterxml.jackson.annotation.JsonProperty("negativeItemsError")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public final @Nullable NegativeItemsErrorBean negativeItems;

        /**
         * Besides storing fields, this passes a callback to the base class that fills the export
         * builder. The slices branch builds a bar-style chart and a table; the other branch builds
         * a pie-style chart and a value-and-percent table.
         */
        protected <T> ResultBean(final GadgetRequestCtx<RequestBean> ctx,
                final Optional<IndexWarningBean> indexWarning,
                final IssuesGadgetResults results, //
                final StatResultCell[][] values, //
                final StatValBean statVal, //
                @Nullable final StatTypeAxisBean<T> statAxis, //
                @Nullable final StatValsAxisBean valsAxis, //
                final boolean hasOverlap, //
                @Nullable StatResultCell totalValue, //
                @Nullable StatValFormat percentFormat, //
                @Nullable NegativeItemsErrorBean negativeItems, //
                @Nullable TimeTypeBean timeType, //
                @Nullable TimeAxisBean intervals, //
                @Nullable SplitAxisBean slices, //
                @Nullable TimeIntervalsBoundsBean intervalBounds, //
                @Nullable ChartDisplayType displayType, //
                final Msg title, final JqlHelper jql, final String layout) {

            // The callback receives the builder and this bean (self), reading the locale and
            // negativeItems from self.
            super(ctx, indexWarning, results, jql, GADGET_TYPE, title, (builder, self) -> {
                // chart data for copy-paste / pdf

                if (slices != null) {

                    // Determine layout
                    final String drawChartLayout; // 1D-2D chart layout copy_paste chart
                    // Static split types are drawn as "highlighted" rather than as stacked or
                    // clustered bars.
                    if (slices == null || slices.splitTypeKey.isStaticSplit()) {

                        drawChartLayout = "highlighted";

                    } else {

                        // Maps layout names to bar chart layout keys: "bar" and "stacked-bar"
                        // become stacked, "clustered-bar" becomes clustered, and any other name
                        // passes through unchanged.
                        switch (layout) {
                            case "bar":
                            case "stacked-bar":
                                drawChartLayout = BarChartLayout.STACKED.getKey();
                                break;

                            case "clustered-bar":
                                drawChartLayout = BarChartLayout.CLUSTERED.getKey();
                                break;

                            default:
                                drawChartLayout = defaultIfNull(layout, BarChartLayout.STACKED.getKey());
                                break;
                        }
                    }


                    // Chart units follow from the statistic value's type and source.
                    final AxisType axisType = AxisType.forValueType(statVal.type, statVal.source, statVal);
                    final ChartUnitsBean units = ChartUnitsBean.forAxisType(axisType, ctx);
                    AxisBean<?> itemsAxis;
                    final StatResultCell[][] chartValues;
                    // Item-axis values are [slice][column], but the chart wants one row per item.
                    // Example: 2 slices by 3 columns become 3 rows of 2.
                    if (intervals == null && statAxis != null) {
                        itemsAxis = statAxis;

                        int rows = values.length;
                        int cols = values[0].length;
                        chartValues = new StatResultCell[cols][rows];
                        for (int i = 0; i < rows; i++) {
                            for (int j = 0; j < cols; j++) {
                                chartValues[j][i] = values[i][j];
                            }
                        }
                    } else {
                        // Time-axis values are already one row per slice over the intervals, so
                        // they are used as they are.
                        itemsAxis = intervals;
                        chartValues = values;
                    }
                    {
                        // chart summary data
                        final ChartData chart = new ChartData(800f, 300f, //
                                drawChartLayout, self.locale.languageTag, itemsAxis, slices, chartValues, units,
                                ChartLegendType.SQUARE, null);

                        /*
                         * Table data preparation
                         */
                        ValueFormatBean[] formatRow = new ValueFormatBean[slices.items.length];
                        // All rows share the single formatRow array, so a change to one row's
                        // formats would show in every row.
                        ValueFormatBean[][] formats = new ValueFormatBean[itemsAxis.items.length][];
                        // all rows use value format
                        Arrays.fill(formatRow, statVal.pdfFormat);
                        Arrays.fill(formats, formatRow);
                        final StatsTableData table = new StatsTableData(
                                CHART_DATA_CAPTION.get(ctx), // Name for caption / CSV sheet
                                itemsAxis, // Table rows
                                slices, // Table columns, indexed by a key
                                chartValues, // Table data, represented by row arrays
                                formats); // Formats
                        // Now save results for Excel and PDF
                        builder.withChart(chart).withStatVal(statVal).withStatTable(table);
                    }
                    // A negative-values warning, when present, is attached to the export.
                    Optional.ofNullable(((ResultBean) self).negativeItems).ifPresent(builder::addWarning);
                } else {

                    // Pie-style export. The warning is attached before the empty check, so it
                    // survives an early return.
                    Optional.ofNullable(((ResultBean) self).negativeItems).ifPresent(builder::addWarning);
                    // nothing to chart
                    if (statAxis.items.length == 0) {
                        // With no items to chart, the export carries only this message and no
                        // chart or table.
                        builder.withMessage(Msg.text("com.ixderix.qrf.stats.no-positive-values.text", statVal.name).get(ctx));
                        return;
                    }
                    // define render parameters
                    final float width = 800; // 800 default width

                    final String drawChartLayout;
                    final float height;

                    // in case of chart rendering
                    switch (defaultIfNull(layout, "legacy")) {
                        // Layout names map to a drawing style and page height. A null layout
                        // counts as "legacy", which falls through to the gauge case: a "pie"
                        // drawing, 600 high.
                        case "pie":
                            drawChartLayout = "donut";
                            height = 600; // very large, full page
                            break;
                        case "bar":
                            drawChartLayout = "clustered";
                            height = 360;
                            break;
                        case "line":
                            drawChartLayout = layout;
                            height = 360;
                            break;
                        // "legacy" has no body of its own and shares the gauge settings.
                        case "legacy":

                        case "gauge":
                            drawChartLayout = "pie";
                            height = 600; // very large, full page
                            break;
                        // These repartition layouts are drawn as a thin "sliced" strip, 100 high.
                        case "stack":
                        case "treemap":
                        case "sliced-bar":
                            drawChartLayout = "sliced";
                            height = 100;
                            break;
                        // Unknown layouts are passed through with the standard height of 360.
                        default:
                            // Assume item axis gives us sliced repartition view
                            drawChartLayout = layout;
                            height = 360;
                            break;
                    }


                    // select format
                    final AxisType axisType = AxisType.forValueType(statVal.type, statVal.source, statVal);
                    // Units come from the statistic value, as in the slices branch.
                    final ChartUnitsBean units = ChartUnitsBean.forAxisType(axisType, ctx);

                
                    // for piechart, show only key and value series
                    final StatValsAxisBean valueOnlyAxis = AxisBean.statVals(Collections.singletonList((StatValAxisItemBean) valsAxis.items[0]), false, ctx);
                    // The chart has one series (row 0) with a cell per item. The labels array
                    // matches it item for item.
                    final int X = statAxis.items.length;
                    final StatResultCell[][] chartValues = new StatResultCell[1][X];
                    final String[] statAxisChartLabels = new String[X];

                    // per item percents are wrong if one of the item is negative
                    boolean hasNegatives = negativeItems != null;

                    // In the pie case each row of values is [value, table %, chart %]. The chart
                    // series takes column 0, and the labels take the chart percentage from column
                    // 2. Labels stay null when a negative-items warning exists.
                    for (int x = 0; x < X; x++) {
                        chartValues[0][x] = values[x][0];
                        statAxisChartLabels[x] = hasNegatives ? null : percentFormat.formatValue(values[x][2].value, ctx);
                    }
                    // chart data for copy-paste
                    final ChartData chart;

                    // "line" charts items along the axis using the full value rows. "cloud"
                    // produces no chart. Every other layout uses the value-only axis with the
                    // single-row series.
                    switch (defaultIfNull(layout, "legacy")) {
                        case "line":
                            chart = new ChartData(width, height, drawChartLayout, self.locale.languageTag, statAxis, valueOnlyAxis, values,
                                    statAxisChartLabels, units, ChartLegendType.SQUARE, null);
                            break;
                        case "cloud":
                            chart = null;
                            break;
                        default:
                            chart = new ChartData(width, height, drawChartLayout, self.locale.languageTag, valueOnlyAxis, statAxis, chartValues,
                                    statAxisChartLabels, units, ChartLegendType.SQUARE, null);
                            break;
                    }

                    // Table data preparation
                    final ValueFormatBean[][] tableFormats = new ValueFormatBean[values.length][];
                    // Every row shares one two-entry format array: the statistic value format,
                    // then the percent format.
                    Arrays.fill(tableFormats, new ValueFormatBean[] {statVal.pdfFormat, percentFormat.toJson(ctx)});
                    // only two columns in stat table for pie chart: value and percent
                    List<StatValAxisItemBean> tableValItems = Arrays.stream(valsAxis.items) //
                                                .limit(2) //
                                                .map(StatValAxisItemBean.class::cast)//
                                                .collect(Collectors.toList());
                    // The table shows only the first two value columns, value and table percent;
                    // the chart percent feeds the labels only.
                    AxisBean.StatValsAxisBean tableValsAxis = AxisBean.statVals(tableValItems, false, ctx);
                    
                    
                    // Rows are statAxis items and columns are the two value columns.
                    final StatsTableData table = new StatsTableData(CHART_DATA_CAPTION.get(ctx), // Name for caption / CSV
                            // sheet
                            statAxis, // Table rows
                            tableValsAxis, // Table columns, indexed by a key
                            values, // Table data, represented by row arrays
                            tableFormats); // Formats
                    // Now save results for Excel and PDF
                    if (chart != null) {
                        // A chart was built, so it is stored along with the statistic value and
                        // the table.
                        builder.withChart(chart)
                                        .withStatVal(statVal)
                                        .withStatTable(table);
                    } else {
                        // For "cloud" there is no chart, so only the table is exported.
                        builder.withStatTable(table);
                    }
                }

            }
            );
            this.layout = layout;
            this.values = values;
            this.statVals = statVal;
            this.statAxis = statAxis;
            this.valsAxis = valsAxis;
            this.slices = slices;
            this.totalValue = totalValue;
            this.hasOverlap = hasOverlap;
            this.intervals = intervals;
            this.timeType = timeType;
            this.displayType = displayType;
            this.intervalBounds = intervalBounds;
            this.negativeItems = negativeItems;
            // The percent format is converted to its JSON form only when present; otherwise the
            // field stays null.
            this.percentFormat = percentFormat == null ? null : percentFormat.toJson(ctx);
        }

        /**
         * Adds the item count when an item axis exists, and counts the non-null value rows, before
         * the base class adds its own details.
         */
        @Override
        public StringBuilder appendLogInfo(final StringBuilder sb) {
            if (this.statAxis != null) {
                sb.append(this.statAxis.items.length).append(" rows, ");
            }
            sb.append(Arrays.stream(this.values).filter(Objects::nonNull).count()).append(" values, ");
            return super.appendLogInfo(sb);
        }
    }

}
