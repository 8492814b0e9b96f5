/*
 * Collects everything one gadget export returns: title, type, sanitized working query, and
 * optional parts such as a chart, counters, gauges, an issues table, stat tables, a single stat
 * value, warnings, an error and an exception. Callers get a Builder from one of the static builder
 * factories. Those factories can derive the working query from the gadget results and can attach
 * queue info. Each single-valued part may be set once, warnings accumulate, and build may be
 * called once; the gadget id is set on the result afterwards. The nested beans are plain holders
 * that expose their values as public fields, as getters, or both.
 */
package com.ixderix.rf.web.rest.base;

import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.config.filters.queue.RichQueue;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.stats.series.AxisType;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.ErrorBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisBean;
import com.ixderix.rf.web.rest.beans.gadget.AxisItemBean.SeriesValAxisItemBean;
import com.ixderix.rf.web.rest.beans.gadget.NegativeItemsErrorBean;
import com.ixderix.rf.web.rest.beans.gadget.StatResultCell;
import com.ixderix.rf.web.rest.beans.gadget.StatValBean;
import com.ixderix.rf.web.rest.beans.gadget.ValueFormatBean;
import com.ixderix.rf.web.rest.beans.info.QueueInfoBean;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Apart from gadgetId, no field can be reassigned after construction, though arrays and lists are
 * kept as they were handed in.
 */
public final class GadgetExportData extends ReflectionToString {
	
	private final String gadgetType;
	private final String title;
	private final @Nullable String message;
	private final @Nullable ChartData chartData;
	private final @Nullable CountersData countersData;
	private final @Nullable GaugesData gaugesData;
	private final @Nullable IssuesTableData issuesTable;
	/**
	 * Never null: the constructor substitutes an empty list when the builder had no stat tables.
	 */
	private final List<StatsTableData> statTables;
	private final @Nullable StatValBean statVal;
	private final @Nullable List<SeriesValAxisItemBean> seriesIssueCounts;
	private final @Nullable QueueInfoBean queueInfo;
	/**
	 * Null when no warning was added; otherwise the builder's LinkedHashSet, which keeps the order
	 * warnings were added in and holds each text once.
	 */
	private final @Nullable Set<String> warnings;
	private final @Nullable ErrorBean errorBean;
	/**
	 * getStackFrames turns this into display lines.
	 */
	private final @Nullable Exception exception;
	
	// set after building, hence not final
	private @Nullable String gadgetId;
	
	/** The sanitized input query the gadget query was built from (may be null). */
	private final @Nullable String workingQuery;

	
	/**
	 * Each subclass passes a fixed tag such as "empty", "string" or "spans", so a reader can tell
	 * cell kinds apart by type alone. The constructor is private, so only classes nested in
	 * GadgetExportData can extend it.
	 */
	public abstract static class IssuesTableCell extends ReflectionToString {
		public final String type;
		
		private IssuesTableCell(String type) {
			this.type = type;
		}
		
		public final String getType() {
			return type;
		}
	}
	
	public static final class EmptyTableCell extends IssuesTableCell {
		/**
		 * The constructor is private, so every empty cell is this one shared instance.
		 */
		public static final EmptyTableCell SINGLETON = new EmptyTableCell();
		
		private EmptyTableCell() {
			super("empty");
		}
	};
	
	public static final class StringTableCell extends IssuesTableCell {
		public final String value;
		
		public StringTableCell(String value) {
			super("string");
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}
	
	public static final class TableCellSpan {
		public final String text;
		public final @Nullable String href;
		public final @Nullable String className;
		
		public TableCellSpan(String text, @Nullable String href, @Nullable String className) {
			this.text = text;
			this.href = href;
			this.className = className;
		}

		public String getText() {
			return text;
		}
		
		public final @Nullable String getHref() {
			return href;
		}
		
		public final @Nullable String getClassName() {
			return className;
		}
	}
	
	public static final class SpansTableCell extends IssuesTableCell {
		public final TableCellSpan[] spans;
		
		/**
		 * The varargs array is stored as given, so a caller that keeps a reference to it can still
		 * change the cell's spans.
		 */
		public SpansTableCell(TableCellSpan... spans) {
			super("spans");
			this.spans = spans;
		}
		
		public TableCellSpan[] getSpans() {
			return spans;
		}
		
		/**
		 * Shorthand for a cell holding exactly one span that carries a link.
		 */
		public static SpansTableCell link(String text, String href, @Nullable String className) {
			return new SpansTableCell(new TableCellSpan(text, href, className));
		}
	}
	
	public static final class LozengesTableCell extends IssuesTableCell {
		public final @NonNull String[] labels;
		/**
		 * Either the whole array or single entries may be null. Nothing here checks that its
		 * length matches labels.
		 */
		public final @Nullable String @Nullable[] colors;
		
		public LozengesTableCell(@NonNull String[] labels, @Nullable String @Nullable[] colors) {
			super("lozenges");
			this.labels = labels;
			this.colors = colors;
		}
		
		public @NonNull String[] getLabels() {
			return labels;
		}
		
		public @Nullable String @Nullable[] getColors() {
			return colors;
		}
	}
	
	public static final class ColorsTableCell extends IssuesTableCell {
		public final @NonNull String[] colors;
		
		public ColorsTableCell(@NonNull String[] colors) {
			super("colors");
			// The array is stored as given, not copied.
			this.colors = colors; // can't contain nulls (non-null annotation applies to elements)
		}
		
		public @NonNull String[] getColors() {
			return colors;
		}
	}
	
	public static final class ValueTableCell extends IssuesTableCell {
		private final StatResultCell cell;
		
		public ValueTableCell(StatResultCell cell) {
			super("value");
			this.cell = cell;
		}
		
		public StatResultCell getCell() {
			return cell;
		}
	}
	
	/**
	 * Nothing here checks that each row has as many cells as there are headers, or that
	 * columnFormats has that many entries.
	 */
	public static final class IssuesTableData extends ReflectionToString {
		private final @NonNull String[] columnHeaders;
		private final @NonNull IssuesTableCell[][] issueRows;
		private final @Nullable ValueFormatBean @Nullable[] columnFormats;
		public final @Nullable List<String> messagesHtml;
		
		public IssuesTableData(@NonNull String[] columnHeaders,
				@NonNull IssuesTableCell[][] issueRows,
				@Nullable ValueFormatBean @Nullable[] columnFormats,
				@Nullable List<String> messagesHtml) {
			this.columnHeaders = columnHeaders;
			this.issueRows = issueRows;
			this.columnFormats = columnFormats;
			this.messagesHtml = messagesHtml;
		}
		
		public final @NonNull String[] getColumnHeaders() {
			return columnHeaders;
		}
		
		public @NonNull IssuesTableCell[][] getIssueRows() {
			return issueRows;
		}
		
		public @Nullable ValueFormatBean @Nullable[] getColumnFormats() {
			return columnFormats;
		}
		
		public @Nullable List<String> getMessagesHtml() {
			return messagesHtml;
		}
	}
	
	
	public static final class StatsTableData extends ReflectionToString {
		private final @Nullable String caption;
		private final AxisBean<?> rowsAxis;
		private final AxisBean<?> colsAxis;
		/**
		 * Indexed as values[row][column], in the order of the two axes' items.
		 */
		private final StatResultCell @NonNull[][] values;
		
		/** Rows to show (selection). */
		private final int @Nullable[] rowsIndexs;
		
		/** Columns to show (selection). */
		private final int @Nullable[] colsIndexes;
		
		/**
		 * Both the outer array and each inner array may be null.
		 */
		private final ValueFormatBean @Nullable[] @Nullable[] formats;
		
		public StatsTableData(@Nullable String caption,
				AxisBean<?> rowsAxis,
				AxisBean<?> colsAxis,
				StatResultCell @NonNull[][] values,
				int @Nullable[] rowsIndexs,
				int @Nullable[] colsIndexes,
				ValueFormatBean @Nullable[] @Nullable[] formats) {
			
			this.caption = caption;
			this.rowsAxis = rowsAxis;
			this.colsAxis = colsAxis;
			this.values = values;
			this.rowsIndexs = rowsIndexs;
			this.colsIndexes = colsIndexes;
			this.formats = formats;
		}
		
		/**
		 * Selects every row and column. For example, a rows axis with 3 items gives rowsIndexs [0,
		 * 1, 2]. It reads items.length on both axes, so both item arrays must be present.
		 */
		public StatsTableData(@Nullable String caption,
				AxisBean<?> rowsAxis,
				AxisBean<?> colsAxis,
				StatResultCell[][] values,
				ValueFormatBean @Nullable[] @Nullable[] formats) {
			
			this(caption, rowsAxis, colsAxis, values,
					IntStream.range(0, rowsAxis.items.length).toArray(),
					IntStream.range(0, colsAxis.items.length).toArray(),
					formats);
		}
		
		public @Nullable String getCaption() {
			return caption;
		}
		
		public AxisBean<?> getRowsAxis() {
			return rowsAxis;
		}
		
		public AxisBean<?> getColsAxis() {
			return colsAxis;
		}

		public StatResultCell[][] getValues() {
			return values;
		}
		
		public int @Nullable[] getRowsIndexes() {
			return rowsIndexs;
		}
		
		public int @Nullable[] getColsIndexes() {
			return colsIndexes;
		}
		
		public ValueFormatBean @Nullable[] @Nullable[] getFormats() {
			return formats;
		}
	}
	
	
	/**
	 * ChartData.getLegend reports these by lower-cased name; for example, SQUARE becomes "square".
	 */
	public static enum ChartLegendType {
		NONE,
		INTERNAL,
		AXIS,
		SQUARE,
		CIRCLE;
	}
	
	
	public static final class ChartData extends ReflectionToString {	
		public final float chartWidth;
		public final float  chartHeight;
		public final String layout;
		public final String locale;
		
		public final AxisBean<?> dataAxis;
		public final AxisBean<?> valsAxis;
		
		public final StatResultCell [][] values;
		
		public final String @Nullable[] valAxisLabels;	// custom labels for value axes (if present)
		public final ChartUnitsBean units;
		public final boolean exportUnresolvedTrend;
		public final ChartLegendType legendType;
		public final @Nullable List<String> messages;
		
		
		/**
		 * All three public constructors delegate here. They fill valAxisLabels with null and
		 * exportUnresolvedTrend with false when the caller doesn't supply them.
		 */
		private ChartData(float chartWidth, float chartHeight, String layout, String locale,
				AxisBean<?> dataAxis, AxisBean<?> valsAxis, StatResultCell [][] values, String @Nullable[] valAxisLabels,
				ChartUnitsBean units, boolean exportUnresolvedTrend, ChartLegendType legendType, @Nullable List<String> messages)
		{
			this.chartWidth = chartWidth;
			this.chartHeight = chartHeight;
			this.layout = layout;
			this.locale = locale;
			this.dataAxis = dataAxis;
			this.valsAxis = valsAxis;
			this.values = values;
			this.valAxisLabels = valAxisLabels;
			this.units = units;
			this.exportUnresolvedTrend = exportUnresolvedTrend;
			this.legendType = legendType;
			this.messages = messages;
		}
		
		/** The main constructor [WITH exportUnresolvedTrend, but without custom value axis labels] */
		public ChartData(float chartWidth, float chartHeight, String layout, String locale,
				AxisBean<?> dataAxis,
				AxisBean<?> valsAxis,
				StatResultCell [][] values,
				ChartUnitsBean units,
				boolean exportUnresolvedTrend,
				ChartLegendType legendType,
				@Nullable List<String> messages)
		{
			this(chartWidth, chartHeight, layout, locale, dataAxis, valsAxis, values, null, units, exportUnresolvedTrend, legendType, messages);
		}
		
		/** The constructor [without exportUnresolvedTrend, but WITH custom value axis labels] */
		public ChartData(float chartWidth, float chartHeight, String layout, String locale,
				AxisBean<?> dataAxis, AxisBean<?> valsAxis, StatResultCell [][] values, String @Nullable[] valAxisLabels, ChartUnitsBean units,
				ChartLegendType legendType, @Nullable List<String> messages)
		{
			this(chartWidth, chartHeight, layout, locale, dataAxis, valsAxis, values, valAxisLabels, units, false, legendType, messages);
		}
		
		/** The secondary constructor [WITHOUT exportUnresolvedTrend and custom value axis labels] */
		public ChartData(float chartWidth, float chartHeight, String layout, String locale,
				AxisBean<?> dataAxis,
				AxisBean<?> valsAxis,
				StatResultCell [][] values,
				ChartUnitsBean units,
				ChartLegendType legendType,
				@Nullable List<String> messages)
		{
			this(chartWidth, chartHeight, layout, locale, dataAxis, valsAxis, values, null, units, false, legendType, messages);
		}
		
		
		public float getChartWidth() {
			return chartWidth;
		}
		
		public float getChartHeight() {
			return chartHeight;
		}
		
		public String getLayout() {
			return layout;
		}
		
		public String getLocale() {
			return locale;
		}
		
		public AxisBean<?> getDataAxis() {
			return dataAxis;
		}
		
		public AxisBean<?> getValsAxis() {
			return valsAxis;
		}
		
		public StatResultCell [][] getValues() {
			return values;
		}
		
		public String @Nullable[] getValAxisLabels() {
			return valAxisLabels;
		}
		
		public ChartUnitsBean getUnits() {
			return units;
		}
		
		public boolean getExportUnresolvedTrend() {
			return exportUnresolvedTrend;
		}
		
		public String getLegend() {
			return legendType.toString().toLowerCase(Locale.ROOT);
		}
		
		public @Nullable List<String> getMessages() {
			return messages;
		}
	}
	
	
	/**
	 * values, valueColors and formats are stored side by side. Nothing here checks that their
	 * lengths agree with each other or with the axis.
	 */
	public static final class CountersData extends ReflectionToString {
		public final AxisBean<?> axis;
		public final StatResultCell[] values;
		public final String @Nullable[] valueColors;
		public final ValueFormatBean [] formats;
		
		public CountersData(AxisBean<?> axis, StatResultCell[] values, String @Nullable[] colors, ValueFormatBean [] formats) {
			this.axis = axis;
			this.values = values;
			this.valueColors = colors;
			this.formats = formats;
		}
		
		public final AxisBean<?> getAxis() {
			return axis;
		}
		
		public final StatResultCell [] getValues() {
			return values;
		}
		
		public final String @Nullable[] getValueColors() {
			return valueColors;
		}
		
		public ValueFormatBean [] getFormats() {
			return formats;
		}
	}
	
	
	/**
	 * Both axis lists and the values grid are kept as passed in.
	 */
	public static final class GaugesData extends ReflectionToString {
		public final String layout;
		public final List<? extends AxisBean<?>> dataAxes;
		public final List<? extends AxisBean<?>> gaugeAxes;
		
		public final StatResultCell[][] values;
		
		public final String @Nullable[] valueColors;
		public final boolean smartGauge;
		
		public GaugesData(String layout,
				List<? extends AxisBean<?>> axesList,
				List<? extends AxisBean<?>> gaugeAxes,
				StatResultCell [][] values,
				String @Nullable[] colors,
				boolean smartGauge) {
			this.layout = layout;
			// Stored under a different name than the parameter, and read back through getAxes.
			this.dataAxes = axesList;
			this.gaugeAxes = gaugeAxes;
			this.values = values;
			this.valueColors = colors;
			this.smartGauge = smartGauge;
		}
		
		public final String getLayout() {
			return layout;
		}
		
		public final List<? extends AxisBean<?>> getAxes() {
			return dataAxes;
		}
		
		public List<? extends AxisBean<?>> getGaugeAxes() {
			return gaugeAxes;
		}
		
		public final StatResultCell [][] getValues() {
			return values;
		}
		
		public final String @Nullable[] getValueColors() {
			return valueColors;
		}
		
		public boolean isSmartGauge() {
			return smartGauge;
		}
	}
	
	
	/**
	 * All four parts are optional. The two-argument constructor sets only divisor and suffix,
	 * leaving factor and prefix null.
	 */
	public static final class AxisUnitBean extends ReflectionToString {
		public final @Nullable Number factor;
		public final @Nullable Number divisor;
		public final @Nullable String prefix;
		public final @Nullable String suffix;
		
		public AxisUnitBean(@Nullable Number divisor, @Nullable String suffix) {
			this(null, divisor, null, suffix);
		}
		
		public AxisUnitBean(@Nullable Number factor, @Nullable Number divisor, @Nullable String prefix, @Nullable String suffix) {
			this.factor = factor;
			this.divisor = divisor;
			this.prefix = prefix;
			this.suffix = suffix;
		}
		
		public final @Nullable Number getFactor() {
			return factor;
		}
		
		public final @Nullable Number getDivisor() {
			return divisor;
		}
		
		public final @Nullable String getPrefix() {
			return prefix;
		}
		
		public final @Nullable String getSuffix() {
			return suffix;
		}
	}
	
	
	/**
	 * Describes a chart value axis: its type key, an optional fixed min and max, and the unit
	 * steps it may be labelled with.
	 */
	public static final class ChartUnitsBean extends ReflectionToString {
		private final String axisType;
		private final @Nullable Number minValue;
		private final @Nullable Number maxValue;
		private final List<AxisUnitBean> units;
		
		
		public ChartUnitsBean(AxisType type, @Nullable Number min, @Nullable Number max, @Nullable List<AxisUnitBean> axisUnits) {
			// Only the key string is kept, not the AxisType itself.
			axisType = type.getKey();
			minValue = min;
			maxValue = max;
			// A null list and an empty list both end up as Collections.emptyList(), so
			// getAxisUnits never returns null.
			units = (null != axisUnits && !axisUnits.isEmpty())
					? Immutable.immutableListCopy(axisUnits) : Collections.emptyList();
		}
		
		public ChartUnitsBean(AxisType type, @Nullable Number min, @Nullable Number max, @NonNull AxisUnitBean... axisunits) {
			// Arrays.asList wraps the varargs array. Passing no units gives an empty list, which
			// the main constructor maps to the shared empty list.
			this(type, min, max, Arrays.asList(axisunits));
		}
		
		public ChartUnitsBean(AxisType type, List<AxisUnitBean> axisUnits) {
			// This path leaves no min or max.
			this(type, null, null, axisUnits);
		}

		public ChartUnitsBean(AxisType type, @NonNull AxisUnitBean... axisunits) {
			this(type, Arrays.asList(axisunits));
		}
		
		public String getAxisType() {
			return axisType;
		}

		public @Nullable Number getMinValue() {
			return minValue;
		}

		public @Nullable Number getMaxValue() {
			return maxValue;
		}
		
		// [shallow] immutable, i.e. this list can be provided "as is", there's no way to affect backing axisUnits
		public List<AxisUnitBean> getAxisUnits() {
			return units; 
		}
		
		/**
		 * Chooses localized unit steps for the axis type. Each unit's divisor is the size of one
		 * unit in the axis's base value. SLA averages use milliseconds: 60,000 for minutes up to
		 * 2,592,000,000 for a 30-day month. Time tracking uses seconds: 60 and 3,600. Duration
		 * uses milliseconds per day: 86,400,000. Percentage uses a factor of 100 with a fixed
		 * range of 0 to 1, which fits values stored as fractions.
		 */
		public static final ChartUnitsBean forAxisType(AxisType type,RequestCtx ctx) {
			AxisUnitBean unit;
			
			switch (type){
			case SLA_AVERAGE:
				AxisUnitBean minutes = new AxisUnitBean(Duration.ofMinutes(1).toMillis(), Msg.of("com.ixderix.qrf.duration.unit.minutes.short").get(ctx));
				AxisUnitBean hours = new AxisUnitBean(Duration.ofHours(1).toMillis(), Msg.of("com.ixderix.qrf.duration.unit.hours.short").get(ctx));
				AxisUnitBean days = new AxisUnitBean(Duration.ofDays(1).toMillis(), Msg.of("com.ixderix.qrf.duration.unit.days.short").get(ctx));
				// A month is taken as exactly 30 days: 30 × 86,400,000 = 2,592,000,000 ms.
				AxisUnitBean months = new AxisUnitBean(Duration.ofDays(30).toMillis(), Msg.of("com.ixderix.qrf.duration.unit.months.short").get(ctx));
				return new ChartUnitsBean(type, minutes, hours, days, months);
			case TIME_TRACKING:
				// getSeconds, not toMillis, so these divisors are 60 and 3,600 rather than
				// millisecond counts.
				AxisUnitBean ttMinutes = new AxisUnitBean(Duration.ofMinutes(1).getSeconds(),Msg.of("com.ixderix.qrf.time-tracking.unit.minutes.short").get(ctx));
				AxisUnitBean ttHours= new AxisUnitBean(Duration.ofHours(1).getSeconds(),Msg.of("com.ixderix.qrf.time-tracking.unit.hours.short").get(ctx));
				
				return new ChartUnitsBean(type, ttMinutes, ttHours);
			
			case DURATION:
				unit = new AxisUnitBean(Duration.ofDays(1).toMillis(), Msg.of("com.ixderix.qrf.duration.unit.days.char").get(ctx));
				return new ChartUnitsBean(type, unit);
				
			case PERCENTAGE:
				// The factor is set and the divisor left null, the reverse of the other cases.
				unit = new AxisUnitBean(100, null, null, Msg.PERCENT_CHAR.get(ctx));
				return new ChartUnitsBean(type, 0d, 1d, unit);
				
			default:
				// Every other axis type gets no units and no min or max.
				return new ChartUnitsBean(type);
			}
		}
		
	}
	
	
	// Thou shalt use builder.
	protected GadgetExportData(
			String gadgetType,
			String title,
			@Nullable String workingQuery,
			@Nullable String message,
			@Nullable ChartData chartData,
			@Nullable CountersData countersData,
			@Nullable GaugesData gaugesData,
			@Nullable IssuesTableData issuesTable,
			@Nullable List<StatsTableData> statTables,
			@Nullable StatValBean statVal,
			@Nullable List<SeriesValAxisItemBean> seriesIssueCounts,
			@Nullable QueueInfoBean queueInfo,
			@Nullable Set<String> warnings,
			@Nullable ErrorBean errorBean,
			@Nullable Exception exception) {
		this.gadgetType = gadgetType;
		this.title = title;
		this.message = message;
		this.chartData = chartData;
		this.countersData = countersData;
		this.gaugesData = gaugesData;
		this.statVal = statVal;
		this.issuesTable = issuesTable;
		// Guarantees getStatTables never returns null.
		this.statTables = Utils.defaultIfNull(statTables, Collections.emptyList());
		this.seriesIssueCounts = seriesIssueCounts;
		this.queueInfo = queueInfo;
		this.warnings = warnings;
		this.errorBean = errorBean;
		this.exception = exception;
		this.workingQuery = workingQuery;
	}
	
	
	public String getTitle() {
		return title;
	}

	public String getType() {
		return gadgetType;
	}

	public @Nullable String getMessage() {
		return message;
	}

	public @Nullable ChartData getChartData() {
		return chartData;
	}
	
	public @Nullable CountersData getCountersData() {
		return (null != countersData) ? countersData : null;
	}
	
	public @Nullable GaugesData getGaugesData() {
		return (null != gaugesData) ? gaugesData : null;
	}
	
	public @Nullable IssuesTableData getIssuesTable() {
		return (null != issuesTable) ? issuesTable : null;
	}
	
	public List<StatsTableData> getStatTables() {
		return statTables;
	}

	public @Nullable StatValBean getStatVal() {
		return statVal;
	}

	public @Nullable List<SeriesValAxisItemBean> getSeriesIssueCounts() {
		return seriesIssueCounts;
	}
	
	public @Nullable Set<String> getWarnings() {
		return warnings;
	}

	public @Nullable ErrorBean getErrorBean() {
		return errorBean;
	}

	public @Nullable Exception getException() {
		return exception;
	}

	public @Nullable QueueInfoBean getQueueInfo() {
		return queueInfo;
	}
	
	/**
	 * Returns the exception as display lines, one stack frame per entry. It is meant for results
	 * that carry an exception.
	 */
	public String [] getStackFrames() {
		String [] stackframes = Utils.nn(ExceptionUtils.getStackFrames(exception));
		
		// With no frames, falls back to two lines. The first is the class name, followed by ": "
		// and the trimmed message only when that message isn't blank. The second is a fixed note.
		if (0 == stackframes.length) {
			String nameAndMsg;
			String name = Utils.nn(exception).getClass().getName();
			
			nameAndMsg = Optional.ofNullable(exception).map(Throwable::getMessage).map(StringUtils::trimToNull)
					.map(msg -> name + ": " + msg).orElse(name);
			
			return new String [] { nameAndMsg, "(no stack trace available)" };
		}
		
		// A trace is cut only when it exceeds MAX_FRAMES + MAX_FRAME_OVERFLOW, that is, 70 frames.
		// A 65-frame trace is kept whole rather than losing five frames to a marker. A 100-frame
		// trace becomes 61 lines: the first 60 frames plus "(40 frames omitted)".
		final int MAX_FRAMES = 60;
		final int MAX_FRAME_OVERFLOW = 10;
		if (stackframes.length > MAX_FRAMES + MAX_FRAME_OVERFLOW) {
			// copyOf to 61 leaves one slot past the 60 kept frames for the marker line.
			String [] trimmed = Arrays.copyOf(stackframes, MAX_FRAMES + 1);
			trimmed[MAX_FRAMES] = "(" + (stackframes.length - MAX_FRAMES) + " frames omitted)";
			
			stackframes  = trimmed;
		}
		
		// replace tabs in frame strings with two spaces
		for (int iFrame = 0; iFrame < stackframes.length; iFrame++) {
			stackframes[iFrame] = StringUtils.replace(stackframes[iFrame], "\t", "  ");
		}
		
		return stackframes;
	}
	
	
	/**
	 * Not part of the Builder. It is the only field that can change after build, and it stays null
	 * until this is called.
	 */
	public void setGadgetId(@Nullable String gadgetId) {
		this.gadgetId = gadgetId;
	}

	public @Nullable String getGadgetId() {
		return gadgetId;
	}
	
	public @Nullable String getWorkingQuery() {
		return workingQuery;
	}
	
	/** True when there's no chart, counters, gauges or issues table, i.e. only stat tables (if any). */
	public boolean isStatTablesOnly() {
		// The stat value, message and warnings are not considered, so a result holding only a
		// statVal still counts as stat-tables-only.
		return null == chartData && null == countersData && null == gaugesData && null == issuesTable;
	}
	
	
	/**
	 * The title is taken as an already-resolved string, and the working query as already sanitized
	 * or null.
	 */
	public static final Builder builder(String gadgetType, String title, @Nullable String workingQuery) {
		return new Builder(gadgetType, title, workingQuery);
	}
	
	public static final Builder builder(String gadgetType, Msg title, //
			IssuesGadgetResults results, RequestCtx ctx, JqlHelper jql) {
		
		// When the gadget query has a working query, its input query is sanitized for the
		// requesting user; otherwise the working query stays null.
		@Nullable String workingQuery = results.getGadgetQuery().optWorkingQuery() //
				.map(WorkingQuery::getInputQuery).map(w -> jql.getSanitizedQueryString(w, ctx.user)).orElse(null);
		
		// The Msg title is resolved with the request context before it reaches the Builder.
		return builder(gadgetType, title.get(ctx), workingQuery);
	}
	
	public static final Builder builder(String gadgetType, Msg title,
			IssuesGadgetResults results, RequestCtx ctx, JqlHelper jql, RichQueue queue) {
		
		// Same working-query derivation as the overload without a queue.
		@Nullable String workingQuery = results.getGadgetQuery().optWorkingQuery() //
				.map(WorkingQuery::getInputQuery).map(w -> jql.getSanitizedQueryString(w, ctx.user)).orElse(null);
		
		// Uses the queue-aware Builder constructor directly, so the result carries queue info
		// built from the queue, JQL helper and request context.
		return new Builder(gadgetType, title.get(ctx), workingQuery, new QueueInfoBean(queue, jql, ctx));
	}
	
	/**
	 * Single use. Each with-method throws IllegalStateException when its part is already set,
	 * addWarning may be called any number of times, and build may succeed only once.
	 */
	public static final class Builder {
		private final String gadgetType;
		private final String gadgetTitle;
		private final @Nullable String workingQuery;
		
		private @Nullable String message;
		private @Nullable ChartData chartData;
		private @Nullable CountersData countersData;
		private @Nullable GaugesData gaugesData;
		private @Nullable IssuesTableData issuesTable;
		private @Nullable List<StatsTableData> statTables;
		private @Nullable StatValBean statVal;
		private @Nullable List<SeriesValAxisItemBean> seriesIssueCounts;
		/**
		 * Only the queue-aware constructor sets this; no with-method does.
		 */
		private @Nullable QueueInfoBean queueInfo;
		private @Nullable Set<String> warnings;
		private @Nullable ErrorBean errorBean;
		private @Nullable Exception exception;
		/**
		 * Set by the first build call, so a second build throws.
		 */
		private boolean built;
		
		public Builder(String gadgetType, String gadgetTitle, @Nullable String workingQuery) {
			this.gadgetType = gadgetType;
			this.gadgetTitle = gadgetTitle;
			this.workingQuery = workingQuery;
		}
		
		public Builder(String gadgetType, String gadgetTitle, @Nullable String workingQuery, QueueInfoBean queueInfoBean) {
			this.gadgetType = gadgetType;
			this.gadgetTitle = gadgetTitle;
			this.workingQuery = workingQuery;
			this.queueInfo = queueInfoBean;
		}
		
		public Builder withMessage(String message) {
			if (null != this.message)
				throw new IllegalStateException();
			this.message = message;
			return this;
		}

		public Builder withChart(ChartData chartData) {
			if (null != this.chartData)
				throw new IllegalStateException();
			this.chartData = chartData;
			return this;
		}
		
		public Builder withCounters(CountersData countersData) {
			if (null != this.countersData)
				throw new IllegalStateException();
			this.countersData = countersData;
			return this;
		}
		
		public Builder withGauges(GaugesData gaugesData) {
			if (null != this.gaugesData)
				throw new IllegalStateException();
			this.gaugesData = gaugesData;
			return this;
		}
		
		public Builder withIssues(IssuesTableData issuesTable) {
			if (null != this.issuesTable)
				throw new IllegalStateException();
			this.issuesTable = issuesTable;
			return this;
		}
		
		public Builder withStatTables(List<StatsTableData> statTables) {
			if (null != this.statTables)
				throw new IllegalStateException();
			this.statTables = statTables;
			return this;
		}

		/**
		 * Wraps the table in a one-element list. Calling this or withStatTables after either one
		 * has run throws, so a result can't mix the two.
		 */
		public Builder withStatTable(StatsTableData statsTable) {
			return withStatTables(Collections.singletonList(statsTable));
		}
		
		public Builder withStatVal(StatValBean statVal) {
			if (null != this.statVal)
				throw new IllegalStateException();
			this.statVal = statVal;
			return this;
		}
		
		public Builder withIssueCounts(List<SeriesValAxisItemBean> seriesIssueCounts) {
			if (null != this.seriesIssueCounts)
				throw new IllegalStateException();
			this.seriesIssueCounts = seriesIssueCounts;
			return this;
		}
		
		/**
		 * Creates the insertion-ordered set on first use. Adding the same text twice leaves one
		 * entry.
		 */
		public Builder addWarning(String warning) {
			if (null == warnings)
				warnings = new LinkedHashSet<>();
			Utils.nn(warnings).add(warning);
			return this;	
		}
		
		public Builder addWarning(NegativeItemsErrorBean negativeItems) {
			if (null == warnings)
				warnings = new LinkedHashSet<>();
			// Stores only the bean's errorMsg text, so these warnings merge with plain string
			// warnings in one set.
			Utils.nn(warnings).add(Utils.nn(negativeItems.errorMsg));
			return this;
		}
		
		public Builder withErrors(ErrorBean errorBean) {
			if (null != this.errorBean)
				throw new IllegalStateException();
			this.errorBean = errorBean;
			return this;
		}
		
		public Builder withException(Exception exception) {
			if (null != this.exception)
				throw new IllegalStateException(exception);
			this.exception = exception;
			return this;
		}

		public GadgetExportData build() {
			if (built)
				throw new IllegalStateException();
			built = true;
			
			// Lists and the warning set pass to the result without copying; only a null statTables
			// list is swapped for an empty one.
			return new GadgetExportData(gadgetType, gadgetTitle, workingQuery, message,
					chartData, countersData, gaugesData,
					issuesTable, statTables, statVal, seriesIssueCounts, queueInfo, warnings, errorBean, exception);
		}
	}
}
