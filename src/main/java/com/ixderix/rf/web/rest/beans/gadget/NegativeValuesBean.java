/*
 * Reports how many negative values a statistic produced, together with the split clauses from its
 * tally that contain them. Every factory ends in the first one, which returns null for a zero
 * count, so a bean is created only when negatives were counted.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.OptionalLong;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.eclipse.jdt.annotation.Nullable;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static com.ixderix.rf.web.rest.beans.gadget.SplitClauseBean.union;

@SuppressWarnings("NonFinalFieldReferencedInHashCode")
public class NegativeValuesBean extends ReflectionToString
{
	@JsonProperty("count")
	@com.fasterxml.jackson.annotation.JsonProperty("count")
	private final long negativeValuesCount;

	@JsonProperty("splitClauses")
	@com.fasterxml.jackson.annotation.JsonProperty("splitClauses")
	@JsonSerialize(include = Inclusion.NON_NULL)
	@JsonInclude(NON_NULL)
	private final SplitClauseBean @Nullable [] splitClauses;

	private NegativeValuesBean(final long negativeValuesCount, final SplitClauseBean @Nullable [] splitClauses)
	{
		// The assert only runs with assertions enabled, so it guards the factories' zero check in
		// testing rather than in production.
		assert negativeValuesCount > 0;
		this.negativeValuesCount = negativeValuesCount;
		this.splitClauses = splitClauses;
	}

	public static @Nullable NegativeValuesBean of(
			final long negativeCount, final StatisticValue statVal,
			final JqlHelper jql, final RequestCtx ctx)
	{
		// Zero gives null. Otherwise the clauses come from the tally, and splitClauses is null,
		// and dropped from the JSON, when the tally has none.
		if (negativeCount == 0)
		{
			return null;
		}

		final SplitClauseBean @Nullable [] splitClauses =
				statVal.getTally().getNegativeSplitClauses()
						.map((union) -> union(union, jql, ctx.user))
						.orElse(null);

		return new NegativeValuesBean(negativeCount, splitClauses);
	}

	public static @Nullable NegativeValuesBean of(
			final long negativeCount,
			final TimeSeries series,
			final JqlHelper jql, final RequestCtx ctx)
	{
		// A time series is reduced to its statistic value, so both overloads follow the same
		// rules.
		return of(negativeCount, series.getStatVal(), jql, ctx);
	}

	public static @Nullable NegativeValuesBean of(
			final OptionalLong negativeCount,
			final StatisticValue statVal,
			final JqlHelper jql, final RequestCtx ctx)
	{
		// An empty count gives null. A present count goes through the zero check, so a present 0
		// also gives null.
		if (negativeCount.isPresent())
		{
			return of(negativeCount.getAsLong(),statVal, jql, ctx);
		}
		return null;

	}

}
