/*
 * Computes a created-versus-resolved time series statistic for a dashboard gadget and turns it
 * into a REST result that also carries chart and table export data. computeStatistics validates
 * the request preferences in stages and raises a bad-request error after each stage. It then
 * builds the query and time-series axis, fetches the series results and hands them to
 * buildResponse. buildResponse builds the axis, format and statistic beans and a per-interval
 * value table, and computeUnresolved appends a created-minus-resolved column to each row.
 * ResultBean serializes all of this, and its export callback uses makeChartValues to turn that
 * column into a running total for count charts.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.google.common.collect.ImmutableList;
import com.ixderix.rf.collect.series.TimeSeriesResultsService;
import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMappersHelper;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.series.AxisType;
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
import com.ixderix.rf.web.rest.beans.gadget.CreatedVsResolvedMode;
import com.ixderix.rf.web.rest.beans.gadget.ExportableGadgetResultBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.beans.gadget.IndexWarningBean;
import com.ixderix.rf.web.rest.beans.gadget.NegativeValuesBean;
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
import java.util.OptionalLong;
import java.util.function.BinaryOperator;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a Jira component only under the "jira" profile; requestHelper and jql come from
 * the base class and are shared by every request this service handles.
 */
@JiraComponent
@Profile("jira")
public final class GadgetCreatedVsResolvedService extends AbstractGadgetService {

	private static final Logger log = Utils.getLogger(GadgetCreatedVsResolvedService.class);

	/**
	 * Gadget type key passed to GadgetExportData.builder in both export branches of ResultBean.
	 */
	private static final String GADGET_TYPE = "created-vs-resolved";

	/**
	 * Message key handed to makeGadgetTitle together with the request context when the result bean
	 * is built.
	 */
	protected static final Msg DEFAULT_GADGET_TITLE = Msg.of("com.ixderix.qrf.created-vs-resolved.gadget.title");

	/**
	 * Source of the per-series values, totals and hit counts that buildResponse reads.
	 */
	private final TimeSeriesResultsService resultsService;

	/**
	 * Only resultsService is kept here; requestHelper and jql are handed to the base constructor.
	 */
	@Autowired
	public GadgetCreatedVsResolvedService(final RequestContextHelper requestHelper,
										  final JqlHelper jql, final TimeSeriesResultsService resultsService,
										  final DateMappersHelper dateSearchHelper) {
		super(requestHelper, jql);

		this.resultsService = resultsService;
	}

	/**
	 * Runs validation, query building and the series search in that order, then delegates bean
	 * assembly to buildResponse; any invalid preference surfaces as BadRequestException before the
	 * search runs.
	 */
	public ResultBean computeStatistics(final GadgetRequestCtx<RequestBean> ctx)
			throws SearchException, BadRequestException {
		final PreferencesValidator validator = ctx.validator;
		final RequestBean request = ctx.request;

		// The mode is checked and its errors thrown first because it decides whether the request's
		// own date field ids are read at all.
		final CreatedVsResolvedMode mode = validator.validateCvsRMode("cVsRMode", request.mode);
		validator.throwBadRequestOnErrors();

		// In DEFAULT mode the request's field ids are ignored and the fixed "created" and
		// "resolutiondate" fields are validated instead; any other mode validates the ids the
		// caller sent.
		final DateMapper startDateKey =
				validator.validateCvsRDateMapper("startDateFieldId", //$NON-NLS-1$
						mode == CreatedVsResolvedMode.DEFAULT ? "created" : //$NON-NLS-1$
								request.startDateFieldId);

		final DateMapper endDateKey = validator.validateCvsRDateMapper("endDateFieldId", //$NON-NLS-1$
				mode == CreatedVsResolvedMode.DEFAULT ? "resolutiondate" : //$NON-NLS-1$
						request.endDateFieldId);
		// Throwing here stops a failed date-field validation before the mappers are passed through
		// Utils.nn into the axis.
		validator.throwBadRequestOnErrors();

		// Each string argument is the preference name under which the value beside it is
		// validated, so errors are reported against that request field.
		final TimeSeriesAxis seriesAxis = validator.validateCreatedVsResolvedAxis("frequency", //$NON-NLS-1$
				Utils.nn(startDateKey), Utils.nn(endDateKey),
				validator.validateFrequencyCreatedVsResolved("frequency", request.frequency), //$NON-NLS-1$
				validator.validateRangeType("rangeType", request.rangeType), //$NON-NLS-1$
				request.duration, request.startDate, request.endDate,
				validator.validateChartDisplayType("operation", request.displayType), //$NON-NLS-1$
				"statValues", request.statValues); //$NON-NLS-1$
		validator.throwBadRequestOnErrors();
		// The preceding throw guarantees an axis exists once no errors were recorded.
		assert null != seriesAxis;

		final GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx, seriesAxis);

		requestHelper.setVelocityRequestContextBaseUrl(ctx);
		// Optional warning derived from the query and the series axis; it travels unchanged into
		// the result bean.
		final Optional<IndexWarningBean> indexWarning =
				validator.indexValidator(gadgetQuery)
						.add(seriesAxis).getWarning();

		final ResultBean resultBean;
		// Fetches the series values for the validated query and axis on behalf of the requesting
		// user.
		final TimeSeriesResultsService.SeriesResults results =
				resultsService.getSeriesResults(gadgetQuery, seriesAxis,
						true, true, false, ctx.user);
		resultBean = buildResponse(ctx, indexWarning, results);

		return resultBean;
	}

	/**
	 * Assembles every response bean from one search result; all series are expected to share a
	 * single series value and a single statistic, and a mismatch raises AssertionError.
	 */
	private ResultBean buildResponse(final GadgetRequestCtx<RequestBean> ctx,
									 final Optional<IndexWarningBean> indexWarning,
									 final TimeSeriesResultsService.SeriesResults results) {
		final TimeSeriesAxis timeAxis = results.getAxis();
		final ImmutableList<TimeSeries> timeSeries = timeAxis.getTimeSeries();
		final TimeIntervals intervals = timeAxis.getIntervals();

		final AxisBean.TimeAxisBean intervalsBean = AxisBean.time(timeAxis, false, ctx);

		// Missing filtered hit counts and missing negative-value counts are reported as 0 for a
		// series; unfiltered counts are passed as the results service gives them.
		final AxisBean.SeriesValsAxisBean seriesBean = AxisBean.series(timeAxis,
				series -> results.getFilteredHitCount(series).orElse(0L),
				results::getUnfilteredHitCount,
				series -> results.getNegativeValuesCount(series).orElse(0L), jql, ctx);

		// Distinct date mappers among the series that have one; timeTypes and bounds are built
		// from this array, so their entries line up index by index.
		@NonNull final DateMapper[] dateMappers =
				timeSeries.stream()
						.map(TimeSeries::optDateMapper).filter(Optional::isPresent)
						.map(Optional::get).distinct().toArray(DateMapper[]::new);

		final TimeTypeBean[] timeTypes =
				Arrays.stream(dateMappers).map(handler -> TimeTypeBean.of(handler, ctx))
						.toArray(TimeTypeBean[]::new);

		@NonNull final TimeIntervalsBoundsBean[] bounds =
				Arrays.stream(dateMappers)
						.map(dateMapper -> TimeIntervalsBoundsBean.of(dateMapper, intervals, jql, ctx))
						.toArray(TimeIntervalsBoundsBean[]::new);

		// The collector must reduce the distinct series values to exactly one bean; otherwise the
		// AssertionError lists the distinct values found.
		final SeriesValueBean seriesVals = timeSeries.stream().map(TimeSeries::getSeriesValue).distinct()
				.map(seriesValue -> SeriesValueBean.of(seriesValue, ctx))
				.collect(Utils.<@NonNull SeriesValueBean>unique())
				.orElseThrow(() -> new AssertionError(
						timeSeries.stream().map(TimeSeries::getSeriesValue).distinct().collect(Collectors.toList())));

		// Same single-value rule for the statistic, which is later used to format every cell,
		// including the difference column.
		@NonNull
		final StatisticValue statVal = timeSeries.stream().map(TimeSeries::getStatVal).distinct()
				.collect(Utils.<@NonNull StatisticValue>unique())
				.orElseThrow(() -> new AssertionError(
						timeSeries.stream().map(TimeSeries::getStatVal).distinct().collect(Collectors.toList())));

		// Largest negative-values count among series that report one; empty when no series reports
		// a count.
		final OptionalLong maxNegativeCount = timeSeries.stream().map(results::getNegativeValuesCount)
				.filter(OptionalLong::isPresent).mapToLong(OptionalLong::getAsLong).max();
		final StatValBean statValBean =
				StatValBean.of(statVal, NegativeValuesBean.of(maxNegativeCount, statVal, jql, ctx), jql, ctx);

		final int intervalsCount = intervals.getCount();
		final ChartDisplayType displayType = timeAxis.getDisplayType();
		// Two source columns, created and resolved; computeUnresolved reads column 0 as created
		// and column 1 as resolved, so the order of the axis time series fixes which is which.
		final int valuesCount = 2;
		final IntFunction<StatisticValue> statValFunc = v -> statVal;
		// For series index v, returns a lookup from interval index i into that series' value
		// array; a null entry becomes an empty Optional.
		final IntFunction<IntFunction<Optional<Number>>> valueIndexValueFunc =
				v -> {
					final TimeSeries series = timeSeries.get(v);

					return i -> Optional.ofNullable(results.getSeriesValues(series)[i]);
				};
		final IntFunction<Optional<Number>> valueInitialFunc = v -> results.getSeriesInitialValue(timeSeries.get(v));
		final IntFunction<Optional<Number>> valueTotalFunc = v -> results.getSeriesTotal(timeSeries.get(v));
		// Every column uses the same statistic; computeUnresolved expects each resulting row to
		// hold exactly two cells.
		final StatResultCell[][] values =
				makeDateValues(intervalsCount, valuesCount, statValFunc, valueIndexValueFunc, valueInitialFunc,
						valueTotalFunc, displayType, ctx);

		// Replaces each row in place with a three-cell row, so the values array passed to
		// ResultBean already holds the difference column.
		computeUnresolved(values, statVal, ctx);

		return new ResultBean(ctx, indexWarning, results, intervalsBean, seriesBean, timeTypes, bounds,
				seriesVals, statValBean, values, makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE), jql);
	}

	/**
	 * For each row the third cell is created minus resolved as a double, with a missing side
	 * counted as zero unless both are missing: 5 and 3 give 2.0, missing and 3 give -3.0, 5 and
	 * missing give 5.0, and two missing values give null.
	 */
	private static void computeUnresolved(final StatResultCell[][] values,
										  final StatisticValue statVal, final RequestCtx ctx) {
		for (int i = 0; i < values.length; i++) {
			final StatResultCell[] cells = values[i];

			assert cells.length == 2 : Arrays.asList(cells);

			final Number created = cells[0].value;
			final Number resolved = cells[1].value;

			final Number difference;

			if (created == null) {
				if (resolved == null) {
					difference = null;
				} else {
					difference = 0d - resolved.doubleValue();
				}
			} else {
				if (resolved == null) {
					difference = created.doubleValue();
				} else {
					difference = created.doubleValue() - resolved.doubleValue();
				}
			}
			final StatResultCell diffCell = StatResultCell.of(difference, statVal, ctx);

			// A new three-element array is needed because the original rows have length two; the
			// created and resolved cells are reused as they are.
			values[i] = new StatResultCell[] { cells[0], cells[1], diffCell };
		}
	}

	/**
	 * For COUNT display the third column becomes a running value across intervals while the first
	 * two columns stay as in the table; for any other display type the input array itself is
	 * returned.
	 */
	protected static StatResultCell[][] makeChartValues(final StatResultCell[][] values,
														 final TimeSeriesResultsService.SeriesResults results,
														 final RequestCtx ctx) {
		final TimeSeriesAxis axis = results.getAxis();

		if (ChartDisplayType.COUNT != axis.getDisplayType()) {
			// the table and chart values are the same when not creating a count of issues
			return values;
		}

		// Relies on the same single-statistic rule checked in buildResponse, so get() is expected
		// to find a value.
		final StatisticValue statVal = axis.getTimeSeries().stream().map(TimeSeries::getStatVal)
				.collect(Utils.<@NonNull StatisticValue>unique()).get();
		final BinaryOperator<@NonNull Number> accumulate = AbstractGadgetService.getAccumulateFunc(statVal);
		final StatResultCell[][] chartValues = new StatResultCell[values.length][3];
		// Stays null until the first row with a non-null difference, so leading empty rows keep a
		// null cell.
		Number accumulator = null;

		for (int i = 0; i < values.length; i++) {
			final StatResultCell[] tableRow = values[i];
			final StatResultCell[] chartRow = chartValues[i];

			chartRow[0] = tableRow[0];
			chartRow[1] = tableRow[1];

			final StatResultCell cell = tableRow[2];
			final Number value = cell.value;

			// A row with a null difference carries the previous running value forward; with an
			// accumulate function that adds, differences 2, null, -1 give chart values 2, 2 and 1.
			if (null == accumulator) {
				accumulator = value;
			} else if (null != value) {
				accumulator = accumulate.apply(value, accumulator);
			}

			// Reuses the table cell when the running value equals the row's own difference, such
			// as on the first non-null row, and otherwise builds a new cell with the same
			// statistic.
			if (Objects.equals(accumulator, value)) {
				chartRow[2] = cell;
			} else {
				chartRow[2] = StatResultCell.of(accumulator, statVal, ctx);
			}
		}

		return chartValues;
	}

	/**
	 * JSON request body; every field is a nullable string that computeStatistics validates, and
	 * showUnresolvedTrend is bound to the JSON key "unresolved".
	 */
	public static final class RequestBean extends GadgetRequestBean {

		public final @Nullable String mode;
		public final @Nullable String startDateFieldId;
		public final @Nullable String endDateFieldId;

		public final @Nullable String frequency;
		public final @Nullable String duration;

		public final @Nullable String displayType;
		public final @Nullable String rangeType;
		public final @Nullable String startDate;
		public final @Nullable String endDate;

		public final @Nullable String statValues;

		public final @Nullable String showUnresolvedTrend;

		/**
		 * Annotated for both the codehaus and fasterxml Jackson libraries so either mapper can
		 * construct the bean from the same property names.
		 */
		@JsonCreator
		@com.fasterxml.jackson.annotation.JsonCreator
		private RequestBean(@JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") @Nullable final String gadgetTitle, //$NON-NLS-1$ //$NON-NLS-2$
							@JsonProperty("dashboardId") @com.fasterxml.jackson.annotation.JsonProperty("dashboardId") @Nullable final String dashboardId, //$NON-NLS-1$ //$NON-NLS-2$
							@JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") @Nullable final String richFilterId, //$NON-NLS-1$ //$NON-NLS-2$
							@JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") @Nullable final String workingQuery, //$NON-NLS-1$ //$NON-NLS-2$
							@JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") @Nullable final ActiveFiltersBean activeFilters, //$NON-NLS-1$ //$NON-NLS-2$

							@JsonProperty("mode") @com.fasterxml.jackson.annotation.JsonProperty("mode") @Nullable final String mode, //$NON-NLS-1$ //$NON-NLS-2$
							@JsonProperty("startDateFieldId") @com.fasterxml.jackson.annotation.JsonProperty("startDateFieldId") @Nullable final String startDateFieldId, //$NON-NLS-1$ //$NON-NLS-2$
							@JsonProperty("endDateFieldId") @com.fasterxml.jackson.annotation.JsonProperty("endDateFieldId") @Nullable final String endDateFieldId, //$NON-NLS-1$ //$NON-NLS-2$

							@JsonProperty("frequency") @com.fasterxml.jackson.annotation.JsonProperty("frequency") @Nullable final String frequency, //$NON-NLS-1$ //$NON-NLS-2$
							@JsonProperty("duration") @com.fasterxml.jackson.annotation.JsonProperty("duration") @Nullable final String duration, //$NON-NLS-1$ //$NON-NLS-2$

							@JsonProperty("displayType") @com.fasterxml.jackson.annotation.JsonProperty("displayType") @Nullable final String displayType, //$NON-NLS-1$ //$NON-NLS-2$
							@JsonProperty("rangeType") @com.fasterxml.jackson.annotation.JsonProperty("rangeType") @Nullable final String rangeType, //$NON-NLS-1$ //$NON-NLS-2$
							@JsonProperty("startDate") @com.fasterxml.jackson.annotation.JsonProperty("startDate") @Nullable final String startDate, //$NON-NLS-1$ //$NON-NLS-2$
							@JsonProperty("endDate") @com.fasterxml.jackson.annotation.JsonProperty("endDate") @Nullable final String endDate, //$NON-NLS-1$ //$NON-NLS-2$

							@JsonProperty("statValues") @com.fasterxml.jackson.annotation.JsonProperty("statValues") @Nullable final String statValues, //$NON-NLS-1$ //$NON-NLS-2$

							@JsonProperty("unresolved") @com.fasterxml.jackson.annotation.JsonProperty("unresolved") @Nullable final String showUnresolvedTrend) { //$NON-NLS-1$ //$NON-NLS-2$
			super(gadgetTitle, dashboardId, richFilterId, workingQuery, activeFilters);
			this.mode = mode;
			this.startDateFieldId = startDateFieldId;
			this.endDateFieldId = endDateFieldId;
			this.frequency = frequency;
			this.duration = duration;
			this.displayType = displayType;
			this.rangeType = rangeType;
			this.startDate = startDate;
			this.endDate = endDate;
			this.statValues = statValues;
			this.showUnresolvedTrend = showUnresolvedTrend;
		}
	}

	/**
	 * Serialized response; the arrays and beans are stored as passed from buildResponse, and
	 * values already includes the difference column.
	 */
	public static final class ResultBean extends ExportableGadgetResultBean {

		@JsonProperty("intervals") //$NON-NLS-1$
		@com.fasterxml.jackson.annotation.JsonProperty("intervals") //$NON-NLS-1$
		public final AxisBean.TimeAxisBean intervals;

		@JsonProperty("series") //$NON-NLS-1$
		@com.fasterxml.jackson.annotation.JsonProperty("series") //$NON-NLS-1$
		public final AxisBean.SeriesValsAxisBean series;

		@JsonProperty("timeTypes") //$NON-NLS-1$
		@com.fasterxml.jackson.annotation.JsonProperty("timeTypes") //$NON-NLS-1$
		public final TimeTypeBean[] timeTypes;

		@JsonProperty("intervalBounds") //$NON-NLS-1$
		@com.fasterxml.jackson.annotation.JsonProperty("intervalBounds") //$NON-NLS-1$
		public final @NonNull TimeIntervalsBoundsBean[] intervalBounds;

		@JsonProperty("seriesVals") //$NON-NLS-1$
		@com.fasterxml.jackson.annotation.JsonProperty("seriesVals") //$NON-NLS-1$
		public final SeriesValueBean seriesVals;

		@JsonProperty("statVal") //$NON-NLS-1$
		@com.fasterxml.jackson.annotation.JsonProperty("statVal") //$NON-NLS-1$
		public final StatValBean statVal;

		@JsonProperty("values") //$NON-NLS-1$
		@com.fasterxml.jackson.annotation.JsonProperty("values") //$NON-NLS-1$
		public final StatResultCell[][] values;

		@JsonProperty("displayType") //$NON-NLS-1$
		@com.fasterxml.jackson.annotation.JsonProperty("displayType") //$NON-NLS-1$
		public final ChartDisplayType displayType;

		protected ResultBean(final GadgetRequestCtx<RequestBean> ctx,
							 final Optional<IndexWarningBean> indexWarning,
							 final TimeSeriesResultsService.SeriesResults results,
							 final AxisBean.TimeAxisBean intervals,
							 final AxisBean.SeriesValsAxisBean series,
							 final TimeTypeBean[] timeTypes,
							 final @NonNull TimeIntervalsBoundsBean[] intervalBounds,
							 final SeriesValueBean seriesVals,
							 final StatValBean statVal,
							 final StatResultCell[][] values, final Msg title, final JqlHelper jql) {
			// The lambda supplies the export data for the base bean; self provides the locale used
			// for the chart.
			super(ctx, indexWarning, results, jql, self -> {
				// With no hits the export holds only the first two series items as issue counts
				// and no chart, statistic or table.
				if (results.getHitCount() == 0) {
					/*
					 * No issues, only send back the counts of created and resolved issues.
					 */
					final List<AxisItemBean.SeriesValAxisItemBean> counts =
							Arrays.stream(series.items)
									.limit(2).map(AxisItemBean.SeriesValAxisItemBean.class::cast)
									.collect(Collectors.toList());

					return GadgetExportData.builder(GADGET_TYPE, title, results, ctx, jql)
							.withIssueCounts(counts)
							.build();
				} else {
					final AxisType axisType = seriesVals.type;
					final GadgetExportData.ChartUnitsBean units =
							GadgetExportData.ChartUnitsBean.forAxisType(axisType, ctx);
					// Only the literal string "true" enables the unresolved trend; null or any
					// other value disables it and keeps the chart 300 high instead of 370.
					final boolean exportUnresolvedTrend =
							"true".equals(ctx.request.showUnresolvedTrend); //$NON-NLS-1$
					final int chartWidth = 800;
					final int chartHeight = exportUnresolvedTrend ? 370 : 300;
					// The chart receives running totals for count charts, while the stats table
					// below receives the unmodified per-interval values.
					final StatResultCell[][] chartValues =
							makeChartValues(values, results, ctx);
					final GadgetExportData.ChartData chart = new GadgetExportData.ChartData(
							Integer.valueOf(chartWidth).floatValue(),
							chartHeight, "time-series", self.locale.languageTag, intervals, series, chartValues, //$NON-NLS-1$
							units, exportUnresolvedTrend, GadgetExportData.ChartLegendType.AXIS,
							null);
					/*
					 * Every interval uses the same value formats, one per series, taken from
					 * the statistic of that series.
					 */
					final ValueFormatBean[] formatRow =
							Arrays.stream(series.items)
									.map(si -> si.axisItem)
									.map(axisItem -> {
										// Assumes every series axis item wraps a TimeSeries; any
										// other item type fails here with ClassCastException.
										@SuppressWarnings("unchecked")
										final ValueItem<TimeSeries> valueItem =
												(ValueItem<TimeSeries>) axisItem;
										final TimeSeries ts = valueItem.getValue();

										return ts.getStatVal().getFormat().toJson(ctx);
									}).toArray(ValueFormatBean[]::new);
					// Every row is filled with the same formatRow array instance, so changing one
					// row's formats would change them all.
					final ValueFormatBean[][] formats = new ValueFormatBean[intervals.items.length][];

					Arrays.fill(formats, formatRow);

					final GadgetExportData.StatsTableData table =
							new GadgetExportData.StatsTableData(CHART_DATA_CAPTION.get(ctx), intervals, series, values,
									formats);

					return GadgetExportData.builder(GADGET_TYPE, title, results, ctx, jql)
							.withChart(chart)
							.withStatVal(statVal)
							.withStatTable(table)
							.build();
				}
			});

			this.intervals = intervals;
			this.series = series;
			this.timeTypes = timeTypes;
			this.intervalBounds = intervalBounds;
			this.seriesVals = seriesVals;
			this.statVal = statVal;
			this.values = values;
			// The display type comes from the axis of the results rather than from the raw request
			// string.
			this.displayType = results.getAxis().getDisplayType();
		}

		/**
		 * Reports the interval bean's duration and the number of non-null cells across all rows;
		 * 10 rows of 3 cells log as 30 values, before the base class appends its own details.
		 */
		@Override
		public StringBuilder appendLogInfo(final StringBuilder sb) {
			sb.append(intervals.duration).append(" intervals, ") //$NON-NLS-1$
					.append(Arrays.stream(values)
							.filter(Objects::nonNull)
							.flatMap(v -> Arrays.stream(Utils.nn(v)))
							.filter(Objects::nonNull)
							.count())
					.append(" values, "); //$NON-NLS-1$

			return super.appendLogInfo(sb);
		}
	}
}
