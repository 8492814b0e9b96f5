/*
 * Builds the JSON-ready axis descriptions that chart and gadget REST responses carry. Each
 * AxisBean holds a type tag, display name, axis label, optional legend label and an ordered array
 * of item beans, and each nested subclass adds the fields for one kind of axis: stat type, time,
 * statistic values, split, time series or gauge. The public static factories take domain axis
 * objects, resolve localized labels through the RequestCtx, turn each domain item into an
 * AxisItemBean through that class's factories, and choose the subclass. Every property carries
 * both codehaus and fasterxml Jackson annotations, so either mapper writes the same property names
 * and leaves out the same optional values.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.stats.axis.CoarseAxisItem;
import com.ixderix.rf.stats.axis.DateStatAxis;
import com.ixderix.rf.stats.axis.GaugeStatAxis;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.axis.SimpleStatAxis;
import com.ixderix.rf.stats.axis.SingleDateStatAxis;
import com.ixderix.rf.stats.axis.SmartFilterStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.OtherItem;
import com.ixderix.rf.stats.axis.item.TotalItem;
import com.ixderix.rf.stats.base.StatAxisSortDirection;
import com.ixderix.rf.stats.date.BoundedTimeIntervals;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.date.FixedTimeIntervals;
import com.ixderix.rf.stats.date.TimeDirection;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.date.TimeSlice;
import com.ixderix.rf.stats.gauge.GaugeType;
import com.ixderix.rf.stats.gauge.GaugeTypeKey;
import com.ixderix.rf.stats.gauge.GlobalGaugeType;
import com.ixderix.rf.stats.gauge.RatioGaugeType;
import com.ixderix.rf.stats.gauge.SlaSuccessGaugeType;
import com.ixderix.rf.stats.series.TimeSeriesAxis;
import com.ixderix.rf.stats.split.Slice;
import com.ixderix.rf.stats.split.SplitType;
import com.ixderix.rf.stats.split.SplitTypeKey;
import com.ixderix.rf.stats.type.StatTypeSource;
import com.ixderix.rf.stats.vals.CustomRatioStatVal;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.stats.vals.sla.SlaSuccessPercentStatVal;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.List;
import java.util.OptionalLong;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * T is the type parameter of the item beans; the subclasses fix it to Integer for time interval
 * indices, StatisticValue, Slice, TimeSeries or Boolean, while the raw uses in seriesPercentVals
 * and ExportAxisBean mix item kinds.
 */
public class AxisBean<T> extends ReflectionToString
{
	/**
	 * Message keys for statistic-value axes, resolved per request with get(ctx); the legend label
	 * is used only when the axis has more than one item, or when the caller asks for it.
	 */
	private final static Msg STAT_VALS_AXIS_NAME = Msg.of("com.ixderix.qrf.axis.stat-vals.name");
	private final static Msg STAT_VALS_LEGEND_LABEL = Msg.of("com.ixderix.qrf.axis.stat-vals.legend-label");
	private final static Msg STAT_VALS_AXIS_LABEL = Msg.of("com.ixderix.qrf.axis.stat-vals.axis-label");
	
	/**
	 * Labels for the value axis built by series(); the legend label is added only when the axis
	 * holds more than one time series.
	 */
	private final static Msg TIME_SERIES_AXIS_NAME = Msg.of("com.ixderix.qrf.time-series-chart.value.axis.name");
	private final static Msg TIME_SERIES_CHART_LEGEND = Msg.of("com.ixderix.qrf.time-series-chart.legend.label");
	

	/**
	 * Discriminator written to JSON: each subclass passes a fixed tag ("stat-type", "time",
	 * "stat-vals", "split", "time-series", "gauge"), simpleCounterAxis uses "total",
	 * seriesPercentVals uses "time-series-with-percentages" and ExportAxisBean an empty string.
	 */
	@JsonProperty("type")
	@com.fasterxml.jackson.annotation.JsonProperty("type")
	public final String type;
	@JsonProperty("displayName")
	@com.fasterxml.jackson.annotation.JsonProperty("displayName")
	public final String displayName;
	@JsonProperty("axisLabel")
	@com.fasterxml.jackson.annotation.JsonProperty("axisLabel")
	public final String axisLabel;
	/**
	 * Left out of the JSON when null; the factories set it to null when the axis has a single item
	 * or none, and gauge axes never have one.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("legendLabel")
	@com.fasterxml.jackson.annotation.JsonProperty("legendLabel")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public final @Nullable String legendLabel;
	/**
	 * The array order is the display order; factories that add a total or initial-interval item
	 * append it after the regular items.
	 */
	@JsonProperty("items")
	@com.fasterxml.jackson.annotation.JsonProperty("items")
	public final AxisItemBean<T>[] items;

	
	/**
	 * Private, so beans are made only by the nested subclasses and the static factories below; the
	 * given items array is stored as is, not copied.
	 */
	private
	AxisBean(String type, String displayName, String axisLabel,
			@Nullable String legendLabel, AxisItemBean<T>[] items)
	{
		this.type = type;
		this.displayName = displayName;
		this.axisLabel = axisLabel;
		this.legendLabel = legendLabel;
		this.items = items;
	}

	public String getType() {return type;}
	public String getDisplayName() {return displayName;}
	public String getAxisLabel() {return axisLabel;}
	public @Nullable String getLegendLabel() {return legendLabel;}
	public AxisItemBean<T>[] getItems() {return items;}

	/**
	 * Axis over the values of a SimpleStatAxis, built by simpleStatAxis through statType; the
	 * source axis is kept on the bean for server-side use but is ignored by both JSON mappers.
	 */
	public static final class StatTypeAxisBean<T> extends AxisBean<T> {
		@JsonIgnore
		@com.fasterxml.jackson.annotation.JsonIgnore
		public final SimpleStatAxis<?> axis;
		
		@JsonProperty("statTypeSource")
		@com.fasterxml.jackson.annotation.JsonProperty("statTypeSource")
		public final StatTypeSource statTypeSource;

		/**
		 * The constructor maps false to null, so the JSON has "hasColors": true or no property at
		 * all.
		 */
		@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
		@JsonProperty("hasColors")
		@com.fasterxml.jackson.annotation.JsonProperty("hasColors")
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public final @Nullable Boolean hasColors;
		
		/**
		 * statType passes the localized axis name as displayName, axisLabel and legendLabel alike.
		 */
		private StatTypeAxisBean(SimpleStatAxis<?> axis,
				String displayName, String axisLabel, String legendLabel,
				AxisItemBean<T>[] items,
				StatTypeSource statTypeSource,
				boolean hasColors)
		{
			super("stat-type", displayName, axisLabel, legendLabel, items);
			this.axis = axis;
			this.statTypeSource = statTypeSource;
			this.hasColors = hasColors ? Boolean.TRUE : null;
		}
	}


	/**
	 * Pair of localized texts describing the whole span of a TimeIntervals, one long and one short
	 * form, sent with each time axis.
	 */
	public static final class TimeSpanBean extends ReflectionToString {
		@JsonProperty("longLabel")
		@com.fasterxml.jackson.annotation.JsonProperty("longLabel")
		public final String longLabel;
		@JsonProperty("shortLabel")
		@com.fasterxml.jackson.annotation.JsonProperty("shortLabel")
		public final String shortLabel;

		private TimeSpanBean(String longLabel, String shortLabel) {
			super();
			this.longLabel = longLabel;
			this.shortLabel = shortLabel;
		}

		/**
		 * Both texts are resolved once here with the request context, so the bean holds plain
		 * strings.
		 */
		public static TimeSpanBean of(TimeIntervals intervals, RequestCtx ctx) {
			return new TimeSpanBean(
					intervals.getTimeSpanLong().get(ctx),
					intervals.getTimeSpanShort().get(ctx));
		}

		public String getLongLabel() { return longLabel; }
		public String getShortLabel() { return shortLabel; }
	}


	/**
	 * Time axis whose items are interval indices; it also carries the interval frequency, count,
	 * sort flag and optional coarse groupings the client needs to lay out dates.
	 */
	public static final class TimeAxisBean extends AxisBean<Integer>	{
		/**
		 * Left out when null, which happens for a time-series axis whose series do not share one
		 * date mapper key.
		 */
		@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
		@JsonProperty("dateMapperKey")
		@com.fasterxml.jackson.annotation.JsonProperty("dateMapperKey")
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public final @Nullable DateMapperKey dateMapperKey;
		@JsonProperty("frequency")
		@com.fasterxml.jackson.annotation.JsonProperty("frequency")
		public final TimeSlice frequency;
		/**
		 * Not final and nullable: only FixedTimeIntervals supply a direction; for
		 * BoundedTimeIntervals the shorter constructor leaves it null.
		 */
		@JsonProperty("direction")
		@com.fasterxml.jackson.annotation.JsonProperty("direction")
		public @Nullable TimeDirection direction;
		/**
		 * Equals the interval count, which is the number of interval items before any appended
		 * initial-interval or total item.
		 */
		@JsonProperty("duration")
		@com.fasterxml.jackson.annotation.JsonProperty("duration")
		public final int duration;
		/**
		 * True only for a DESCENDING sort direction; the items themselves stay in ascending index
		 * order, so the client applies the reversal.
		 */
		@JsonProperty("reversed")
		@com.fasterxml.jackson.annotation.JsonProperty("reversed")
		public final boolean reversed;
		/**
		 * Left out of the JSON when null or an empty array.
		 */
		@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
		@JsonProperty("coarseItems")
		@com.fasterxml.jackson.annotation.JsonProperty("coarseItems")
		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		public final CoarseAxisItem @Nullable [] coarseItems;
		@JsonProperty("timeSpanLabels")
		@com.fasterxml.jackson.annotation.JsonProperty("timeSpanLabels")
		public final TimeSpanBean timeSpanLabels;

		/**
		 * Constructor for intervals without a direction; delegates with a null direction.
		 */
		private
		TimeAxisBean(@Nullable DateMapperKey dateMapperKey,
				String displayName,
				String axisLabel,
				String legendLabel,
				AxisItemBean<Integer>[] items,
				TimeSlice frequency,
				int duration,
				boolean reversed, TimeSpanBean timeSpanLabels,
				CoarseAxisItem @Nullable [] coarseItems)
		{
			this(dateMapperKey, displayName, axisLabel, legendLabel, items, frequency, null, duration, reversed, timeSpanLabels, coarseItems);
		}

		private
		TimeAxisBean(@Nullable DateMapperKey dateMapperKey,
				String displayName,
				String axisLabel,
				String legendLabel,
				AxisItemBean<Integer>[] items,
				TimeSlice frequency,
				@Nullable TimeDirection direction,
				int duration,
				boolean reversed, TimeSpanBean timeSpanLabels,
				CoarseAxisItem @Nullable [] coarseItems)
		{
			super("time", displayName, axisLabel, legendLabel, items);
			this.dateMapperKey = dateMapperKey;
			this.frequency = frequency;
			this.direction = direction;
			this.duration = duration;
			this.reversed = reversed;
			this.timeSpanLabels = timeSpanLabels;
			this.coarseItems = coarseItems;
		}

		public TimeSpanBean getTimeSpanLabels() { return timeSpanLabels; }
		public
		CoarseAxisItem @Nullable [] getCoarseItems() { return coarseItems; }
	}


	/**
	 * Axis whose items describe statistic values, such as a count plus its percentages; all the
	 * statVals, pieChartStatVals, slaPercentStatVals and ratioStatVals factories build it.
	 */
	public static final class StatValsAxisBean extends AxisBean<StatisticValue> {
		private StatValsAxisBean(String displayName, String axisLabel,
				@Nullable String legendLabel,
				AxisItemBean.StatValAxisItemBean[] items)
		{
			super("stat-vals", displayName, axisLabel, legendLabel, items);
		}
	}


	/**
	 * Axis over the slices of a split, with the split type key so the client can tell which split
	 * produced it.
	 */
	public static final class SplitAxisBean extends AxisBean<Slice> {
		@JsonProperty("splitTypeKey")
		@com.fasterxml.jackson.annotation.JsonProperty("splitTypeKey")
		public final SplitTypeKey splitTypeKey;
		/**
		 * Written as "hasOverlap"; the constructor turns false into null, so only true ever
		 * reaches the JSON.
		 */
		@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
		@JsonProperty("hasOverlap")
		@com.fasterxml.jackson.annotation.JsonProperty("hasOverlap")
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public final @Nullable Boolean hasSliceOverlap;

		private SplitAxisBean(SplitTypeKey splitTypeKey,
				String displayName,
				String axisLabel,
				@Nullable String legendLabel,
				AxisItemBean<Slice>[] items,
				boolean hasSliceOverlap) {
			super("split", displayName, axisLabel, legendLabel, items);
			this.splitTypeKey = splitTypeKey;
			this.hasSliceOverlap = hasSliceOverlap ? Boolean.TRUE : null;
		}
	}


	/**
	 * Value axis of a time-series chart with one item per series, built by series().
	 */
	public static final class SeriesValsAxisBean extends AxisBean<TimeSeries> {
		private SeriesValsAxisBean(String displayName, String axisLabel,
				@Nullable String legendLabel,
				AxisItemBean.SeriesValAxisItemBean[] items)
		{
			super("time-series", displayName, axisLabel, legendLabel, items);
		}
	}
	
	
	/**
	 * Axis of a gauge, with the gauge's CSS class and colour for rendering; the constructor uses
	 * the gauge name as both display name and axis label and never sets a legend label.
	 */
	public static final class GaugeAxisBean extends AxisBean<Boolean> {
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    @JsonProperty("gaugeTypeKey")
    @com.fasterxml.jackson.annotation.JsonProperty("gaugeTypeKey")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final GaugeTypeKey gaugeTypeKey;
    @JsonProperty("cssClass")
    @com.fasterxml.jackson.annotation.JsonProperty("cssClass")
    public final String gaugeCssClass;    
    @JsonProperty("cssColor")
    @com.fasterxml.jackson.annotation.JsonProperty("cssColor")
    public final String gaugeCssColor;    

    
    private GaugeAxisBean(GaugeTypeKey gaugeTypeKey,
    		String gaugeName,
    		String gaugeCssClass, String gaugeCssColor,
    		AxisItemBean.GaugeAxisItemBean[] items)
    {
      super("gauge", gaugeName, gaugeName, null, items);
      this.gaugeTypeKey = gaugeTypeKey;
      this.gaugeCssClass = gaugeCssClass;
      this.gaugeCssColor = gaugeCssColor;      
    }

    /**
     * Returns the key's keyString rather than the key object, unlike the public field the mappers
     * serialize.
     */
    public String getGaugeTypeKey() { return this.gaugeTypeKey.keyString;	}
    public String getGaugeCssColor() { return gaugeCssColor; }
  }
	
	
	/**
	 * Shared last step of simpleStatAxis: copies the stat type source and colour flag from the
	 * axis and uses its localized name for all three labels.
	 */
	private static <T> StatTypeAxisBean<T> statType(
			SimpleStatAxis<?> axis,
			AxisItemBean<T>[] items, RequestCtx ctx)
	{
		String axisName = axis.getAxisName().get(ctx);
		StatTypeSource statTypeSource = axis.getStatTypeSource();
		boolean hasColors = axis.hasColors();
		return new StatTypeAxisBean<T>(axis, axisName, axisName, axisName, items, statTypeSource, hasColors);
	}

	
	/**
	 * Dispatches on the concrete date axis. A SingleDateStatAxis takes the key of its date mapper
	 * and its labels default to the axis name later. A TimeSeriesAxis gathers the keys of all its
	 * series through Utils.unique and uses null when the result is empty, and its time axis name
	 * serves as both axis and legend label. Any other DateStatAxis raises AssertionError.
	 */
	public static TimeAxisBean time(DateStatAxis dateAxis,
			boolean omitTotals, StatAxisSortDirection sortDirection, RequestCtx ctx) {
		final boolean reversed = StatAxisSortDirection.DESCENDING == sortDirection;
		if (dateAxis instanceof SingleDateStatAxis) {
			SingleDateStatAxis axis = (SingleDateStatAxis) dateAxis;
			DateMapperKey dateMapperKey = axis.getDateMapper().getDateMapperKey();
			return time(dateAxis, omitTotals, reversed, dateMapperKey, null, null, ctx);
		}
		else if (dateAxis instanceof TimeSeriesAxis) {
			TimeSeriesAxis axis = (TimeSeriesAxis) dateAxis;
			DateMapperKey dateMapperKey = axis.getTimeSeries().stream()
					.map(ts -> ts.getDateMapperKey())
					.collect(Utils.unique())
					.orElse(null);
			final String axisLabel = axis.getTimeAxisName().get(ctx);
			final String legendLabel = axisLabel;
			return time(axis, omitTotals, reversed, dateMapperKey, axisLabel, legendLabel, ctx);
		}
		else {
			throw new AssertionError(dateAxis);
		}
	}


	/**
	 * Same as above with ascending order, so the resulting bean has reversed false.
	 */
	public static TimeAxisBean time(DateStatAxis dateAxis,
			boolean omitTotals, RequestCtx ctx) {
		return time(dateAxis, omitTotals, StatAxisSortDirection.ASCENDING, ctx);
	}


	/**
	 * Builds one item per interval index from 0 to count - 1, then optionally an initial-interval
	 * item and a total item. Example: 12 intervals, display type TOTAL and omitTotals false give
	 * indices 0..11, then initial-interval, then total, 14 items, while duration stays 12. Null
	 * labels fall back to the axis name.
	 */
	private static TimeAxisBean time(DateStatAxis dateAxis,
			boolean omitTotals, boolean reversed,
			@Nullable DateMapperKey dateMapperKey,
			@Nullable String axisLabel,
			@Nullable String legendLabel,
			RequestCtx ctx) {
		final String axisName = dateAxis.getAxisName().get(ctx);
		final TimeIntervals intervals = dateAxis.getIntervals();
		final TimeSlice frequency = intervals.getFrequency();
		final int duration = intervals.getCount();
		final TimeSpanBean timeSpanLabels = TimeSpanBean.of(intervals, ctx);
		List<AxisItemBean<Integer>> items =
				IntStream.range(0, intervals.getCount())
				.mapToObj(index -> AxisItemBean.interval(index, intervals, ctx))
				.collect(Utils.toArrayList());
		// The initial-interval item is added only for the TOTAL display type and always goes
		// before the total item.
		if (dateAxis.getDisplayType()==ChartDisplayType.TOTAL) {
			items.add(AxisItemBean.initialInterval(ctx));
		}
		// Totals are appended unless the caller asked to leave them out.
		if (false == omitTotals) {
			items.add(AxisItemBean.total(ctx));
		}
		// A generic array cannot be created directly, so the list goes into a raw AxisItemBean
		// array and the cast is unchecked.
		@SuppressWarnings("unchecked")
		AxisItemBean<Integer>[] fineItems = items.stream().toArray(AxisItemBean[]::new);
		// Coarse groupings of the fine intervals, labelled with the request's i18n settings.
		final CoarseAxisItem[] coarseItems = intervals.getCoarseAxisItems(ctx.i18n);

		// Only fixed intervals carry a direction; bounded intervals use the constructor without
		// one, and any other TimeIntervals type raises AssertionError.
		if (intervals instanceof FixedTimeIntervals) {
			return new TimeAxisBean(dateMapperKey,
					axisName,
					Utils.defaultIfNull(axisLabel, axisName),
					Utils.defaultIfNull(legendLabel, axisName),
					fineItems, frequency,
					((FixedTimeIntervals)intervals).getDirection(),
					duration, reversed, timeSpanLabels, coarseItems);
		}
		else if (intervals instanceof BoundedTimeIntervals) {
			return new TimeAxisBean(dateMapperKey,
					axisName,
					Utils.defaultIfNull(axisLabel, axisName),
					Utils.defaultIfNull(legendLabel, axisName),
					fineItems, frequency, duration, reversed, timeSpanLabels, coarseItems);
		}
		else {
			throw new AssertionError(intervals);
		}
	}
	
	
	/**
	 * Each pair holds a statistic value on the left and its negative-value count on the right; the
	 * stream is used once, in pair order. The legend label is added only when more than one item
	 * results, so one value gives null.
	 */
	public static StatValsAxisBean statVals(Stream<Pair<StatisticValue, Integer>> values, JqlHelper jql, RequestCtx ctx) {
		final String displayName = STAT_VALS_AXIS_NAME.get(ctx);
		final String axisLabel = STAT_VALS_AXIS_LABEL.get(ctx);
		  
		// Each pair becomes one item, in the stream's order.
		final AxisItemBean.StatValAxisItemBean[] items = values
				.map(pair -> {
					final StatisticValue statVal = pair.getLeft();
			final Integer negativeCount = pair.getRight();
			return AxisItemBean.statVal(statVal, negativeCount, jql, ctx);
		})
		.toArray(AxisItemBean.StatValAxisItemBean[]::new);
		final String legendLabel = (items.length > 1) ?
				STAT_VALS_LEGEND_LABEL.get(ctx) : null;
		return new StatValsAxisBean(displayName, axisLabel, legendLabel, items);
	}

	
	/**
	 * Maps StatValBeans to items and, like the pair overload, asks for a legend label only when
	 * there are two or more items.
	 */
	public static StatValsAxisBean statVals(Stream<StatValBean> values, RequestCtx ctx) {
		final AxisItemBean.StatValAxisItemBean[] items = values
				.map(statVal -> AxisItemBean.statVal(statVal, ctx))
				.toArray(AxisItemBean.StatValAxisItemBean[]::new);
	  return statVals(items, items.length > 1, ctx);
	}


	/**
	 * Lets the caller decide on the legend label instead of counting items; converts the list and
	 * shares the array overload.
	 */
	public static StatValsAxisBean statVals(List<AxisItemBean.StatValAxisItemBean> items,
	    boolean addLegendLabel, RequestCtx ctx) {
	  return statVals(items.toArray(new AxisItemBean.StatValAxisItemBean[items.size()]), addLegendLabel, ctx);
	}


	/**
	 * Common end of the statVals overloads: resolves the fixed display name and axis label and
	 * adds the legend label only when addLegendLabel is set.
	 */
	private static StatValsAxisBean statVals(AxisItemBean.StatValAxisItemBean[] items,
	    boolean addLegendLabel, RequestCtx ctx) {
	  final String displayName = STAT_VALS_AXIS_NAME.get(ctx);
	  final String axisLabel = STAT_VALS_AXIS_LABEL.get(ctx);
	  final String legendLabel = addLegendLabel ? STAT_VALS_LEGEND_LABEL.get(ctx) : null;
	  return new StatValsAxisBean(displayName, axisLabel, legendLabel, items);
	}
	


	/**
	 * Always three items in this order: the value, its percent of the total, then its percent of
	 * the sum; the order in the array differs from the order the items are built in. No legend
	 * label is set.
	 */
	public static StatValsAxisBean pieChartStatVals(StatisticValue statVal, StatValBean statValBean, RequestCtx ctx) {
		final String displayName = STAT_VALS_AXIS_NAME.get(ctx);
		final String axisLabel = STAT_VALS_AXIS_LABEL.get(ctx);
		  
		final AxisItemBean.StatValAxisItemBean value = AxisItemBean.statVal(statVal, statValBean.negativeValues, ctx);
		final AxisItemBean.StatValAxisItemBean percentOfSum =
				AxisItemBean.statValPercentOfSum(statVal, false, ctx);
		final AxisItemBean.StatValAxisItemBean percentOfTotal =
				AxisItemBean.statValPercentOfTotal(statVal, false, ctx);
				
		final AxisItemBean.StatValAxisItemBean[] items = {value, percentOfTotal, percentOfSum};
		final String legendLabel = null;
		return new StatValsAxisBean(displayName, axisLabel, legendLabel, items);
	}

	
	
	/**
	 * One item per SLA success-percent value, made by slaStatVal in list order; a legend label
	 * only when there are at least two.
	 */
	public static StatValsAxisBean slaPercentStatVals(List<SlaSuccessPercentStatVal> values, RequestCtx ctx) {
		final String displayName = STAT_VALS_AXIS_NAME.get(ctx);
		final String axisLabel = STAT_VALS_AXIS_LABEL.get(ctx);
		final AxisItemBean.StatValAxisItemBean[] items = values.stream()
				.map(statVal -> AxisItemBean.slaStatVal(statVal, ctx))
				.toArray(AxisItemBean.StatValAxisItemBean[]::new);
		final String legendLabel = (items.length > 1) ?
				STAT_VALS_LEGEND_LABEL.get(ctx) : null;
		return new StatValsAxisBean(displayName, axisLabel, legendLabel, items);
	}	


  /**
   * Same pattern as slaPercentStatVals, but each custom ratio becomes a percent-ratio item.
   */
  public static StatValsAxisBean ratioStatVals(List<CustomRatioStatVal> values, RequestCtx ctx) {
    final String displayName = STAT_VALS_AXIS_NAME.get(ctx);
    final String axisLabel = STAT_VALS_AXIS_LABEL.get(ctx);
    final AxisItemBean.StatValAxisItemBean[] items = values.stream()
        .map(statVal -> AxisItemBean.statValPercentRatio(statVal, ctx))
        .toArray(AxisItemBean.StatValAxisItemBean[]::new);
    final String legendLabel = (items.length > 1) ?
        STAT_VALS_LEGEND_LABEL.get(ctx) : null;
    return new StatValsAxisBean(displayName, axisLabel, legendLabel, items);
  } 



	/**
	 * The values label comes from the statistic value's kind: hit counts use the shared issues
	 * message, field sums, aggregated field sums, worklog attribute sums and worklog counts use
	 * the value's own name, and any other kind fails in assertNoneOther. A total item is always
	 * appended after the slices, with no option to leave it out.
	 */
	public static SplitAxisBean split(SplitType splitType, StatisticValue statVal,
			ChartDisplayType displayType,
			@Nullable String label, Stream<Slice> slices,
			boolean hasSliceOverlap, JqlHelper jql, RequestCtx ctx) {
		final @NonNull Msg valuesLabel = statVal.map(m -> m
				.hitCount(sv -> Msg.of("common.concepts.issues"))
				.fieldSum(sv -> sv.getName())
				.aggFieldSum(sv -> sv.getName())
				.worklogAttrSum(sv -> sv.getName())
				.worklogCount(sv -> sv.getName())
				.assertNoneOther());
		final String displayName = splitType.getAxisName(statVal).get(ctx);
		// With no display type the caller's label is used unchanged and may be null; otherwise the
		// display type builds the label from the values label.
		final String axisLabel = (displayType == null) ?
				label : displayType.getAxisLabel(valuesLabel).get(ctx);
		// The legend label is present only when the split type supplies one.
		final String legendLabel = splitType.getLegendLabel().map(msg -> msg.get(ctx)).orElse(null);
		List<AxisItemBean<Slice>> items =
				slices.map(slice -> AxisItemBean.slice(slice, jql, ctx))
				.collect(Utils.toArrayList());
		items.add(AxisItemBean.total(ctx));
		@SuppressWarnings("unchecked")
		AxisItemBean<Slice>[] itemsArray = items.stream().toArray(AxisItemBean[]::new);
		return new SplitAxisBean(splitType.getKey(), displayName, axisLabel, legendLabel, itemsArray, hasSliceOverlap);
	}


		/**
		 * Builds one item per time series, in the axis order. Hit counts and negative-value
		 * details are computed for a series only when the matching function is given and the
		 * series has a date mapper; otherwise they are null. The unfiltered count is optional:
		 * without its function it becomes OptionalLong.empty().
		 */
		public static SeriesValsAxisBean series(
				TimeSeriesAxis axis,
				@Nullable ToLongFunction<TimeSeries> filteredHitCounts,
				@Nullable
				Function<TimeSeries, OptionalLong> unfilteredHitCounts,
				@Nullable ToLongFunction<TimeSeries> negativeCounts,
				JqlHelper jql, RequestCtx ctx) {
			final String axisName = TIME_SERIES_AXIS_NAME.get(ctx);
			final ChartDisplayType displayType = axis.getDisplayType();
			// The value axis label comes from the chart display type applied to the axis's values
			// name.
			final String axisLabel = displayType.getAxisLabel(axis.getValuesAxisName()).get(ctx);
			final List<TimeSeries> timeSeries = axis.getTimeSeries();
			// One series needs no legend, so the label is null unless there are two or more
			// series.
			final String legendLabel = (timeSeries.size() > 1) ?
					TIME_SERIES_CHART_LEGEND.get(ctx) : null;
			final AxisItemBean.SeriesValAxisItemBean[] items = timeSeries.stream()
					.map(series -> {
						assert null != series : axis;
						final HitCountsBean hitCounts;
						if (null != filteredHitCounts
								&& series.optDateMapper().isPresent()) {
							final long filteredCount = filteredHitCounts.applyAsLong(series);
							final OptionalLong unfilteredCount;
							if (null != unfilteredHitCounts) {
								unfilteredCount = unfilteredHitCounts.apply(series);
							}
							else {
								unfilteredCount = OptionalLong.empty();
							}
							hitCounts = HitCountsBean.of(filteredCount, unfilteredCount, ctx.i18n);
						}
						else {
							hitCounts = null;
						}
						final NegativeValuesBean negativeValues;
						if (null != negativeCounts
								&& series.optDateMapper().isPresent()) {
							negativeValues = NegativeValuesBean.of(
									negativeCounts.applyAsLong(series), series, jql, ctx);
						}
						else {
							negativeValues = null;
						}
						return AxisItemBean.seriesVal(series, hitCounts, negativeValues, displayType, jql, ctx);
					})
					.toArray(AxisItemBean.SeriesValAxisItemBean[]::new);
			return new SeriesValsAxisBean(axisName, axisLabel, legendLabel, items);
		}


	/**
	 * Makes a plain AxisBean of type "time-series-with-percentages" that takes its labels from the
	 * given series axis and its items from exportStatVals. The assertion asks for at least two
	 * items, each being either a series item or a "stat-val-percent-of-total" stat item just after
	 * a series item. Example: [series A, percent A, series B] passes; [percent A, series A] fails
	 * at index 0, and two percent items in a row fail too.
	 */
	public static AxisBean<?> seriesPercentVals(SeriesValsAxisBean seriesAxis, List<AxisItemBean<?>> exportStatVals) {
		final String type = "time-series-with-percentages";
		final String displayName = seriesAxis.displayName;
		final String axisLabel = seriesAxis.axisLabel;
		final @Nullable String legendLabel = seriesAxis.legendLabel;

		final AxisItemBean<?>[] resultItems = exportStatVals.toArray(new @NonNull AxisItemBean[exportStatVals.size()]);
		// each percent-of-total item must directly follow the series item it belongs to
		assert resultItems.length >= 2 &&
				IntStream.range(0, resultItems.length).allMatch(idx -> {
					AxisItemBean<?> item = resultItems[idx];
					return item instanceof AxisItemBean.SeriesValAxisItemBean
							||
							(idx > 0
							&& item instanceof AxisItemBean.StatValAxisItemBean
										&& item.type.equals("stat-val-percent-of-total")
							&& resultItems[idx-1] instanceof AxisItemBean.SeriesValAxisItemBean);
				}) : exportStatVals + " @ " + seriesAxis;

		// The raw constructor accepts the mix of series and stat-value items, which no single T
		// could type.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		final AxisBean<?> result = new AxisBean(type, displayName, axisLabel, legendLabel, resultItems);
		return result;
	}


	/**
	 * With omitTotals, the TotalItem singleton is removed by identity before mapping. For a
	 * SmartFilterStatAxis each item is treated as a smart filter clause item and mapped with the
	 * filter's tag types; for an OptionsStatAxis each becomes an option item. In both cases the
	 * OtherItem singleton becomes an "other" item. Any other axis type raises AssertionError. The
	 * input stream is consumed once, when the array is built.
	 */
	public static <T> StatTypeAxisBean<T> simpleStatAxis(SimpleStatAxis<T> axis,
			Stream<AxisItem<T>> inputItems,
			boolean omitTotals, JqlHelper jql, RequestCtx ctx) {
		final Stream<AxisItem<T>> items;
		if (omitTotals) {
			items = inputItems.filter(item -> TotalItem.SINGLETON != item);
		}
		else {
			items = inputItems;
		}
		if (axis instanceof SmartFilterStatAxis) {
			SmartFilterStatAxis smartAxis = (SmartFilterStatAxis) axis;
			final SmartFilterDef.TagTypes tagTypes =
					smartAxis.getStatType().getSmartFilter().getTagTypes();
			@SuppressWarnings("unchecked")
			AxisItemBean<T>[] smartItems = items
					.map(item -> (AxisItem<SmartFilterClause>) item)
					.map(item -> {
						if (OtherItem.SINGLETON == item) {
							return AxisItemBean.<T>other(ctx);
						}
						else {
							return AxisItemBean.smart(item, tagTypes, jql, ctx);
						}
					})
					.toArray(AxisItemBean[]::new);
			return statType(smartAxis, smartItems, ctx);
		}
		else if (axis instanceof OptionsStatAxis) {
			@SuppressWarnings("unchecked")
			OptionsStatAxis<T> optionsAxis = (OptionsStatAxis<T>) axis;
			@SuppressWarnings("unchecked")
			AxisItemBean<T>[] optionItems = items.map(item -> {
						if (OtherItem.SINGLETON == item) {
							return AxisItemBean.<T>other(ctx);
						}
						else {
							return AxisItemBean.<T>option(optionsAxis, item, jql, ctx);
						}
					})
					.toArray(AxisItemBean[]::new);
			return statType(optionsAxis, optionItems, ctx);
		}
		else {
			throw new AssertionError(axis);
		}
	}


	/**
	 * Pie charts always keep the total item, so omitTotals is false.
	 */
	public static <T> StatTypeAxisBean<T> pieChartAxis(SimpleStatAxis<T> axis,
			Stream<AxisItem<T>> inputItems, JqlHelper jql, RequestCtx ctx) {
		return simpleStatAxis(axis, inputItems, false, jql, ctx);
	}


	/**
	 * Keeps the total item as well; typed to smart filter clauses for callers that hold a
	 * SmartFilterStatAxis.
	 */
	public static StatTypeAxisBean<SmartFilterClause> smartGaugeStatAxis(
			SmartFilterStatAxis smartAxis,
			Stream<AxisItem<SmartFilterClause>> smartItems, JqlHelper jql, RequestCtx ctx) {
		
		return simpleStatAxis(smartAxis, smartItems, false, jql, ctx);
	}


	/**
	 * Axis with a single total item; that item's label text is both the display name and the axis
	 * label, and the type tag is "total".
	 */
	@SuppressWarnings("unchecked")
	public static <T> AxisBean<T> simpleCounterAxis(RequestCtx ctx) {
		final AxisItemBean<T>[] items = new AxisItemBean[]{ AxisItemBean.total(ctx)};
		final String displayName = items[0].labelText;
		return new AxisBean<T>("total", displayName, displayName, null, items);
	}
	
	/**
	 * Gauge key, label, CSS class and colour all come from the axis's global gauge type; the items
	 * come from AxisItemBean.forGaugeAxis.
	 */
	public static GaugeAxisBean gaugeStatAxis(GaugeStatAxis axis, JqlHelper jql, RequestCtx ctx) {
	  final GlobalGaugeType gaugeType = axis.getGaugeType();
	  final GaugeTypeKey gaugeTypeKey = gaugeType.getKey();
	  final String gaugeName = gaugeType.getLabel().get(ctx);
	  final String gaugeCssClass = gaugeType.getCssClass();
	  final String gaugeCssColor = gaugeType.getCssColor();
	  final AxisItemBean.GaugeAxisItemBean[] items = AxisItemBean.forGaugeAxis(axis, jql, ctx);
	  return new GaugeAxisBean(gaugeTypeKey, gaugeName, gaugeCssClass, gaugeCssColor, items);
	}
	
	
  /**
   * SLA success gauge named by the gauge type's own localized label.
   */
  public static GaugeAxisBean gaugeStatAxis(SlaSuccessGaugeType slaGauge, RequestCtx ctx) {
    final GaugeTypeKey gaugeTypeKey = slaGauge.getKey();
    final String gaugeName = slaGauge.getLabel().get(ctx);
    final String gaugeCssClass = slaGauge.getCssClass();
    final String gaugeCssColor = slaGauge.getCssColor();
    final AxisItemBean.GaugeAxisItemBean[] items = AxisItemBean.forSlaGaugeAxis(slaGauge, ctx);
    return new GaugeAxisBean(gaugeTypeKey, gaugeName, gaugeCssClass, gaugeCssColor, items);
  }	
	
  /**
   * Same as the overload above except that the gauge is named after the given SLA statistic value;
   * the items still come from the gauge alone.
   */
  public static GaugeAxisBean gaugeStatAxis(SlaSuccessGaugeType slaGauge, SlaSuccessPercentStatVal statVal, RequestCtx ctx) {
    final GaugeTypeKey gaugeTypeKey = slaGauge.getKey();
    final String gaugeName = statVal.getName().get(ctx);
    final String gaugeCssClass = slaGauge.getCssClass();
    final String gaugeCssColor = slaGauge.getCssColor();
    final AxisItemBean.GaugeAxisItemBean[] items = AxisItemBean.forSlaGaugeAxis(slaGauge, ctx);
    return new GaugeAxisBean(gaugeTypeKey, gaugeName, gaugeCssClass, gaugeCssColor, items);
  }	
  
  /**
   * The key is always RATIO whatever the given type's own key is, and the cast means the gauge
   * type must be a RatioGaugeType or a ClassCastException follows.
   */
  public static GaugeAxisBean ratioGaugeAxis(GaugeType gaugeType, JqlHelper jql, RequestCtx ctx) {
   return new GaugeAxisBean(GaugeTypeKey.RATIO,
        gaugeType.getLabel().get(ctx), gaugeType.getCssClass(), gaugeType.getCssColor(),
        AxisItemBean.forCustomRatioGaugeAxis((RatioGaugeType) gaugeType, jql, ctx));    
  }
  
  
  /**
   * Gauge for a smart filter with a fixed CSS class and colour; its name is the filter's name as
   * stored, not a localized message.
   */
  public static GaugeAxisBean gaugeStatAxis(SmartFilter smartFilter, RequestCtx ctx) {
    final GaugeTypeKey gaugeTypeKey = GaugeTypeKey.SMART_FILTER_CLAUSES;
    final String gaugeName = smartFilter.getName();
    final String gaugeCssClass = "qrf-smart-gauge qrf-absolute-gauge";
    final String gaugeCssColor = "#0052CC";
    final AxisItemBean.GaugeAxisItemBean[] items = AxisItemBean.forSmartGaugeGaugeAxis(ctx);
    return new GaugeAxisBean(gaugeTypeKey, gaugeName, gaugeCssClass, gaugeCssColor, items);
  }
  
  
  /**
   * Raw-typed bean for export with empty type, name and axis label and no legend label; only the
   * items carry data.
   */
  public static class ExportAxisBean extends AxisBean{
public ExportAxisBean(AxisItemBean[] items) {
		super("","","",null,items);
	}

  }
}
