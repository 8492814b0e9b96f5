/*
 * Answers a date bar chart gadget request by validating its preferences into a time axis, one
 * statistic and a split type, then running a statistics query and shaping the result into a grid
 * of cells by interval and series. computeStatistics picks the path: with no split it uses the
 * one-dimensional service and a single series; otherwise it uses the two-dimensional service with
 * one series per slice plus a trailing total series. Both makeValues variants sort results into
 * interval slots, one out-of-range slot for a negative index, and one total slot, then pass lookup
 * functions to makeDateValues. ResultBean holds the response beans and gives its superclass a
 * callback that fills chart and table export data.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.oned.Stats1dResultsService;
import com.ixderix.rf.collect.twod.Stats2dResultsService;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.SingleDateStatAxis;
import com.ixderix.rf.stats.axis.SplitTypeStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.TotalItem;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.date.BarChartLayout;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.RangeType;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.stats.split.Slice;
import com.ixderix.rf.stats.split.SplitType;
import com.ixderix.rf.stats.split.SplitTypeNone;
import com.ixderix.rf.stats.split.SplitTypeSmartFilter;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;
import com.ixderix.rf.web.rest.beans.ActiveFiltersBean;
import com.ixderix.rf.web.rest.beans.TimeTypeBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean;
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
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableObject;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class GadgetDateBarChartService extends AbstractGadgetService {
    private static final Logger log = Utils.getLogger(GadgetDateBarChartService.class);

    /**
     * Gadget type identifier passed to ExportableGadgetResultBean with every result.
     */
    private static final String GADGET_TYPE = "date-bar-chart";

    /**
     * Fallback title handed to makeGadgetTitle by both response builders.
     */
    protected static final Msg DEFAULT_GADGET_TITLE =
        Msg.of("com.ixderix.qrf.date-bar-chart.gadget.title");

    /**
     * Added when a smart filter split asks for stacked bars but its rows overlap, so the layout is
     * switched to clustered.
     */
    private static final Msg FORCED_CLUSTERED_LAYOUT_OVERLAP =
        Msg.of("com.ixderix.qrf.date-bar-chart.warning.overlap.clustered-layout-forced");
    /**
     * Added when a smart filter split asks for stacked bars over negative values, so the layout is
     * switched to clustered.
     */
    private static final Msg FORCED_CLUSTERED_LAYOUT_NEGATIVE =
        Msg.of("com.ixderix.qrf.date-bar-chart.warning.negative.clustered-layout-forced");

    /**
     * Used only when the split type is SplitTypeNone.
     */
    private final Stats1dResultsService stats1dResultsService;
    /**
     * Used for every split type other than SplitTypeNone, with time as X and the split as Y.
     */
    private final Stats2dResultsService stats2dResultsService;

    @Autowired
    public GadgetDateBarChartService(
        RequestContextHelper requestHelper,
        JqlHelper jql,
        Stats1dResultsService stats1dResultsService,
        Stats2dResultsService stats2dResultsService
    ) {
        super(requestHelper, jql);
        this.stats1dResultsService = stats1dResultsService;
        this.stats2dResultsService = stats2dResultsService;
    }

    /**
     * Main gadget calculation method.
     */
    public ResultBean computeStatistics(GadgetRequestCtx<RequestBean> ctx)
        throws SearchException, BadRequestException {

        PreferencesValidator validator = ctx.validator;
        RequestBean request = ctx.request;

        // The range type is validated on its own because the time axis below takes it as an input.
        RangeType rangeType = validator.validateRangeType("rangeType", request.rangeType);

        RichFilterDef richFilter = ctx.richFilter;

        // Errors collected so far end the request here, before the range type feeds the time axis
        // validation.
        validator.throwBadRequestOnErrors();

        // prepare axis and result objects
        SingleDateStatAxis timeAxis = validator.validateDateTimeAxis(
            "frequency",
            validator.validateDateMapper("dateFieldId", request.dateMapperKey),
            validator.validateFrequency("frequency", request.frequency),
            rangeType, request.duration, request.direction, request.startDate, request.endDate,
            validator.validateChartDisplayType("operation", request.displayType)
        );
        // The statistic is checked against the time axis and rich filter, and the split type is
        // checked the same way, so both must follow the axis.
        StatisticValue statVal = validator.validateDateChartStatVal(
            "statValues", request.statValues, timeAxis, richFilter);
        SplitType splitType = validator.validateSplitType(
            "splitType", request.splitType, richFilter, timeAxis);

        // Second check: once it passes without throwing, the asserts below expect each validator
        // to have returned a non-null value.
        validator.throwBadRequestOnErrors();

        assert null != timeAxis : request;
        assert null != statVal : request;
        assert null != splitType : request;

        // The query is built from the request context and the validated time axis, and both paths
        // share it.
        GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx, timeAxis);

        requestHelper.setVelocityRequestContextBaseUrl(ctx);

        // Identity comparison against the singleton: no split means a one-dimensional query with a
        // single series.
        if (splitType == SplitTypeNone.SINGLETON) {
            // The index warning covers only the axis and statistic used by this path; the split
            // path also adds the split axis.
            Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery)
                .add(timeAxis)
                .add(statVal)
                .getWarning();

            Stats1dResultsService.Stats1dResults<Integer> results = stats1dResultsService
                .getStats1dResults(gadgetQuery, timeAxis, Collections.singletonList(statVal),
                    false, ctx.user);

            return buildResponse(ctx, indexWarning, results);

        } else {
            SplitTypeStatAxis splitAxis = splitType.makeStatAxis();

            Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery)
                .add(splitAxis)
                .add(timeAxis)
                .add(statVal)
                .getWarning();

            // Results are keyed by interval index on X and by slice on Y; the row overlap and
            // negative flags read below come from this result.
            Stats2dResultsService.Stats2dResults<Integer, Slice> results = stats2dResultsService.getStats2dResults(
                gadgetQuery, timeAxis, splitAxis, statVal, false, ctx.user);

            List<Msg> chartMessages = new ArrayList<>();
            // Yields null when no layout was sent, when tryParseKey gives null, or for any split
            // that is not a smart filter. For a smart filter, STACKED becomes CLUSTERED when rows
            // overlap, checked first, or else when negative items exist, so at most one message is
            // added. Example: stacked requested, overlap and negatives both present gives
            // CLUSTERED with only the overlap message.
            @Nullable BarChartLayout chartLayout = Optional.ofNullable(request.barslayout)
                .map(BarChartLayout::tryParseKey)
                .map(reqLayout -> {
                    if (splitType instanceof SplitTypeSmartFilter) {
                        if (reqLayout == BarChartLayout.STACKED && results.hasRowsOverlap()) {
                            chartMessages.add(FORCED_CLUSTERED_LAYOUT_OVERLAP);
                            return BarChartLayout.CLUSTERED;
                        } else if (reqLayout == BarChartLayout.STACKED && results.hasNegativeItems()) {
                            chartMessages.add(FORCED_CLUSTERED_LAYOUT_NEGATIVE);
                            return BarChartLayout.CLUSTERED;
                        } else return reqLayout;
                    } else return null;
                })
                .orElse(null);

            return buildResponse(ctx, indexWarning, results, chartLayout, chartMessages);
        }
    }

    /**
     * Builds the response for the unsplit path: the split axis bean comes from SplitTypeNone with
     * no slices, and layout, messages and negative items stay null.
     */
    private ResultBean buildResponse(GadgetRequestCtx<RequestBean> ctx,
        Optional<IndexWarningBean> indexWarning, Stats1dResultsService.Stats1dResults<Integer> results) {
        SingleDateStatAxis timeAxis = (SingleDateStatAxis) results.getStatAxis();
        ChartDisplayType displayType = timeAxis.getDisplayType();
        SplitType splitType = SplitTypeNone.SINGLETON;

        // One statistic was requested, so a single column is expected; if the collector gives an
        // empty Optional, an AssertionError lists the columns.
        Stats1dResultsService.Stats1dResults.Column column = results.getColumns().stream()
            .collect(Utils.<Stats1dResultsService.Stats1dResults.Column>unique())
            .orElseThrow(() -> new AssertionError(results.getColumns()));

        StatisticValue statVal = column.getStatVal();

        AxisBean.TimeAxisBean intervalsBean = AxisBean.time(timeAxis, false, ctx);
        AxisBean.SplitAxisBean slicesBean = AxisBean.split(splitType, statVal, displayType, null, Stream.empty(),
            false, jql, ctx);
        StatValBean statValBean = StatValBean.of(statVal, null, jql, ctx);
        // The grid has one series, filled by the one-dimensional makeValues below.
        StatResultCell[][] values = makeValues(results, statVal, displayType, ctx);
        TimeTypeBean timeType = TimeTypeBean.of(timeAxis, ctx);
        TimeIntervalsBoundsBean bounds = TimeIntervalsBoundsBean.of(timeAxis, jql, ctx);

        return new ResultBean(ctx, indexWarning, results,
            timeType, statValBean, intervalsBean, slicesBean, values, bounds, displayType,
            null, null, makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), jql, null);
    }

    /**
     * Each row's integer key is an interval index: the total item goes to the total slot, a
     * negative index to the out-of-range slot, and 0 to count-1 to its interval slot. Example: 3
     * intervals with rows 0, 2, -1 and total give values [v0, null, v2], an out-of-range v(-1) and
     * the total. Intervals without a row stay null.
     */
    private static StatResultCell[][] makeValues(Stats1dResultsService.Stats1dResults<Integer> results,
        StatisticValue statVal, ChartDisplayType displayType, RequestCtx ctx) {
        SingleDateStatAxis timeAxis = (SingleDateStatAxis) results.getStatAxis();
        int intervalCount = timeAxis.getIntervals().getCount();

        @Nullable Number[] values = new @Nullable Number[intervalCount];

        // Three states: null means no such row was seen, an empty Optional means a row was seen
        // with a null value, and a present Optional holds its number.
        MutableObject<Optional<Number>> outOfRangeValue = new MutableObject<>();
        MutableObject<Optional<Number>> totalValue = new MutableObject<>();

        for (Stats1dResultsService.Stats1dResults.Row<Integer> row : results.getRows()) {
            AxisItem<Integer> axisItem = row.getAxisItem();
            @Nullable Number value = row.getStatValue(statVal);

            // Compared with equals against the shared total item, so total rows never reach the
            // cast below.
            if (axisItem.equals(AxisItem.<Integer>total())) {
                totalValue.setValue(Optional.ofNullable(value));
            } else {
                assert axisItem instanceof ValueItem : row;
                Integer intervalIndex = ((ValueItem<Integer>) axisItem).getValue();
                // Only the upper bound is asserted; negative indexes are valid and handled next.
                assert intervalIndex < intervalCount : row;

                // Every negative index lands in the same slot, so if several appear the last one
                // read wins.
                if (intervalIndex < 0) {
                    outOfRangeValue.setValue(Optional.ofNullable(value));
                } else {
                    values[intervalIndex] = value;
                }
            }
        }

        // A missing out-of-range row is asserted to occur only with no hits or a display type
        // other than TOTAL; the empty Optional lets Utils.nn in the lambdas succeed.
        if (null == outOfRangeValue.getValue()) {
            assert displayType != ChartDisplayType.TOTAL || results.getHitCount() == 0 :
                results.getRows() + " @ " + timeAxis;

            outOfRangeValue.setValue(Optional.empty());
        }

        // A missing total row is asserted to occur only when the query had no hits.
        if (null == totalValue.getValue()) {
            assert results.getHitCount() == 0 : results.getRows() + " @ " + timeAxis;

            totalValue.setValue(Optional.empty());
        }

        // Series index s must be 0 since there is one series; the inner function maps an interval
        // index to its value, empty for an unfilled slot.
        IntFunction<IntFunction<Optional<Number>>> valueIndexValueFunc =
            s -> { assert s == 0 : s; return i -> Optional.ofNullable(values[i]); };

        IntFunction<Optional<Number>> valueInitialFunc =
            s -> { assert s == 0 : s; return Utils.nn(outOfRangeValue.getValue()); };

        IntFunction<Optional<Number>> valueTotalFunc =
            s -> { assert s == 0 : s; return Utils.nn(totalValue.getValue()); };

        // The series count is 1 and every series uses the same statistic.
        return makeDateValues(intervalCount, 1/*seriesCount*/, s -> statVal,
            valueIndexValueFunc, valueInitialFunc, valueTotalFunc, displayType, ctx);
    }

    /**
     * Builds the response for the split path, choosing which slices to show, flagging overlap and
     * negatives, and passing the layout and messages chosen in computeStatistics.
     */
    private ResultBean buildResponse(GadgetRequestCtx<RequestBean> ctx,
        Optional<IndexWarningBean> indexWarning, Stats2dResultsService.Stats2dResults<Integer, Slice> results,
        @Nullable BarChartLayout chartLayout, List<Msg> chartMessages) {
        SingleDateStatAxis timeAxis = (SingleDateStatAxis) results.getX();
        ChartDisplayType displayType = timeAxis.getDisplayType();

        SplitTypeStatAxis splitAxis = (SplitTypeStatAxis) results.getY();
        SplitType splitType = splitAxis.getSplitType();

        StatisticValue statVal = results.getStatVal();

        // Keeps a slice only if it asks to be kept or its total is present and non-zero. Example:
        // a slice whose total is 0 or absent is dropped unless keepEmptySlice is true. The total
        // row itself is removed first.
        List<Slice> resultSlices = results.getRows().stream()
            .filter(item -> !AxisItem.<Slice>total().equals(item))
            .map(item -> ((ValueItem<Slice>) item))
            // drop slices with an empty total unless they must be kept
            .filter(item ->
                item.getValue().keepEmptySlice() ||
                results.getValue(AxisItem.<Integer>total(), item)
                    .filter(n -> n.doubleValue() != 0)
                    .isPresent()
            )
            .map(ValueItem::getValue)
            .collect(Collectors.toList());
        List<Slice> slices;
        // When every slice is dropped, the split type's empty slices stand in so the split axis
        // still has items.
        if (resultSlices.isEmpty()) {
            slices = splitType.getEmptySlices();
        } else {
            slices = resultSlices;
        }

        AxisBean.TimeAxisBean intervalsBean = AxisBean.time(timeAxis, false, ctx);
        // Overlap is reported only when this kind of split axis can overlap at all.
        boolean slicesOverlap = splitAxis.canHaveOverlap() && results.hasRowsOverlap();
        AxisBean.SplitAxisBean slicesBean = AxisBean.split(splitType, statVal, displayType, null,
            slices.stream(), slicesOverlap, jql, ctx);
        StatValBean statValBean = StatValBean.of(statVal, null, jql, ctx);
        // The kept slices set the series order in the grid; makeValues adds a total series after
        // them.
        StatResultCell[][] values = makeValues(results, slices, statVal, displayType, ctx);
        // Scans every cell for a negative number, skipping null rows and cells with a null value.
        boolean hasNegatives = Arrays.stream(values)
            .filter(v -> v != null)
            .anyMatch(value ->
                Arrays.stream(Utils.nn(value)).anyMatch(v ->
                    (v.getValue() != null) && Utils.nn(v.getValue()).doubleValue() < 0.));
        // Smart filter splits are excluded here because computeStatistics already handles their
        // negatives by forcing a clustered layout.
        NegativeItemsErrorBean negativeItems = NegativeItemsErrorBean.forBarChart(
            hasNegatives && !(splitType instanceof SplitTypeSmartFilter), statVal, jql, statValBean, ctx);
        TimeTypeBean timeType = TimeTypeBean.of(timeAxis, ctx);
        TimeIntervalsBoundsBean bounds = TimeIntervalsBoundsBean.of(timeAxis, jql, ctx);

        return new ResultBean(ctx, indexWarning, results,
            timeType, statValBean, intervalsBean, slicesBean, values, bounds, displayType,
            chartLayout, chartMessages, makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE),
            jql, negativeItems);
    }

    /**
     * Series are the given slices followed by the total item, so the series count is slices plus
     * one and the last series index reads totals. Time columns are sorted into interval,
     * out-of-range and total slots as in the unsplit variant, and each cell is looked up in the
     * results only when a lookup function runs.
     */
    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    private static StatResultCell[][] makeValues(Stats2dResultsService.Stats2dResults<Integer, Slice> results,
        List<@NonNull Slice> slices, StatisticValue statVal, ChartDisplayType displayType, RequestCtx ctx) {
        SingleDateStatAxis timeAxis = (SingleDateStatAxis) results.getX();

        int intervalCount = timeAxis.getIntervals().getCount();
        // One extra slot for the total item appended after the loop.
        List<@NonNull AxisItem<Slice>> sliceItems = new ArrayList<>(slices.size() + 1);
        for (Slice slice: slices) {
            sliceItems.add(AxisItem.optionValue(slice));
        }
        sliceItems.add(AxisItem.<Slice>total());
        // Intervals with no result column stay null and yield an empty value in the lookup.
        AxisItem<Integer>[] timeItems = new @Nullable AxisItem[intervalCount];

        // Same three states as in the unsplit variant, but holding axis items instead of numbers
        // so values can be read per slice.
        MutableObject<@Nullable Optional<AxisItem<Integer>>> outOfRangeValue =
            new MutableObject<>();
        MutableObject<@Nullable Optional<TotalItem<Integer>>> totalValue =
            new MutableObject<>();

        for (AxisItem<Integer> timeItem: results.getColumns()) {
            if (timeItem.equals(AxisItem.<Integer>total())) {
                totalValue.setValue(Optional.of((TotalItem<Integer>) timeItem));
            } else {
                assert timeItem instanceof ValueItem : timeItem;
                Integer intervalIndex = ((ValueItem<Integer>) timeItem).getValue();
                assert intervalIndex < intervalCount : timeItem;

                if (intervalIndex < 0) {
                    outOfRangeValue.setValue(Optional.of(timeItem));
                } else {
                    timeItems[intervalIndex] = timeItem;
                }
            }
        }

        // A missing out-of-range column is asserted to occur only with no hits or a display type
        // other than TOTAL, then set empty for the lookups.
        if (null == outOfRangeValue.getValue()) {
            assert displayType != ChartDisplayType.TOTAL || results.getHitCount() == 0 :
                results.getRows() + " @ " + timeAxis;

            outOfRangeValue.setValue(Optional.<AxisItem<Integer>>empty());
        }

        // A missing total column is asserted to occur only when there were no hits.
        if (null == totalValue.getValue()) {
            assert results.getHitCount() == 0 : results.getRows() + " @ " + timeAxis;

            totalValue.setValue(Optional.<TotalItem<Integer>>empty());
        }

        // Example: slices [A, B] give series [A, B, total]; s = 2 with interval i reads the value
        // at timeItems[i] on the total row, and an unfilled interval gives empty.
        @NonNull IntFunction<@NonNull IntFunction<@NonNull Optional<Number>>> valueIndexValueFunc =
            s -> {
                AxisItem<Slice> sliceItem = sliceItems.get(s);
                assert null != sliceItem : s + " @ " + slices;

                return i ->
                    Optional.ofNullable(timeItems[i])
                    .flatMap(timeItem -> results.getValue(timeItem, sliceItem));
            };

        // Reads the out-of-range column for series s, or empty when no such column was seen.
        IntFunction<@NonNull Optional<Number>> valueInitialFunc =
            s -> {
                AxisItem<Slice> sliceItem = sliceItems.get(s);
                assert null != sliceItem : s + " @ " + slices;

                Optional<AxisItem<Integer>> rangeItemOpt = Utils.nn(outOfRangeValue.getValue());
                return rangeItemOpt
                    .flatMap(rangeItem -> results.getValue(rangeItem, sliceItem));
            };

        // Reads the total column for series s; for the last series this is the overall total.
        IntFunction<@NonNull Optional<Number>> valueTotalFunc =
            s -> {
                AxisItem<Slice> sliceItem = sliceItems.get(s);
                assert null != sliceItem : s + " @ " + slices;

                Optional<TotalItem<Integer>> totalItemOpt =
                    Utils.nn(totalValue.getValue());
                return totalItemOpt
                    .flatMap(totalItem -> results.getValue(totalItem, sliceItem));
            };

        // Every series, including the total series, uses the same statistic.
        return makeDateValues(intervalCount, sliceItems.size(), s -> statVal,
            valueIndexValueFunc, valueInitialFunc, valueTotalFunc, displayType, ctx);
    }

    /**
     * Request Bean class for controller
     */
    public static final class RequestBean extends GadgetRequestBean {
        /**
         * Raw request strings, all checked by the validator in computeStatistics. Some JSON names
         * differ from the field names: dateFieldId fills dateMapperKey, and layout fills
         * barslayout.
         */
        public final @Nullable String dateMapperKey;
        public final @Nullable String frequency;
        public final @Nullable String direction;
        public final @Nullable String duration;
        public final @Nullable String displayType;
        public final @Nullable String rangeType;
        public final @Nullable String startDate;
        public final @Nullable String endDate;
        public final @Nullable String statValues;
        public final @Nullable String splitType;
        public final @Nullable String barslayout;

        /**
         * Carries both Jackson 1 and Jackson 2 annotations, so either mapper can build the bean
         * through this constructor.
         */
        @JsonCreator @com.fasterxml.jackson.annotation.JsonCreator
        private RequestBean(
            @JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") @Nullable String gadgetTitle,
            @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") @Nullable String richFilterId,
            @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") @Nullable String workingQuery,
            @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") @Nullable ActiveFiltersBean activeFilters,
            @JsonProperty("dateFieldId") @com.fasterxml.jackson.annotation.JsonProperty("dateFieldId") @Nullable String dateMapperKey,
            @JsonProperty("frequency") @com.fasterxml.jackson.annotation.JsonProperty("frequency") @Nullable String frequency,
            @JsonProperty("direction") @com.fasterxml.jackson.annotation.JsonProperty("direction") @Nullable String direction,
            @JsonProperty("duration") @com.fasterxml.jackson.annotation.JsonProperty("duration") @Nullable String duration,
            @JsonProperty("displayType") @com.fasterxml.jackson.annotation.JsonProperty("displayType") @Nullable String displayType,
            @JsonProperty("rangeType") @com.fasterxml.jackson.annotation.JsonProperty("rangeType") @Nullable String rangeType,
            @JsonProperty("startDate") @com.fasterxml.jackson.annotation.JsonProperty("startDate") @Nullable String startDate,
            @JsonProperty("endDate") @com.fasterxml.jackson.annotation.JsonProperty("endDate") @Nullable String endDate,
            @JsonProperty("statValues") @com.fasterxml.jackson.annotation.JsonProperty("statValues") @Nullable String statVals,
            @JsonProperty("splitType") @com.fasterxml.jackson.annotation.JsonProperty("splitType") @Nullable String splitType,
            @JsonProperty("layout") @com.fasterxml.jackson.annotation.JsonProperty("layout") @Nullable String barslayout
        ) {
            super(gadgetTitle, null, richFilterId, workingQuery, activeFilters);

            this.dateMapperKey = dateMapperKey;
            this.frequency = frequency;
            this.direction = direction;
            this.duration = duration;
            this.displayType = displayType;
            this.rangeType = rangeType;
            this.startDate = startDate;
            this.endDate = endDate;
            this.statValues = statVals;
            this.splitType = splitType;
            this.barslayout = barslayout;

        }
    }

    /**
     * Result Bean class for controller
     */
    public static final class ResultBean extends ExportableGadgetResultBean {
        /**
         * Response fields serialized to JSON; values holds one row per interval and one cell per
         * series.
         */
        @JsonProperty("intervals")
        public final AxisBean.TimeAxisBean intervals;

        @JsonProperty("slices")
        public final AxisBean.SplitAxisBean slices;

        @JsonProperty("timeType")
        public final TimeTypeBean timeType;

        @JsonProperty("statVal")
        public final StatValBean statVal;

        @JsonProperty("values")
        public final StatResultCell[][] values;

        @JsonProperty("intervalBounds")
        public final TimeIntervalsBoundsBean intervalBounds;

        @JsonProperty("displayType")
        public final ChartDisplayType displayType;

        /**
         * Omitted from JSON when null, as on the unsplit path and for splits other than a smart
         * filter.
         */
        @JsonProperty("layout")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        public final @Nullable BarChartLayout chartLayout;

        /**
         * Not final: it is set only when at least one message exists, and it is left out of JSON
         * when empty.
         */
        @JsonProperty("messages")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
        public @NonNull String @Nullable [] chartMessages;

        /**
         * Omitted from JSON when null, as on the unsplit path.
         */
        @JsonProperty("negativeItemsError")
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        public final @Nullable NegativeItemsErrorBean negativeItems;

        protected ResultBean(GadgetRequestCtx<?> ctx, Optional<IndexWarningBean> indexWarning,
            IssuesGadgetResults results,
            TimeTypeBean timeType, StatValBean statVal,
            AxisBean.TimeAxisBean intervals, AxisBean.SplitAxisBean slices, StatResultCell[][] values,
            TimeIntervalsBoundsBean intervalBounds, ChartDisplayType displayType,
            @Nullable BarChartLayout chartLayout, @Nullable List<Msg> chartMessages,
            Msg title, JqlHelper jql, @Nullable NegativeItemsErrorBean negativeItems) {

            // The callback gets self rather than using this, since Java forbids referring to this
            // in the arguments of a super call; it fills export data with a chart, the statistic
            // and a statistics table.
            super(ctx, indexWarning, results,
                jql, GADGET_TYPE, title, (d, self) -> {

                String drawChartLayout;
                // Static splits always draw as highlighted; otherwise the chosen layout is used,
                // or STACKED when none was set.
                if (slices.splitTypeKey.isStaticSplit())  {
                    drawChartLayout = "highlighted";
                } else {
                    drawChartLayout = Utils.defaultIfNull(chartLayout, BarChartLayout.STACKED)
                        .getKey();
                }

                // Chart units come from the statistic's value type and source.
                AxisType axisType = AxisType.forValueType(statVal.type, statVal.source, statVal);
                GadgetExportData.ChartUnitsBean units = GadgetExportData.ChartUnitsBean.forAxisType(axisType, ctx);

                // Messages are localized with the request context; a null list stays null rather
                // than becoming empty.
                List<String> messages = Optional.ofNullable(chartMessages)
                    .map(msgs -> msgs.stream()
                        .map(msg -> msg.get(ctx))
                        .collect(Collectors.toList()))
                    .orElse(null);

                // The exported chart has a fixed 800 by 300 size and uses the response locale's
                // language tag.
                GadgetExportData.ChartData chart = new GadgetExportData.ChartData(800.0F, 300.0F, drawChartLayout,
                    self.locale.languageTag, intervals, slices, values, units,
                    GadgetExportData.ChartLegendType.SQUARE, messages);

                // Every row holds the same shared array, so all cells use the statistic's PDF
                // format; grid size is interval items by slice items.
                ValueFormatBean[] formatRow = new ValueFormatBean[slices.items.length];
                ValueFormatBean[][] formats = new ValueFormatBean[intervals.items.length][];
                Arrays.fill(formatRow, statVal.pdfFormat);
                Arrays.fill(formats, formatRow);

                GadgetExportData.StatsTableData table = new GadgetExportData.StatsTableData(
                    CHART_DATA_CAPTION.get(ctx), intervals, slices, values, formats);

                d
                    .withChart(chart)
                    .withStatVal(statVal)
                    .withStatTable(table);

                // The negative items error, when present, becomes an export warning; the cast is
                // needed because self has the superclass type.
                Optional.ofNullable(((ResultBean) self).negativeItems).ifPresent(d::addWarning);
            });

            this.intervals = intervals;
            this.slices = slices;
            this.timeType = timeType;
            this.intervalBounds = intervalBounds;
            this.statVal = statVal;
            this.displayType = displayType;
            this.values = values;
            this.chartLayout = chartLayout;
            this.negativeItems = negativeItems;
            // Messages are localized once here; with a null or empty list the field stays null and
            // is left out of JSON.
            if (null != chartMessages && !chartMessages.isEmpty()) {
                this.chartMessages = chartMessages.stream()
                    .map(msg -> msg.get(ctx))
                    .toArray(String[]::new);
            }
        }

        /**
         * Adds the interval duration and the count of non-null cells to the log line. Example: 3
         * interval rows with 2, 2 and 1 non-null cells log 5 values.
         */
        @Override
        public StringBuilder appendLogInfo(StringBuilder sb) {
            sb.append(intervals.duration).append(" intervals, ")
                .append(
                    Arrays.stream(values)
                    .filter(Objects::nonNull)
                    .flatMap(v -> Arrays.stream(Utils.nn(v)))
                    .filter(Objects::nonNull)
                    .count()
                )
                .append(" values, ");
            // The superclass then appends its own details to the same builder.
            return super.appendLogInfo(sb);
        }
    }
}
