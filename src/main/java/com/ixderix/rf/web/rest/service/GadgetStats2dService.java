/*
 * Serves the two-dimensional statistics gadget. It validates the requested statistic value and
 * then both axes, builds the search query, runs the 2D results service and turns the results into
 * a ResultBean. The bean holds the sorted column and row axes, a lazily generated grid of cells,
 * time types and interval bounds, plus a table for export. The order is strict: the statistic
 * value is validated and may throw, then the axes are validated and may throw, and only then is
 * the query built and executed. The cell grid is held as a supplier, so each get() yields a new
 * iterator; export and log output each take their own pass.
 */
package com.ixderix.rf.web.rest.service;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.twod.Stats2dResultsService;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.DateStatAxis;
import com.ixderix.rf.stats.axis.SimpleStatAxis;
import com.ixderix.rf.stats.axis.SingleDateStatAxis;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.base.StatAxisSortBy;
import com.ixderix.rf.stats.base.StatAxisSortDirection;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.RangeType;
import com.ixderix.rf.stats.type.DateStatType;
import com.ixderix.rf.stats.type.SimpleStatType;
import com.ixderix.rf.stats.type.StatType;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.json.StatsResultCodehausSerializer;
import com.ixderix.rf.util.json.StatsResultFasterXmlSerializer;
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
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;
import com.ixderix.rf.web.rest.beans.gadget.StatValBean;
import com.ixderix.rf.web.rest.beans.gadget.TimeIntervalsBoundsBean;
import com.ixderix.rf.web.rest.beans.gadget.ValueFormatBean;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a component only under the "jira" profile; the results service is injected through
 * the constructor.
 */
@JiraComponent
@Profile("jira")
public final class GadgetStats2dService extends AbstractGadgetService {

	private static final Logger log = Utils.getLogger(GadgetStats2dService.class);

	/**
	 * Gadget type string that ResultBean hands to its superclass.
	 */
	private static final String GADGET_TYPE = "statistics-2d";
	/**
	 * Message key passed to makeGadgetTitle when the response is built.
	 */
	protected static final Msg DEFAULT_GADGET_TITLE = Msg.of("com.ixderix.qrf.stats.twod.directory.title");

	/**
	 * Runs the two-axis aggregation over the gadget query.
	 */
	private final Stats2dResultsService resultsService;

	@Autowired
	public GadgetStats2dService(final RequestContextHelper requestHelper, final JqlHelper jql,
			final Stats2dResultsService resultsService) {
		super(requestHelper, jql);
		this.resultsService = resultsService;
	}

	/**
	 * Run calculations and build the result bean for the 2d statistics gadget.
	 *
	 * @throws BadRequestException in the case there are required missing parameters
	 *         or parameters that are in an invalid format
	 */
	public ResultBean computeStatistics(final GadgetRequestCtx<RequestBean> ctx) throws SearchException, BadRequestException {
		// The validator collects errors across calls and only reports them when
		// throwBadRequestOnErrors is invoked.
		final PreferencesValidator validator = ctx.validator;
		final RequestBean request = ctx.request;

		// first validate stat values
		final StatisticValue statVal = validator
				.validateStatVal("statValues", request.statValues, ctx.richFilter);

		// Throwing here stops a bad statistic value before any axis is looked at; the assert below
		// relies on a null result always having recorded an error.
		validator.throwBadRequestOnErrors();
		assert null != statVal : request;

		final RichFilterDef richFilter = ctx.getRichFilter();

		// then validate axes
		final StatAxis<?> xAxis = validateAxisX(request, richFilter, validator);
		final StatAxis<?> yAxis = validateAxisY(request, richFilter, validator);

		// Second checkpoint, for errors from either axis; both axes are validated first so one
		// request reports the problems of both together.
		validator.throwBadRequestOnErrors();
		// validator will throw if there were problems validating either of these
		// axes
		assert null != xAxis;
		assert null != yAxis;

		// build/execute search query
		final GadgetQuery gadgetQuery = validator.getGadgetQuery(ctx, xAxis, yAxis);

		// Set before the results and response beans are built, all of which receive the same ctx.
		requestHelper.setVelocityRequestContextBaseUrl(ctx);

		// check indexing before execution
		final Optional<IndexWarningBean> indexWarning = validator.indexValidator(gadgetQuery)
				.add(xAxis)
				.add(yAxis)
				.add(statVal)
				.getWarning();

		// Executes the search and aggregates values per (x item, y item) cell, including the total
		// row and column used later for sorting.
		final Stats2dResultsService.Stats2dResults<?, ?> results = resultsService.getStats2dResults(
				gadgetQuery,
				xAxis,
				yAxis,
				statVal,
				false,
				ctx.user
		);
		return buildResponse(ctx, indexWarning, results);
	}

	/**
	 * Builds the x axis from the request's x-prefixed fields, passing those names so the validator
	 * can attach errors to them. Returns null when the stat type fails validation. A date type
	 * validates the range type and then the frequency (evaluated as an argument) and builds a
	 * date-time axis. A simple type uses its own simple axis. Any other type is treated as
	 * impossible and raises AssertionError.
	 */
	public static @Nullable StatAxis<?> validateAxisX(final RequestBean data,
			final RichFilterDef richFilter,
			final PreferencesValidator v) {
		final StatType xType = v.validateStatType("xStatType", data.xAxisStat, richFilter);

		if (null == xType) {
			return null;
		} else if (xType instanceof DateStatType) {
			final DateStatType dateX = (DateStatType) xType;

			final RangeType xRange = v.validateRangeType("xRangeType", data.xRangeType);

			return v.validateDateTimeAxis2d(
					"xFrequency",
					dateX,
					v.validateFrequency("xFrequency", data.xFrequency),
					xRange,
					"xDuration",
					data.xDuration,
					"xDirection",
					data.xDirection,
					"xStartDate",
					data.xStartDate,
					"xEndDate",
					data.xEndDate,
					ChartDisplayType.DEFAULT);
		} else if (xType instanceof SimpleStatType) {
			return ((SimpleStatType) xType).getSimpleStatAxis();
		} else {
			// only date and simple stat types are expected
			throw new AssertionError(xType);
		}
	}

	/**
	 * Mirror of validateAxisX for the y axis, reading and reporting only the y-prefixed fields.
	 */
	public static @Nullable StatAxis<?> validateAxisY(final RequestBean data,
			final RichFilterDef richFilter,
			final PreferencesValidator v) {
		final StatType yType = v.validateStatType("yStatType", data.yAxisStat, richFilter);

		if (null == yType) {
			return null;
		} else if (yType instanceof DateStatType) {
			final DateStatType dateY = (DateStatType) yType;

			final RangeType yRange = v.validateRangeType("yRangeType", data.yRangeType);

			return v.validateDateTimeAxis2d(
					"yFrequency",
					dateY,
					v.validateFrequency("yFrequency", data.yFrequency),
					yRange,
					"yDuration",
					data.yDuration,
					"yDirection",
					data.yDirection,
					"yStartDate",
					data.yStartDate,
					"yEndDate",
					data.yEndDate,
					ChartDisplayType.DEFAULT);
		} else if (yType instanceof SimpleStatType) {
			return ((SimpleStatType) yType).getSimpleStatAxis();
		} else {
			// only date and simple stat types are expected
			throw new AssertionError(yType);
		}
	}

	/**
	 * Converts raw results into the response. Totals are omitted only when the show-totals field
	 * is exactly the string "false". A null, "true" or "False" keeps them. The sort direction
	 * falls back to a default derived from the parsed sort-by value.
	 */
	private <X, Y> ResultBean buildResponse(
			final GadgetRequestCtx<RequestBean> ctx,
			final Optional<IndexWarningBean> indexWarning,
			final Stats2dResultsService.Stats2dResults<X, Y> results) {
		final StatisticValue statVal = results.getStatVal();
		final StatAxis<X> xAxis = results.getX();
		final StatAxis<Y> yAxis = results.getY();
		final StatAxisSortBy xSortBy = StatAxisSortBy.parseOrDefault(ctx.request.xSortBy);
		final StatAxisSortDirection xSortDirection = StatAxisSortDirection.parseOrDefault(
				ctx.request.xSortDirection,
				xSortBy);
		final boolean xOmitTotals = "false".equals(ctx.request.xShowTotals);
		final StatAxisSortBy ySortBy = StatAxisSortBy.parseOrDefault(ctx.request.ySortBy);
		final StatAxisSortDirection ySortDirection = StatAxisSortDirection.parseOrDefault(
				ctx.request.ySortDirection,
				ySortBy);
		final boolean yOmitTotals = "false".equals(ctx.request.yShowTotals);

		// Items are passed as a stream supplier because only a simple axis consumes them; a date
		// axis builds its items from the axis itself.
		final AxisBean<X> columns = makeAxisBean(xAxis, () -> results.getColumns().stream(), xOmitTotals, xSortDirection, ctx);
		final AxisBean<Y> rows = makeAxisBean(yAxis, () -> results.getRows().stream(), yOmitTotals, ySortDirection, ctx);

		// Per-item total lookups: a column's total is the cell at (column, total row), and a row's
		// total is the cell at (total column, row). A missing value becomes null.
		final Function<AxisItemBean<X>, @Nullable Number> columnTotalFunc = column -> results.getValue(column.getAxisItem(), AxisItem.total()).orElse(null);
		final Function<AxisItemBean<Y>, @Nullable Number> rowTotalFunc = row -> results.getValue(AxisItem.total(), row.getAxisItem()).orElse(null);

		// Sorting happens before makeValues, and the value iterator reads the items arrays lazily,
		// so the grid's rows and columns follow the final sorted order of the axes.
		applySortOrder(columns, xSortBy, xSortDirection, columnTotalFunc);
		applySortOrder(rows, ySortBy, ySortDirection, rowTotalFunc);

		// Time types and interval bounds below are derived only from single-date axes, so both
		// arrays are empty when neither axis is time based.
		final StatValBean statValBean = StatValBean.of(statVal, null, jql, ctx);

		final @NonNull TimeTypeBean[] timeTypes = makeTimeTypes(xAxis, yAxis, ctx);

		final @NonNull TimeIntervalsBoundsBean[] bounds = makeIntervalBounds(xAxis, xSortDirection, yAxis, ySortDirection, ctx);

		return new ResultBean(
				ctx,
				indexWarning,
				results,
				columns,
				rows,
				makeValues(results, columns, rows, ctx),
				statValBean,
				timeTypes,
				bounds,
				makeGadgetTitle(ctx, DEFAULT_GADGET_TITLE),
				jql);
	}

	/**
	 * Returns a supplier whose every get() creates a fresh iterator with its own row counter
	 * starting at 0, so the grid can be walked any number of times. The row count is read once,
	 * when makeValues is called. Each next() yields one row for the current y item, with one cell
	 * per x item in the x axis order. For example, 3 rows and 4 columns produce three arrays of
	 * four cells. A cell whose value is absent still exists, built with a null number.
	 */
	private static <X, Y> Supplier<Iterator<StatResultCell[]>> makeValues(
			final Stats2dResultsService.Stats2dResults<X, Y> result,
			final AxisBean<X> xAxis,
			final AxisBean<Y> yAxis,
			final RequestCtx ctx) {
		final StatisticValue statVal = result.getStatVal();
		final int totalRows = yAxis.items.length;
		return () -> new Iterator<StatResultCell[]>() {
			private int currentRow = 0;

			@Override
			public boolean hasNext() {
				return currentRow < totalRows;
			}

			@Override
			public StatResultCell[] next() {
				// one row of cells per y axis item, one cell per x axis item
				final AxisItem yAxisItem = yAxis.items[currentRow++].getAxisItem();
				return Arrays.stream(xAxis.items)
						.map(AxisItemBean::getAxisItem)
						.map(x -> makeCell(statVal, (Number) result.getValue(x, yAxisItem).orElse(null), ctx))
						.toArray(StatResultCell[]::new);
			}
		};
	}

	/**
	 * A date axis builds its bean from the axis alone and ignores items, with an unchecked cast
	 * back to T. A simple axis consumes the item stream exactly once. Any other axis type raises
	 * AssertionError.
	 */
	@SuppressWarnings("unchecked")
	private <T> AxisBean<T> makeAxisBean(final StatAxis<T> axis,
			final Supplier<Stream<AxisItem<T>>> items,
			final boolean omitTotals,
			final StatAxisSortDirection sortDirection,
			final RequestCtx ctx) {
		if (axis instanceof DateStatAxis) {
			final DateStatAxis timeAxis = (DateStatAxis) axis;
			final AxisBean<T> castAxis = (AxisBean<T>) AxisBean.time(timeAxis, omitTotals, sortDirection, ctx);
			return castAxis;
		} else if (axis instanceof SimpleStatAxis) {
			final SimpleStatAxis<T> simpleStatAxis = (SimpleStatAxis<T>) axis;
			return AxisBean.simpleStatAxis(simpleStatAxis, items.get(), omitTotals, jql, ctx);
		} else {
			throw new AssertionError(axis);
		}
	}

	/**
	 * Adds one bounds key per single-date axis, reversed when that axis sorts descending.
	 * distinct() then merges keys that compare equal, so the result holds zero, one or two beans.
	 * For example, two equal date axes both sorted ascending give a single bean if their keys are
	 * equal.
	 */
	private <X, Y> @NonNull TimeIntervalsBoundsBean[] makeIntervalBounds(final StatAxis<X> xAxis,
			final StatAxisSortDirection xSortDirection,
			final StatAxis<Y> yAxis,
			final StatAxisSortDirection ySortDirection,
			final RequestCtx ctx) {
		final Stream.Builder<TimeIntervalsBoundsBean.@NonNull BoundsKey> stream = Stream.builder();
		if (xAxis instanceof SingleDateStatAxis) {
			final boolean reversed = StatAxisSortDirection.DESCENDING == xSortDirection;
			stream.add(new TimeIntervalsBoundsBean.BoundsKey((SingleDateStatAxis) xAxis, reversed));
		}
		if (yAxis instanceof SingleDateStatAxis) {
			final boolean reversed = StatAxisSortDirection.DESCENDING == ySortDirection;
			stream.add(new TimeIntervalsBoundsBean.BoundsKey((SingleDateStatAxis) yAxis, reversed));
		}

		return stream.build()
				.distinct()
				.map(key -> TimeIntervalsBoundsBean.of(key, jql, ctx))
				.toArray(TimeIntervalsBoundsBean[]::new);
	}

	/**
	 * Collects the date mappers of the single-date axes and drops duplicates before building
	 * beans, giving zero to two entries. An empty array is left out of the JSON by the NON_EMPTY
	 * settings on ResultBean.
	 */
	@SuppressWarnings("unchecked")
	private static <X, Y> @NonNull TimeTypeBean[] makeTimeTypes(final StatAxis<X> xAXis,
			final StatAxis<Y> yAxis,
			final RequestCtx ctx) {
		return Stream.of(xAXis, yAxis)
				.filter(SingleDateStatAxis.class::isInstance)
				.map(SingleDateStatAxis.class::cast)
				.map(SingleDateStatAxis::getDateMapper)
				.distinct()
				.map(mapper -> TimeTypeBean.of(mapper, ctx))
				.toArray(TimeTypeBean[]::new);
	}

	/**
	 * Every cell in the grid, including those with no value, is created through this method with
	 * the same statistic value and context.
	 */
	private static StatResultCell makeCell(final StatisticValue statVals, final @Nullable Number value, final RequestCtx ctx) {
		return StatResultCell.of(value, statVals, ctx);
	}

	/**
	 * Each field carries both Codehaus and FasterXML annotations so the bean serializes the same
	 * under either Jackson library.
	 */
	public static final class ResultBean extends ExportableGadgetResultBean {

		@JsonProperty("columns")
		@com.fasterxml.jackson.annotation.JsonProperty("columns")
		public final AxisBean<?> columns;
		@JsonProperty("rows")
		@com.fasterxml.jackson.annotation.JsonProperty("rows")
		public final AxisBean<?> rows;
		/**
		 * Written by custom serializers that pull rows from a fresh iterator, so the grid is never
		 * stored as a whole array in the bean.
		 */
		@JsonProperty("values")
		@com.fasterxml.jackson.annotation.JsonProperty("values")
		@JsonSerialize(using = StatsResultCodehausSerializer.class)
		@com.fasterxml.jackson.databind.annotation.JsonSerialize(using = StatsResultFasterXmlSerializer.class)
		public final Supplier<Iterator<@Nullable StatResultCell[]>> valuesSupplier;
		/**
		 * Also used for the export table's number format.
		 */
		@JsonProperty("statVal")
		@com.fasterxml.jackson.annotation.JsonProperty("statVal")
		public final StatValBean statVal;

		/** Time periods in use, if there are any time based axes */
		@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
		@JsonProperty("timeTypes")
		@com.fasterxml.jackson.annotation.JsonProperty("timeTypes")
		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		public final @NonNull TimeTypeBean @Nullable [] timeTypes;
		/** Interval bounds */
		@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
		@JsonProperty("intervalBounds")
		@com.fasterxml.jackson.annotation.JsonProperty("intervalBounds")
		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		public final @NonNull TimeIntervalsBoundsBean @Nullable [] intervalBounds;

		/**
		 * The export callback captures constructor parameters, not fields, so it works whether the
		 * superclass runs it during super() or later. Column and row limits come from xNum and
		 * yNum and default to 50 when absent or not parseable as integers. When
		 * getRestrictedIndexes returns null, every index 0..n-1 is kept. The whole value grid is
		 * materialized, and the index arrays select which rows and columns the export uses. Every
		 * row of the formats array refers to the same formatRow array, all filled with the
		 * statistic's PDF format.
		 */
		protected ResultBean(
				final GadgetRequestCtx<RequestBean> ctx,
				final Optional<IndexWarningBean> indexWarning,
				final IssuesGadgetResults results,
				final AxisBean<?> columns,
				final AxisBean<?> rows,
				final Supplier<Iterator<StatResultCell[]>> valuesSupplier,
				final StatValBean statVal,
				final @NonNull TimeTypeBean @Nullable [] timeTypes,
				final @NonNull TimeIntervalsBoundsBean @Nullable [] intervalBounds,
				final Msg title,
				final JqlHelper jql) {
			super(ctx, indexWarning, results, jql, GADGET_TYPE, title,
					builder -> {
						final int maxCols = Utils.defaultIfNull(
								Utils.tryParseInt(ctx.request.maximumCols),
								50).intValue();
						final int maxRows = Utils.defaultIfNull(
								Utils.tryParseInt(ctx.request.maximumRows),
								50).intValue();
						final int @Nullable [] xIndexes = Utils.ifNullGet(
								AbstractGadgetService.getRestrictedIndexes(columns, maxCols),
								() -> IntStream.range(0, columns.items.length).toArray());
						final int @Nullable [] yIndexes = Utils.ifNullGet(
								AbstractGadgetService.getRestrictedIndexes(rows, maxRows),
								() -> IntStream.range(0, rows.items.length).toArray());

						final ValueFormatBean[] formatRow = new ValueFormatBean[xIndexes.length];
						final ValueFormatBean[][] formats = new ValueFormatBean[yIndexes.length][];
						Arrays.fill(formatRow, statVal.pdfFormat);
						Arrays.fill(formats, formatRow);

						final GadgetExportData.StatsTableData table = new GadgetExportData.StatsTableData(
								null,
								rows,
								columns,
								Utils.stream(valuesSupplier.get()).toArray(StatResultCell[][]::new),
								yIndexes,
								xIndexes,
								formats);
						builder.withStatTable(table)
								.withStatVal(statVal);
					});

			this.columns = columns;
			this.rows = rows;
			this.valuesSupplier = valuesSupplier;
			this.statVal = statVal;
			this.timeTypes = timeTypes;
			this.intervalBounds = intervalBounds;
		}

		/**
		 * Walks a fresh iterator and counts only non-null cells, counting 0 for a null row. For
		 * example, two rows of three cells with one null cell report 5 values. The counts are
		 * prepended to the superclass's log text.
		 */
		@Override
		public StringBuilder appendLogInfo(final StringBuilder sb) {
			final long valuesCount = Utils.stream(valuesSupplier.get())
					.mapToLong(row -> row == null ? 0 : Arrays.stream(row).filter(Objects::nonNull).count())
					.sum();

			sb.append(rows.items.length)
					.append(" rows, ")
					.append(columns.items.length)
					.append(" cols, ")
					.append(valuesCount)
					.append(" values, ");

			return super.appendLogInfo(sb);
		}
	}

	/**
	 * Raw gadget preferences, kept as nullable strings and parsed or validated only later by the
	 * service and validator. Several JSON names differ from field names: xAxis and yAxis map to
	 * the axis stat fields, xNum and yNum to maximumCols and maximumRows, and workingQuery to the
	 * superclass query.
	 */
	public static final class RequestBean extends GadgetRequestBean {

		public final @Nullable String xAxisStat;
		public final @Nullable String yAxisStat;

		public final @Nullable String xShowTotals;
		public final @Nullable String yShowTotals;

		public final @Nullable String xSortDirection;
		public final @Nullable String ySortDirection;
		public final @Nullable String maximumCols;
		public final @Nullable String maximumRows;

		public final @Nullable String xSortBy;
		public final @Nullable String ySortBy;

		public final @Nullable String xFrequency;
		public final @Nullable String yFrequency;
		public final @Nullable String xRangeType;
		public final @Nullable String yRangeType;
		public final @Nullable String xDirection;
		public final @Nullable String yDirection;
		public final @Nullable String xDuration;
		public final @Nullable String yDuration;
		public final @Nullable String xStartDate;
		public final @Nullable String xEndDate;
		public final @Nullable String yStartDate;
		public final @Nullable String yEndDate;

		public final @Nullable String statValues;

		/**
		 * Private because instances are built only by Jackson, through this creator, under either
		 * library; any missing property arrives as null.
		 */
		@JsonCreator
		@com.fasterxml.jackson.annotation.JsonCreator
		private RequestBean(
				@JsonProperty("gadgetTitle") @com.fasterxml.jackson.annotation.JsonProperty("gadgetTitle") final @Nullable String gadgetTitle,
				@JsonProperty("dashboardId") @com.fasterxml.jackson.annotation.JsonProperty("dashboardId") final @Nullable String dashboardId,
				@JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") final @Nullable String richFilterId,
				@JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") final @Nullable String query,
				@JsonProperty("activeFilters") @com.fasterxml.jackson.annotation.JsonProperty("activeFilters") final @Nullable ActiveFiltersBean activeFilters,
				@JsonProperty("xAxis") @com.fasterxml.jackson.annotation.JsonProperty("xAxis") final @Nullable String xAxisStat,
				@JsonProperty("yAxis") @com.fasterxml.jackson.annotation.JsonProperty("yAxis") final @Nullable String yAxisStat,
				@JsonProperty("xShowTotals") @com.fasterxml.jackson.annotation.JsonProperty("xShowTotals") final @Nullable String xShowTotals,
				@JsonProperty("yShowTotals") @com.fasterxml.jackson.annotation.JsonProperty("yShowTotals") final @Nullable String yShowTotals,
				@JsonProperty("xSortDirection") @com.fasterxml.jackson.annotation.JsonProperty("xSortDirection") final @Nullable String xSortDirection,
				@JsonProperty("ySortDirection") @com.fasterxml.jackson.annotation.JsonProperty("ySortDirection") final @Nullable String ySortDirection,
				@JsonProperty("xNum") @com.fasterxml.jackson.annotation.JsonProperty("xNum") final @Nullable String maximumCols,
				@JsonProperty("yNum") @com.fasterxml.jackson.annotation.JsonProperty("yNum") final @Nullable String maximumRows,
				@JsonProperty("xSortBy") @com.fasterxml.jackson.annotation.JsonProperty("xSortBy") final @Nullable String xSortBy,
				@JsonProperty("ySortBy") @com.fasterxml.jackson.annotation.JsonProperty("ySortBy") final @Nullable String ySortBy,
				@JsonProperty("xFrequency") @com.fasterxml.jackson.annotation.JsonProperty("xFrequency") final @Nullable String xFrequency,
				@JsonProperty("yFrequency") @com.fasterxml.jackson.annotation.JsonProperty("yFrequency") final @Nullable String yFrequency,
				@JsonProperty("xRangeType") @com.fasterxml.jackson.annotation.JsonProperty("xRangeType") final @Nullable String xRangeType,
				@JsonProperty("yRangeType") @com.fasterxml.jackson.annotation.JsonProperty("yRangeType") final @Nullable String yRangeType,
				@JsonProperty("xDirection") @com.fasterxml.jackson.annotation.JsonProperty("xDirection") final @Nullable String xDirection,
				@JsonProperty("yDirection") @com.fasterxml.jackson.annotation.JsonProperty("yDirection") final @Nullable String yDirection,
				@JsonProperty("xDuration") @com.fasterxml.jackson.annotation.JsonProperty("xDuration") final @Nullable String xDuration,
				@JsonProperty("yDuration") @com.fasterxml.jackson.annotation.JsonProperty("yDuration") final @Nullable String yDuration,
				@JsonProperty("xStartDate") @com.fasterxml.jackson.annotation.JsonProperty("xStartDate") final @Nullable String xStartDate,
				@JsonProperty("xEndDate") @com.fasterxml.jackson.annotation.JsonProperty("xEndDate") final @Nullable String xEndDate,
				@JsonProperty("yStartDate") @com.fasterxml.jackson.annotation.JsonProperty("yStartDate") final @Nullable String yStartDate,
				@JsonProperty("yEndDate") @com.fasterxml.jackson.annotation.JsonProperty("yEndDate") final @Nullable String yEndDate,
				@JsonProperty("statValues") @com.fasterxml.jackson.annotation.JsonProperty("statValues") final @Nullable String statisticValues
		) {
			super(gadgetTitle, dashboardId, richFilterId, query, activeFilters);
			this.xAxisStat = xAxisStat;
			this.yAxisStat = yAxisStat;
			this.xShowTotals = xShowTotals;
			this.yShowTotals = yShowTotals;
			this.xSortDirection = xSortDirection;
			this.ySortDirection = ySortDirection;
			this.maximumCols = maximumCols;
			this.maximumRows = maximumRows;
			this.xSortBy = xSortBy;
			this.ySortBy = ySortBy;
			this.xFrequency = xFrequency;
			this.yFrequency = yFrequency;
			this.xRangeType = xRangeType;
			this.yRangeType = yRangeType;
			this.xDirection = xDirection;
			this.yDirection = yDirection;
			this.xDuration = xDuration;
			this.yDuration = yDuration;
			this.xStartDate = xStartDate;
			this.xEndDate = xEndDate;
			this.yStartDate = yStartDate;
			this.yEndDate = yEndDate;
			this.statValues = statisticValues;
		}
	}
}
