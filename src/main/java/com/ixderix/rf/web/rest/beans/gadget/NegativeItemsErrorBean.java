/*
 * Builds the warning attached to a chart or statistics result when some values are negative: a
 * localized message and, for some chart types, the split clauses where the negatives occurred.
 * Each static factory checks its own input and returns null when nothing is negative, so a caller
 * can attach the result directly. The bar chart, pie chart and smart gauge factories get their
 * clauses from the statistic's tally through getSplitClauses. The simple gauge and one-dimensional
 * statistics factories name the affected values in the message and carry no clauses.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static com.ixderix.rf.stats.gauge.GaugeTypeKey.RATIO;
import static com.ixderix.rf.util.Utils.nn;
import static com.ixderix.rf.util.i18n.Msg.text;
import static java.lang.String.format;
import static java.util.Arrays.stream;
import static java.util.Optional.of;
import static java.util.stream.Collectors.collectingAndThen;
import static java.util.stream.Collectors.toList;

@SuppressWarnings("NonFinalFieldReferencedInHashCode")
public class NegativeItemsErrorBean extends ReflectionToString
{
	/**
	 * NON_NULL drops this property for the simple gauge and statistics warnings, which pass null
	 * clauses.
	 */
	@JsonProperty("splitClauses")
	@com.fasterxml.jackson.annotation.JsonProperty("splitClauses")
	@JsonSerialize(include = Inclusion.NON_NULL)
	@JsonInclude(NON_NULL)
	private final SplitClauseBean @Nullable [] splitClauses;

	/**
	 * Unlike splitClauses, this field is public, not final and carries no Jackson annotation of
	 * its own.
	 */
	public @Nullable String errorMsg;

	private NegativeItemsErrorBean(final SplitClauseBean @Nullable [] splitClauses, final @Nullable String errorMsg)
	{
		this.splitClauses = splitClauses;
		this.errorMsg = errorMsg;
	}

	/**
	 * The caller has already found the negatives; false gives null without touching the tally.
	 */
	public static @Nullable NegativeItemsErrorBean forBarChart(
			final boolean hasNegatives, final StatisticValue statVal,
			final JqlHelper jql, final StatValBean statValBean, final RequestCtx ctx)
	{
		if (!hasNegatives)
		{
			return null;
		}
		final SplitClauseBean @Nullable [] splitClauses = getSplitClauses(statVal, jql, ctx);
		// Optional.of requires a non-null statValBean. If the localized lookup returns null, the
		// second map makes the Optional empty and the message becomes null.
		return new NegativeItemsErrorBean(
				splitClauses,
				of(statValBean)
					.map((sv) -> text("com.ixderix.qrf.date-bar-chart.negative-values.error", sv.name))
					.map((msg) -> msg.get(ctx))
					.orElse(null));
	}

	public static @Nullable NegativeItemsErrorBean forPieChart(
			final boolean hasNegativeSlices, final StatisticValue statVal,
			final JqlHelper jql, final StatValBean statValBean, final RequestCtx ctx)
	{
		if (!hasNegativeSlices)
		{
			return null;
		}
		final SplitClauseBean @Nullable [] splitClauses = getSplitClauses(statVal, jql, ctx);
		return new NegativeItemsErrorBean(
				splitClauses,
				text("com.ixderix.qrf.gadget.pie-chart.negative-values.error", statValBean.name).get(ctx));
	}

	public static @Nullable NegativeItemsErrorBean forSimpleGauge(
			final List<AxisBean.GaugeAxisBean> gaugeAxis,
			final List<AxisBean.StatValsAxisBean> valsAxes,
			@NonNull final StatResultCell[][] values,
			final RequestCtx ctx)
	{
		// Row idx of values holds two cells for gauge idx, and the gauge counts as negative if
		// either cell is below zero. Null values are skipped, and && binds tighter than || here.
		// gaugeAxis and values must have at least valsAxes.size() entries, each row holding at
		// least two cells.
		final @Nullable String msg = IntStream.range(0, valsAxes.size())
				.filter(idx ->
						values[idx][0].value != null && nn(values[idx][0].value).doubleValue() < 0  ||
						values[idx][1].value != null && nn(values[idx][1].value).doubleValue() < 0
				)
				.mapToObj(idx ->
				{
					final AxisBean.GaugeAxisBean gaugeAxisBean = gaugeAxis.get(idx);
					// A ratio gauge is named only by its value label. Any other gauge gets both
					// labels, so gauge "Open" with value "Count" becomes "Open - Count".
					if (gaugeAxisBean.gaugeTypeKey == RATIO)
					{
						return valsAxes.get(idx).items[0].labelText;
					} else
					{
						return format("%s - %s", gaugeAxisBean.items[0].getLabelText(), valsAxes.get(idx).items[0].labelText);
					}
				})
				.collect(collectingAndThen(
					toList(),
					(names) ->
					{
						// No names gives no message and therefore no bean. One name uses the
						// singular message key. Two or more are joined, e.g. "A, B", into the
						// plural key.
						switch (names.size()) {
							case 0: return null;
							case 1: return text("com.ixderix.qrf.gauge.gadget.negative-values.error.single", names.get(0)).get(ctx);
							default:
								final String joined = String.join(", ", names);
								return text("com.ixderix.qrf.gauge.gadget.negative-values.error.multiple", joined).get(ctx);
						}
					}));

		if (msg != null)
		{
			return new NegativeItemsErrorBean(null, msg);
		}
		return null;
	}

	public static @Nullable NegativeItemsErrorBean forSmartGauge(
			final StatisticValue statVal,
			final JqlHelper jql, final StatValBean statValBean, final StatResultCell[][] values, final RequestCtx ctx)
	{
		// Any cell in any row below zero counts; cells with null values are skipped.
		final boolean hasNegatives = stream(values)
				.anyMatch((value) ->
						stream(value)
								.filter((cell) -> cell.getValue() != null)
								.anyMatch((cell) -> nn(cell.getValue()).doubleValue() < 0.0));

		if (!hasNegatives)
		{
			return null;
		}

		final SplitClauseBean @Nullable [] splitClauses = getSplitClauses(statVal, jql, ctx);
		return new NegativeItemsErrorBean(
				splitClauses,
				text("com.ixderix.qrf.smart-gauges.gadget.negative-values.error", statValBean.name).get(ctx));
	}

	public static @Nullable NegativeItemsErrorBean forStatsOneD(
			final AxisItemBean[] statVals,
			final StatResultCell[][] values,
			final RequestCtx ctx,
			final boolean showPercentage)
	{
		// Negatives are reported only when percentages are shown; otherwise the result is null
		// whatever the values are.
		if (!showPercentage)
		{
			return null;
		}

		final List<String> names = new ArrayList<>();
		// Each stat value is a column, checked across every row, so each row must have at least
		// statVals.length cells. For columns A and B, where only B holds -3 in some row, names is
		// just B and the singular message is used.
		for (int statValIdx = 0; statValIdx < statVals.length; statValIdx++)
		{
			final int finalStatValIdx = statValIdx;
			if (stream(values).filter(v -> v[finalStatValIdx].getValue() != null)
					.anyMatch((StatResultCell[] value) -> nn(value[finalStatValIdx].getValue()).doubleValue() < 0.0))
			{
				names.add(statVals[statValIdx].labelText);
			}
		}
		final String msg;
		switch (names.size())
		{
		case 0:
			return null;
		case 1:
			msg = text("com.ixderix.qrf.stats.warning.negative-values.single", names.get(0)).get(ctx);
			break;
		default:
			final String joined = StringUtils.join(names, ", ");
			msg = text("com.ixderix.qrf.stats.warning.negative-values.multiple", joined).get(ctx);
		}
		return new NegativeItemsErrorBean(null, msg);
	}

	/**
	 * Returns null when the tally has no negative split clauses; otherwise that union is converted
	 * for the request user.
	 */
	private static SplitClauseBean @Nullable [] getSplitClauses(final StatisticValue statVal, final JqlHelper jql, final RequestCtx ctx)
	{
		return statVal.getTally().getNegativeSplitClauses()
				.map((union) -> SplitClauseBean.union(union, jql, ctx.user))
				.orElse(null);
	}
}
