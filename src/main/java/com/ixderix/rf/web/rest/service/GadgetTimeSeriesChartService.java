/*
 * Serves the time-series chart gadget. computeStatistics turns the request's string preferences
 * into an axis type, validated time series, a range type and a TimeSeriesAxis, and stops with a
 * bad request at three checkpoints. It then builds a GadgetQuery, gathers an index warning and
 * asks TimeSeriesResultsService for the series results. buildResponse turns those results into
 * beans for the interval axis, the series axis, the distinct date mappers, the series values and
 * the statistics, plus a cell grid from makeValues. ResultBean carries these to JSON and also
 * hands its base class an export callback that builds a chart and a statistics table from the same
 * data.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.google.common.collect.ImmutableList;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.series.TimeSeriesResultsService;
import com.ixderix.rf.config.filters.impl.ValidTimeSeries;
import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.RangeType;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.series.TimeSeriesAxis;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Utils;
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
import com.ixderix.rf.web.rest.beans.gadget.SeriesValueBean;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;
import com.ixderix.rf.web.rest.beans.gadget.StatValBean;
import com.ixderix.rf.web.rest.beans.gadget.TimeIntervalsBoundsBean;
import com.ixderix.rf.web.rest.beans.gadget.ValueFormatBean;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings({ "null", "unused" })
@JiraComponent
@Profile("jira")
public final class GadgetTimeSeriesChartService extends AbstractGadgetService {
    private static final Logger log = Utils.getLogger(GadgetTimeSeriesChartService.class);

    // Gadget type key handed to the exportable result base class by every ResultBean.
    private static final String GADGET_TYPE = "time-series-chart";
    // Default title message passed to makeGadgetTitle when the response is built.
    protected static final Msg DEFAULT_GADGET_TITLE = Msg.of("com.ixderix.qrf.time-series-chart.gadget.title");

    private final TimeSeriesResultsService resultsService;

    @Autowired
    public GadgetTimeSeriesChartService(RequestContextHelper requestHelper, JqlHelper jql,
            TimeSeriesResultsService resultsService) {
        super(requestHelper, jql);
        this.resultsService = resultsService;
    }

    // Validation runs in dependency order, and each throwBadRequestOnErrors call stops the request
    // before a later step can use a value that failed. The axis type feeds the time-series check,
    // and the series, range and frequency feed the axis.
    public ResultBean computeStatistics(final GadgetRequestCtx<RequestBean> ctx) throws SearchException, BadRequestException {
        final PreferencesValidator validator = ctx.validator;
        RequestBean request = ctx.request;

        // Checked right away because validateTimeSeries below takes the axis type as an argument
        // and cannot run on an invalid one.
        final AxisType axisType = validator.validateAxisType("valueType", request.axisType);
        validator.throwBadRequestOnErrors();

        // Series are validated against the rich filter taken from the request context, so they
        // depend on both the filter and the axis type.
        final List<ValidTimeSeries> timeSeries = validator.validateTimeSeries("timeSeries", request.timeSeries, ctx.getRichFilter(), axisType);

        final RangeType rangeType = validator.validateRangeType("rangeType", request.rangeType);

        // The range type and the time series must both be valid before the axis can be assembled
        // from them.
        validator.throwBadRequestOnErrors();

        // Frequency and display type are validated inline. Their errors are only recorded by the
        // validator and surface at the next checkpoint, which is why one more throw follows.
        final TimeSeriesAxis seriesAxis = validator.validateTimeSeriesAxis("frequency", timeSeries,
                validator.validateFrequency("frequency", request.frequency),
                rangeType, request.duration, request.direction, request.startDate, request.endDate,
                validator.validateChartDisplayType("displayType", request.displayType));

        validator.throwBadRequestOnErrors();

        // After the third checkpoint a null axis is not expected, and this assertion records that
        // rule when assertions are enabled.
        assert null != seriesAxis;

        GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx, seriesAxis);

        requestHelper.setVelocityRequestContextBaseUrl(ctx);

        // The warning is built from the query and the axis together; the Optional is empty when
        // the validator has nothing to report.
        Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery)
            .add(seriesAxis)
            .getWarning();

        // Results are computed for the requesting user, and every bean below is derived from them
        // rather than from the raw request.
        final TimeSeriesResultsService.SeriesResults results = resultsService
            .getSeriesResults(gadgetQuery, seriesAxis, true, false, false, ctx.user);

        return buildResponse(ctx, indexWarning, results);
    }

    // All response parts come from results.getAxis(), so the series order in every array matches
    // the axis the results were computed on.
    private ResultBean buildResponse(final GadgetRequestCtx<RequestBean> ctx,
                                     final Optional<IndexWarningBean> indexWarning,
                                     final TimeSeriesResultsService.SeriesResults results) {
        final TimeSeriesAxis timeAxis = results.getAxis();
        final ImmutableList<TimeSeries> timeSeries = timeAxis.getTimeSeries();
        final TimeIntervals intervals = timeAxis.getIntervals();
        final AxisBean.TimeAxisBean intervalsBean = AxisBean.time(timeAxis, false, ctx);
        // Series axis bean with per-series filtered hit counts and negative-value counts. A series
        // with no count reported gets 0.
        final AxisBean.SeriesValsAxisBean seriesBean = AxisBean
                .series(timeAxis,
                        series -> results.getFilteredHitCount(series).orElse(0L),
                        null,
                        series -> results.getNegativeValuesCount(series).orElse(0L),
                        jql,
                        ctx);

        // Series without a date mapper are dropped, and distinct() keeps the first of equal
        // mappers. Example: series using mappers A, A and none give [A]. timeTypes and bounds
        // below are built from this array, so their entries line up by index.
        final @NonNull DateMapper[] dateMappers = timeSeries.stream()
                .map(TimeSeries::optDateMapper)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .distinct()
                .toArray(DateMapper[]::new);

        final TimeTypeBean[] timeTypes = Arrays.stream(dateMappers)
                .map(handler -> TimeTypeBean.of(handler, ctx))
                .toArray(TimeTypeBean[]::new);

        final TimeIntervalsBoundsBean[] bounds = Arrays.stream(dateMappers)
                .map((DateMapper dateMapper) ->
                        TimeIntervalsBoundsBean.of(dateMapper, intervals, jql, ctx))
                .toArray(TimeIntervalsBoundsBean[]::new);

        // One bean per distinct series value in first-seen order. Example: three series with
        // values X, Y, X give beans for X and Y.
        final SeriesValueBean[] seriesVals = timeSeries.stream()
                .map(TimeSeries::getSeriesValue)
                .distinct()
                .map((SeriesValue seriesValue) ->
                        SeriesValueBean.of(seriesValue, ctx))
                .toArray(SeriesValueBean[]::new);

        // Same deduplication for statistics, so two series sharing a statistic yield a single
        // StatValBean.
        final StatValBean[] statVals = timeSeries.stream()
                .map(TimeSeries::getStatVal)
                .distinct()
                .map(statVal -> StatValBean.of(statVal, null, jql, ctx))
                .toArray(StatValBean[]::new);

        // Cell grid filled by makeValues from the same results object.
        final StatResultCell[][] values = makeValues(results, ctx);

        final ChartDisplayType displayType = timeAxis.getDisplayType();

        return new ResultBean(ctx, indexWarning, results, intervalsBean, seriesBean, timeTypes, bounds, seriesVals, statVals, values, displayType,
                makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), jql);
    }

    // Adapts the results into index-based lookups for the inherited makeDateValues, which receives
    // the interval count, the series count and per-series functions keyed by position in the
    // axis's series list.
    private static StatResultCell[][] makeValues(TimeSeriesResultsService.SeriesResults results, RequestCtx ctx) {
        final TimeSeriesAxis timeAxis = results.getAxis();
        final TimeIntervals intervals = timeAxis.getIntervals();
        final ImmutableList<TimeSeries> timeSeries = timeAxis.getTimeSeries();

        final int intervalsCount = intervals.getCount();
        final int valuesCount = timeSeries.size();
        final ChartDisplayType displayType = timeAxis.getDisplayType();

        // Maps a series index to its statistic, used both for the skip rule below and by
        // makeDateValues.
        final IntFunction<StatisticValue> statValFunc = ts -> timeSeries.get(ts).getStatVal();

        // unless counts are displayed, sigma statistics skip the accumulate operation
        //
        final IntPredicate skipAccumulateOperation = displayType == ChartDisplayType.COUNT ?
                ts -> false :
                ts -> statValFunc.apply(ts).isSigma();

        // Curried lookup: first the series index, then the interval index. A null entry in the
        // series value array becomes an empty Optional instead of a null number.
        final IntFunction<IntFunction<Optional<Number>>> valueIndexValueFunc = ts -> {
            final TimeSeries series = timeSeries.get(ts);
            return i -> Optional.ofNullable(results.getSeriesValues(series)[i]);
        };

        // Per-series initial value; Optional because a series may have none.
        final IntFunction<Optional<Number>> valueInitialFunc = ts ->
                results.getSeriesInitialValue(timeSeries.get(ts));

        // Per-series total, looked up the same way by series index.
        final IntFunction<Optional<Number>> valueTotalFunc = ts ->
                results.getSeriesTotal(timeSeries.get(ts));

        return makeDateValues(intervalsCount,
                valuesCount,
                statValFunc,
                skipAccumulateOperation,
                valueIndexValueFunc,
                valueInitialFunc,
                valueTotalFunc,
                displayType,
                ctx);
    }

    // Raw gadget preferences, all nullable strings; nothing here is checked until
    // computeStatistics runs the validator over them.
    @SuppressWarnings("unused")
    public static final class RequestBean extends GadgetRequestBean {
        public final @Nullable String frequency;
        public final @Nullable String direction;
        public final @Nullable String duration;
        public final @Nullable String displayType;
        public final @Nullable String rangeType;
        public final @Nullable String startDate;
        public final @Nullable String endDate;
        public final @Nullable String axisType;
        public final @Nullable String timeSeries;

        /**
         * Annotated for both the org.codehaus (Jackson 1) and com.fasterxml (Jackson 2) mappers,
         * so either can deserialize a request. Each JSON property name equals the field it fills.
         */
        @JsonCreator
        @com.fasterxml.jackson.annotation.JsonCreator
        private RequestBean(@JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") @Nullable String gadgetTitle,
                            @JsonProperty("dashboardId") @com.fasterxml.jackson.annotation.JsonProperty("dashboardId") @Nullable String dashboardId,
                            @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") @Nullable String richFilterId,
                            @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") @Nullable String workingQuery,
                            @JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") @Nullable ActiveFiltersBean activeFilters,
                            @JsonProperty("frequency") @com.fasterxml.jackson.annotation.JsonProperty("frequency") @Nullable String frequency,
                            @JsonProperty("direction") @com.fasterxml.jackson.annotation.JsonProperty("direction") @Nullable String direction,
                            @JsonProperty("duration") @com.fasterxml.jackson.annotation.JsonProperty("duration") @Nullable String duration,
                            @JsonProperty("displayType") @com.fasterxml.jackson.annotation.JsonProperty("displayType") @Nullable String displayType,
                            @JsonProperty("rangeType") @com.fasterxml.jackson.annotation.JsonProperty("rangeType") @Nullable String rangeType,
                            @JsonProperty("startDate") @com.fasterxml.jackson.annotation.JsonProperty("startDate") @Nullable String startDate,
                            @JsonProperty("endDate") @com.fasterxml.jackson.annotation.JsonProperty("endDate") @Nullable String endDate,
                            @JsonProperty("axisType") @com.fasterxml.jackson.annotation.JsonProperty("axisType") @Nullable String axisType,
                            @JsonProperty("timeSeries") @com.fasterxml.jackson.annotation.JsonProperty("timeSeries") @Nullable String timeSeries) {
            // The first five properties are common to all gadgets and go to the base request bean.
            super(gadgetTitle, dashboardId, richFilterId, workingQuery, activeFilters);
            this.frequency = frequency;
            this.direction = direction;
            this.duration = duration;
            this.displayType = displayType;
            this.rangeType = rangeType;
            this.startDate = startDate;
            this.endDate = endDate;
            this.axisType = axisType;
            this.timeSeries = timeSeries;
        }
    }

    // JSON response of the chart. Every field carries both Jackson annotation sets so either
    // mapper writes the same property names.
    public static final class ResultBean extends ExportableGadgetResultBean {
        @JsonProperty("intervals")
        @com.fasterxml.jackson.annotation.JsonProperty("intervals")
        public final AxisBean.TimeAxisBean intervals;

        @JsonProperty("series")
        @com.fasterxml.jackson.annotation.JsonProperty("series")
        public final AxisBean.SeriesValsAxisBean series;

        @JsonProperty("timeTypes")
        @com.fasterxml.jackson.annotation.JsonProperty("timeTypes")
        public final TimeTypeBean[] timeTypes;

        @JsonProperty("intervalBounds")
        @com.fasterxml.jackson.annotation.JsonProperty("intervalBounds")
        public final TimeIntervalsBoundsBean[] intervalBounds;

        @JsonProperty("seriesVals")
        @com.fasterxml.jackson.annotation.JsonProperty("seriesVals")
        public final SeriesValueBean[] seriesVals;

        @JsonProperty("statVals")
        @com.fasterxml.jackson.annotation.JsonProperty("statVals")
        public final StatValBean[] statVals;

        @JsonProperty("values")
        @com.fasterxml.jackson.annotation.JsonProperty("values")
        public final StatResultCell[][] values;

        @JsonProperty("displayType")
        @com.fasterxml.jackson.annotation.JsonProperty("displayType")
        public final ChartDisplayType displayType;


        /**
         * The export lambda given to super captures the constructor parameters, not the fields,
         * because the fields are assigned only after super returns.
         */
        @SuppressWarnings("argument.type.incompatible")
        protected ResultBean(GadgetRequestCtx<?> ctx,
                             Optional<IndexWarningBean> indexWarning,
                             IssuesGadgetResults results,
                             AxisBean.TimeAxisBean intervals,
                             AxisBean.SeriesValsAxisBean series,
                             TimeTypeBean[] timeTypes,
                             TimeIntervalsBoundsBean[] intervalBounds,
                             SeriesValueBean[] seriesVals,
                             StatValBean[] statVals,
                             StatResultCell[][] values,
                             ChartDisplayType displayType,
                             Msg title,
                             JqlHelper jql) {
            super(ctx, indexWarning, results, jql, GADGET_TYPE, title, (builder, self) -> {
                // Only the first series value bean decides the units. An empty seriesVals array
                // makes get() throw NoSuchElementException when the export runs.
                final AxisType axisType = Arrays.stream(seriesVals)
                        .map(bean -> bean.type)
                        .findFirst()
                        .get();

                final GadgetExportData.ChartUnitsBean units = GadgetExportData.ChartUnitsBean.forAxisType(axisType, ctx);

                // Export chart with a fixed 800 by 300 size, the "time-series" kind and the locale
                // of the result itself.
                final GadgetExportData.ChartData chart = new GadgetExportData.ChartData(800, 300, "time-series", self.locale.languageTag, intervals, series, values, units,
                        GadgetExportData.ChartLegendType.CIRCLE, null);

                // One value format per series axis item, in axis order. The cast requires every
                // item of the series axis to be a ValueItem holding a TimeSeries.
                final ValueFormatBean[] formatRow = Arrays.stream(series.items)
                        .map((AxisItemBean si) -> si.axisItem)
                        .map((AxisItem axisItem) -> {
                            @SuppressWarnings("unchecked")
                            final ValueItem<TimeSeries> valueItem = (ValueItem<TimeSeries>) axisItem;
                            final TimeSeries ts = valueItem.getValue();

                            return ts.getStatVal().getFormat().toJson(ctx);
                        })
                        .toArray(ValueFormatBean[]::new);

                // One row per interval, and Arrays.fill stores the same formatRow array in every
                // row. Example: 12 intervals and 3 series give 12 references to one shared
                // 3-element array.
                final ValueFormatBean[][] formats = new ValueFormatBean[intervals.items.length][];
                Arrays.fill(formats, formatRow);

                final GadgetExportData.StatsTableData table =
                        new GadgetExportData.StatsTableData(CHART_DATA_CAPTION.get(ctx),
                                intervals, series, values, formats);

                // The export builder receives both the chart and the statistics table built from
                // the same intervals, series and values.
                builder.withChart(chart)
                       .withStatTable(table);
            });
            this.intervals = intervals;
            this.series = series;
            this.timeTypes = timeTypes;
            this.intervalBounds = intervalBounds;
            this.seriesVals = seriesVals;
            this.statVals = statVals;
            this.values = values;
            this.displayType = displayType;
        }
        
        @Override
        public StringBuilder appendLogInfo(final StringBuilder sb) {
            sb
              .append(intervals.duration)
              .append(" intervals, ");
            if (timeTypes.length > 1) {
                sb
                  .append(timeTypes.length)
                  .append(" times, ");
            }
            sb
              .append(series.items.length)
              .append(" series, ")
              .append(Arrays.stream(values)
                  .filter(Objects::nonNull)
                  .flatMap(v -> Arrays.stream(Utils.nn(v)))
                  .filter(Objects::nonNull)
                  .count())
              .append(" values, ");
            return super.appendLogInfo(sb);
        }
    }
}
