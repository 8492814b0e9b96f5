/*
 * Computes a one-axis statistics table for a gadget query, with one column per requested statistic
 * and one row per axis item. It checks the unfiltered hit count first, then builds a tally mapper
 * for the axis and takes value readers for each statistic from the operation builder. After the
 * search runs, it reads each row's values out of the mapper's tally arrays. When only positive
 * values are requested, columns also carry how many negative values were left out of sum totals.
 * Queries with no hits get their results from getEmptyResults.
 */
package com.ixderix.rf.collect.oned;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.common.ResultError;
import com.ixderix.rf.collect.tally.TalliesCollectionService;
import com.ixderix.rf.collect.tally.TalliesOperationBuilder;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile({ "jira" })
public final class Stats1dResultsService
{
	// Immutable result holding the axis, columns, rows and overlap flag; the query, hit counts and
	// optional error go to the base class.
	public static final class Stats1dResults<T>
		extends IssuesGadgetResults
	{
		private final StatAxis<T> statAxis;
		private final ImmutableList<@NonNull Column> columns;
		private final ImmutableList<@NonNull Row<T>> rows;
		private final boolean hasOverlap;
		
		public final static class Column
			extends ReflectionToString
		{
			private final StatisticValue statVal;
			/**
			 * Count of negative values read from the total tally; 0 when it is not tracked.
			 */
			private final int negatives;
			
			Column(
				final StatisticValue statVal,
				final int negatives
				)
			{
				this.statVal = statVal;
				this.negatives = negatives;
			}
			
			public StatisticValue getStatVal()
			{
				return statVal;
			}
			
			public int getNegativeCount()
			{
				return negatives;
			}
		}
		
		public static abstract class Row<T>
			extends ReflectionToString
		{
			private final AxisItem<T> header;
			
			private Row(
				final AxisItem<T> header
				)
			{
				this.header = header;
			}
			
			/**
			 * The row keeps the function and evaluates it on each getStatValue call, so nothing is
			 * computed until a value is asked for.
			 */
			static <T> Row<T> of(
				final AxisItem<T> header,
				final Function<@NonNull StatisticValue,Number> valueFunc
				)
			{
				return new Row<T>(header) {
					@Override public @Nullable Number getStatValue(final StatisticValue statVal)
					{
						return valueFunc.apply(statVal);
					}
				};
			}
			
			public final AxisItem<T> getAxisItem()
			{
				return header;
			}
			
			public abstract @Nullable Number getStatValue(StatisticValue statVal);
		}
		
		private Stats1dResults(
			final StatAxis<T> statAxis,
			final ImmutableList<@NonNull Column> columns,
			final ImmutableList<@NonNull Row<T>> rows,
			final boolean hasOverlap,
			final GadgetQuery gadgetQuery,
			final long hitCount,
			final @Nullable Long unfilteredHitCount,
			final Optional<ResultError> resultError
			)
		{
			super(gadgetQuery, hitCount, unfilteredHitCount, resultError.orElse(null));
			
			this.statAxis = statAxis;
			this.columns = columns;
			this.rows = rows;
			this.hasOverlap = hasOverlap;
			// Rows are empty exactly when there were no hits or there was an error, so a run with
			// hits and no error has at least one row.
			assert rows.isEmpty() == (0 == hitCount || resultError.isPresent()) : this;
		}
		
		public StatAxis<T> getStatAxis()
		{
			return statAxis;
		}
		
		public ImmutableList<@NonNull Column> getColumns()
		{
			return columns;
		}

		public ImmutableList<@NonNull Row<T>> getRows()
		{
			return rows;
		}
		
		public boolean hasOverlap()
		{
			return hasOverlap;
		}
	}
	
	// Only these total types are split into positive values plus a negative count when
	// positiveOnly is set.
	private static final Set<TotalType> SUM_TOTAL_TYPES = Immutable.immutableSet(
		TotalType.TOTAL_SUM,
		TotalType.SIGMA_SUM
		);
	
	private final SearchHelper searchHelper;
	private final TalliesCollectionService talliesService;
	
	@Autowired
	public Stats1dResultsService(
		final SearchHelper searchHelper,
		final TalliesCollectionService talliesService
		)
	{
		this.searchHelper = searchHelper;
		this.talliesService = talliesService;
	}
	
	public <T> Stats1dResults<T> getStats1dResults(
		final GadgetQuery gadgetQuery,
		final StatAxis<T> statAxis,
		final List<? extends @NonNull StatisticValue> statVals,
		final boolean positiveOnly,
		final @Nullable ApplicationUser user
		)
		throws SearchException
	{
		return Perf.getStr("getStats1dResults", 
			() -> makeStats1dResults(gadgetQuery, statAxis, statVals, positiveOnly, user)
			);
	}
	
	private <T> Stats1dResults<T> makeStats1dResults(
		final GadgetQuery gadgetQuery,
		final StatAxis<T> statAxis,
		final List<? extends @NonNull StatisticValue> statVals,
		final boolean positiveOnly,
		final @Nullable ApplicationUser user
		)
		throws SearchException
	{
		final @Nullable Long unfilteredHitCount = searchHelper.getUnfilteredHitCount(gadgetQuery, user);
		// Null means the count is unknown, so only a known zero skips the search.
		if (null != unfilteredHitCount && 0 == unfilteredHitCount) {
			return getEmptyResults(gadgetQuery, statAxis, statVals, 0, unfilteredHitCount);
		}
		
		final OneAxisTallyMapperFactory<T> mapperFactory = OneAxisTallyMapperFactory.of(statAxis);
		// Readers are taken from this builder before talliesService.run uses it; they later decode
		// the mapper's tally arrays.
		final TalliesOperationBuilder<OneAxisTallyMapper<T>> builder = talliesService.builder(mapperFactory);
		
		// distinct gives one reader per statistic even when statVals repeats one, while the
		// columns below still follow statVals with any repeats.
		final ImmutableMap<StatisticValue,TallyReader> readers = statVals.stream()
			.distinct()
			.collect(Utils.toImmutableMap(statVal -> {
				if (positiveOnly && SUM_TOTAL_TYPES.contains(statVal.getTotalType())) {
					return statVal.getTally().getPositiveValueReader(builder);
				}
				else {
					return statVal.getTally().getValueReader(builder);
				}
			}));
		
		// Example: with positiveOnly and a TOTAL_SUM statistic, the positive-value reader is used
		// and a negative-count reader is added; in every other case this entry is empty.
		final ImmutableMap<StatisticValue,Optional<TallyReader>> negativeReaders = statVals.stream()
			.distinct()
			.collect(Utils.toImmutableMap(statVal -> {
				if (positiveOnly && SUM_TOTAL_TYPES.contains(statVal.getTotalType())) {
					return statVal.getTally().getNegativeCountReader(builder);
				}
				else {
					return Optional.empty();
				}
			}));
		
		final OneAxisTallyMapper<T> mapper = talliesService.run(gadgetQuery, builder, user);
		final long filteredHitCount = mapper.getHitCount();
		
		if (0 == filteredHitCount) {
			return getEmptyResults(gadgetQuery, statAxis, statVals, filteredHitCount, unfilteredHitCount);
		}
		
		// On an error no total is read, so every column's negative count becomes 0.
		final Optional<double[]> totalTally = mapper.optResultError().isPresent()
				?	Optional.empty()
				:	mapper.getTally(AxisItem.total())
				;
		
		final ImmutableList<Stats1dResults.@NonNull Column> columns = statVals.stream()
			.map(statVal -> new Stats1dResults.Column(statVal, Utils.nn(
				negativeReaders.get(statVal)
				.flatMap(negativeMapper -> totalTally.map(negativeMapper::getValue))
				.orElse(0)
				).intValue()))
			.collect(Utils.toImmutableList());
		
		// Rows keep the mapper's item order; a value is looked up only when asked for and is null
		// for an item with no tally.
		final ImmutableList<Stats1dResults.@NonNull Row<T>> rows = mapper.getItems().stream()
			.map(value -> Stats1dResults.Row.of(value, sv -> {
				return mapper.getTally(value).map(tally -> readers.get(sv).getValue(tally)).orElse(null);
			}))
			.collect(Utils.toImmutableList());
		
		final boolean hasOverlap = mapper.hasOverlap();
		final Stats1dResults<T> results = new Stats1dResults<T>(statAxis, 
			columns, 
			rows, 
			hasOverlap, 
			gadgetQuery, 
			filteredHitCount, 
			unfilteredHitCount,
			mapper.optResultError()
			);
		
		return results;
	}
	
	private static <T> Stats1dResults<T> getEmptyResults(
		final GadgetQuery gadgetQuery,
		final StatAxis<T> statAxis,
		final List<? extends @NonNull StatisticValue> statVals,
		final long filteredHitCount,
		final @Nullable Long unfilteredHitCount
		)
	{
		final ImmutableList<Stats1dResults.@NonNull Column> columns = statVals.stream()
			.map(statVal -> new Stats1dResults.Column(statVal, 0))
			.collect(Utils.toImmutableList());
		
		final ImmutableList<Stats1dResults.@NonNull Row<T>> rows;
		// No hits give no rows, as the constructor's assertion expects; otherwise there is a
		// single total row whose values are all null.
		if (0 == filteredHitCount) {
			rows = Immutable.immutableList();
		}
		else {
			rows = Immutable.immutableList(
				Stats1dResults.Row.of(AxisItem.total(), sv -> null)
			);
		}

		return new Stats1dResults<T>(statAxis, 
			columns, 
			rows, 
			false, 
			gadgetQuery, 
			filteredHitCount, 
			unfilteredHitCount, 
			Optional.empty() 
			);
	}
	
}
