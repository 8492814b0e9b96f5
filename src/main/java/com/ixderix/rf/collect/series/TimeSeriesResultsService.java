/*
 * Produces per-series time series results for a gadget query in a single tallying pass. Series
 * whose tally mappers would coincide share one mapper, keyed by date mapper key and cumulative
 * flag. Each series then gets a chain of reader builders: an optional bounding clause, an optional
 * series filter, and value, count or negative-count readers. After talliesService.run executes the
 * search, the service reads each series' per-interval, origin and total arrays through its readers
 * into a SeriesResults. Unfiltered per-series hit counts come from separate JQL count queries, and
 * each distinct query is run only once.
 */
package com.ixderix.rf.collect.series;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.tally.MultiTalliesOperationBuilder;
import com.ixderix.rf.collect.tally.MultiTallyMapper;
import com.ixderix.rf.collect.tally.TalliesCollectionService;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.config.filters.series.TimeSeries;
import com.ixderix.rf.query.BoundingClause;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.SeriesFilterClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.ComputedDateMapper;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.DateMapperKey;
import com.ixderix.rf.stats.date.TimeIntervals;
import com.ixderix.rf.stats.series.TimeSeriesAxis;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class TimeSeriesResultsService {

	// ================================================================================================================
	// --- SeriesResults

	public static final class SeriesResults extends IssuesGadgetResults {

		/**
		 * Every map is keyed by series. A null map means the figure was not computed: the initials
		 * getter then throws, while the count getters return an empty OptionalLong.
		 */
		private final TimeSeriesAxis axis;
		private final int indexCount;
		private final Map<TimeSeries, Number[]> values;
		private final @Nullable Map<TimeSeries, Optional<Number>> initials;
		private final Map<TimeSeries, Optional<Number>> totals;
		private final @Nullable Map<TimeSeries, OptionalLong> filteredHitCounts;
		private final @Nullable Map<TimeSeries, OptionalLong> unfilteredHitCounts;
		private final @Nullable Map<TimeSeries, OptionalLong> negativeValueCounts;

		SeriesResults(TimeSeriesAxis axis, int indexCount, Map<TimeSeries, Number[]> values,
				@Nullable Map<TimeSeries, Optional<Number>> initials, Map<TimeSeries, Optional<Number>> totals,
				@Nullable Map<TimeSeries, OptionalLong> filteredHitCounts,
				@Nullable Map<TimeSeries, OptionalLong> unfilteredHitCounts,
				@Nullable Map<TimeSeries, OptionalLong> negativeValueCounts,
				GadgetQuery gadgetQuery, long totalHitCount, @Nullable Long unfilteredHitCount) {
			super(gadgetQuery, totalHitCount, unfilteredHitCount);
			// Parameters and caches
			this.axis = axis;
			this.indexCount = indexCount;

			// Computed values
			this.values = values;
			this.initials = initials;
			this.totals = totals;
			this.filteredHitCounts = filteredHitCounts;
			this.unfilteredHitCounts = unfilteredHitCounts;
			this.negativeValueCounts = negativeValueCounts;
		}

		// ------------------------------------------------------------------------------------------------------------
		// --- API

		public TimeSeriesAxis getAxis() {
			return axis;
		}

		public int getIndexCount() {
			return indexCount;
		}

		/**
		 * The series must be one that was collected; makeSeriesResults leaves out any series
		 * without a date mapper, so such a series has no entry here.
		 */
		public Number[] getSeriesValues(TimeSeries series) {
			return Utils.nn(values.get(series));
		}

		/**
		 * Initial values exist only for the TOTAL display type; asking for them in any other
		 * display type is a state error.
		 */
		public Optional<Number> getSeriesInitialValue(TimeSeries series) {
			if (null != initials)
				return Utils.nn(initials.get(series));
			throw new IllegalStateException("Origin values were not collected");
		}

		public Optional<Number> getSeriesTotal(TimeSeries series) {
			return Utils.nn(totals.get(series));
		}

		public OptionalLong getFilteredHitCount(TimeSeries series) {
			if (null != filteredHitCounts)
				return Utils.nn(filteredHitCounts.get(series));
			return OptionalLong.empty();
		}

		public OptionalLong getUnfilteredHitCount(TimeSeries series) {
			if (null != unfilteredHitCounts)
				return Utils.nn(unfilteredHitCounts.get(series));
			return OptionalLong.empty();
		}

		public OptionalLong getNegativeValuesCount(TimeSeries series) {
			if (null != negativeValueCounts)
				return Utils.nn(negativeValueCounts.get(series));
			return OptionalLong.empty();
		}

	}

	// ================================================================================================================
	// --- Instance Fields

	private static final Logger log = Utils.getLogger(TimeSeriesResultsService.class);
	/**
	 * Only statistics with these total types switch to positive-only value readers when
	 * positiveOnly is requested.
	 */
	private static final Set<TotalType> SUM_TOTAL_TYPES = Immutable
			.immutableSet(TotalType.TOTAL_SUM, TotalType.SIGMA_SUM);
	private final SearchHelper searchHelper;
	private final QueryHelper queryHelper;
	private final TalliesCollectionService talliesService;

	// ================================================================================================================
	// --- Configuration

	@Autowired
	public TimeSeriesResultsService(SearchHelper searchHelper, QueryHelper queryHelper,
			TalliesCollectionService talliesService) {
		this.searchHelper = searchHelper;
		this.queryHelper = queryHelper;
		this.talliesService = talliesService;
	}

	// ================================================================================================================
	// --- API

	public SeriesResults getSeriesResults(GadgetQuery gadgetQuery, TimeSeriesAxis axis,
			boolean computeFilteredCounts, boolean computeUnfilteredCounts, boolean positiveOnly,
			@Nullable ApplicationUser user) throws SearchException {
		return Perf.getStr("getSeriesResults",
				() -> makeSeriesResults(gadgetQuery, axis,
						computeFilteredCounts, computeUnfilteredCounts, positiveOnly, user));
	}

	private SeriesResults makeSeriesResults(GadgetQuery gadgetQuery,
			TimeSeriesAxis axis, boolean computeFilteredCounts, boolean computeUnfilteredCounts,
			boolean positiveOnly, @Nullable ApplicationUser user) throws SearchException {
		final ChartDisplayType displayType = axis.getDisplayType();
		// The same flag is passed to every mapper factory, so origin tallies are built only for
		// the TOTAL display type.
		final boolean computeInitialValues = displayType == ChartDisplayType.TOTAL;

		// Without any unfiltered hits, the results are empty.
		final @Nullable Long unfilteredHitCount = searchHelper.getUnfilteredHitCount(gadgetQuery, user);
		// A null count means the unfiltered count is unknown, so only a definite zero
		// short-circuits to empty results with zero hits.
		if (null != unfilteredHitCount && unfilteredHitCount == 0)
			return getEmptyResults(gadgetQuery, axis, computeInitialValues, 0, unfilteredHitCount);

		// Cache relevant information to compute
		final List<TimeSeries> timeSeries = axis.getTimeSeries().stream()
				.filter(ts -> ts.optDateMapper().isPresent())
				.collect(Collectors.toList());
		final TimeIntervals intervals = axis.getIntervals();

		// Series with equal keys share one factory, and with it one mapper and one set of tallies;
		// putIfAbsent means the first series with a given key builds that factory.
		final Map<TallyMapperKey, TimeSeriesTallyMapperFactory> mapperFactories = new HashMap<>();
		for (final TimeSeries ts : timeSeries) {
			final TallyMapperKey key = mapperKey(ts, displayType);
			mapperFactories.putIfAbsent(key,
					TimeSeriesTallyMapperFactory.of(ts.optDateMapper().get(), intervals,
							computeInitialValues, key.cumulativeCollection));
		}
		final MultiTalliesOperationBuilder<TallyMapperKey, TimeSeriesTallyMapper> multiBuilder = //
				talliesService.multiBuilder(mapperFactories);

		final Map<TimeSeries, TallyReader> readers = new HashMap<>();
		final Map<TimeSeries, TallyReader> filteredCountReaders =
				computeFilteredCounts ? new HashMap<>() : Collections.emptyMap();
		final Map<TimeSeries, Optional<TallyReader>> negatives =
				positiveOnly ? new HashMap<>() : Collections.emptyMap();

		timeSeries.forEach(ts -> {

			final SeriesFilterClause seriesFilter = ts.getSeriesFilter();
			final TallyMapperKey key = mapperKey(ts, displayType);

			// With more than one mapper, each series is bounded by its own date mapper's clause.
			final TallyReadersBuilder seriesBuilder = multiBuilder.getReadersBuilder(key);
			final TallyReadersBuilder boundedBuilder;
			// With a single mapper key, the builder is used without a per-series bounding clause;
			// with several keys, each series is limited to its own date mapper's range.
			if (mapperFactories.size() > 1) {
				final BoundingClause boundingClause = //
						ts.optDateMapper().get().getBoundingClause(intervals, displayType);
				boundedBuilder = seriesBuilder.filtered(boundingClause);
			} else {
				boundedBuilder = seriesBuilder;
			}

			// Add a series filter, if present.
			final TallyReadersBuilder valuesBuilder;
			if (seriesFilter.isEmpty()) {
				log.trace("Values builder for series {} is NOT filtered", ts);
				valuesBuilder = boundedBuilder;
			} else {
				log.trace("Values builder for series {} is filtered by {}", ts, seriesFilter);
				valuesBuilder = boundedBuilder.filtered(seriesFilter);
			}

			// Add an additional filter for non-negative sums.
			// Obtain an appropriate tally reader for values.
			final StatisticValue statVal = ts.getStatVal();
			// The count reader sits on the same builder as the values, so the counts reflect both
			// the bounding clause and the series filter.
			if (computeFilteredCounts)
				filteredCountReaders.put(ts, statVal.getTally().getSeriesCountTallyReader(valuesBuilder));
			final TallyReader valueReader;
			// Each series gets an entry in negatives whenever positiveOnly is set. Series without
			// a sum total type get an empty entry, which the negative-count step below relies on
			// through Utils.nn.
			if (positiveOnly && SUM_TOTAL_TYPES.contains(statVal.getTotalType())) {
				// Sums read only positive values; negative values are counted separately.
				valueReader = statVal.getTally().getPositiveValueReader(valuesBuilder);
				negatives.put(ts, statVal.getTally().getNegativeCountReader(valuesBuilder));
			} else {
				valueReader = statVal.getTally().getValueReader(valuesBuilder);
				if (positiveOnly)
					negatives.put(ts, Optional.empty());
			}

			// ComputedDateMapper time series report zero instead of null.
			if (ts.optDateMapper().map(dm -> dm instanceof ComputedDateMapper).orElse(false)) {
				readers.put(ts, tally -> {
					final Number val = valueReader.getValue(tally);
					return null == val ? 0 : val;
				});
			}
			// Series with NO series filter use the value reader directly.
			else if (seriesFilter.isEmpty()) {
				readers.put(ts, valueReader);
			}
			// Filtered series read null where the filter hit no issues.
			else {
				// The hit count is taken from valuesBuilder, so it counts only the issues that
				// pass this series' bounding clause and filter.
				final TallyReader filteredReader = TallyReader.nullIfZeroCount(valueReader, valuesBuilder.hitCount());
				readers.put(ts, filteredReader);
			}
		});

		// Every reader must be registered on multiBuilder before this call, because the single
		// search run here fills all the tallies at once.
		final MultiTallyMapper<TallyMapperKey, TimeSeriesTallyMapper> multiMapper = //
				talliesService.run(gadgetQuery, multiBuilder, user);

		// Collect the values of each series per interval.
		final int indexCount = intervals.getCount();
		// Each array always has indexCount entries, and an interval with no tally array gives
		// null. For example, with 3 intervals and hits only in interval 1, the array is [null, v,
		// null].
		final Map<TimeSeries, Number[]> values = timeSeries.stream()
				.collect(Utils.toHashMap(ts -> {
					final TallyReader tr = Utils.nn(readers.get(ts));
					final TimeSeriesTallyMapper m = multiMapper.getTallyMapper(mapperKey(ts, displayType));
					return IntStream.range(0, indexCount)
							.mapToObj(i -> m.getValue(i).map(tr::getValue).orElse(null))
							.toArray(Number[]::new);
				}));

		// Initial values are read from the ORIGIN tally, if collected.
		final Map<TimeSeries, Optional<Number>> initials;
		// getOriginValue throws unless origins were collected, so it is read only under the same
		// flag given to the factories.
		if (computeInitialValues)
			initials = timeSeries.stream()
					.collect(Utils.toHashMap(ts -> {
						final TallyReader tr = Utils.nn(readers.get(ts));
						final TimeSeriesTallyMapper m = multiMapper.getTallyMapper(mapperKey(ts, displayType));
						return m.getOriginValue().map(tr::getValue);
					}));
		else
			initials = null;

		// Totals are read from the TOTAL tally.
		final Map<TimeSeries, Optional<Number>> totals = timeSeries.stream()
				.collect(Utils.toHashMap(ts -> {
					final TallyReader tr = Utils.nn(readers.get(ts));
					final TimeSeriesTallyMapper m = multiMapper.getTallyMapper(mapperKey(ts, displayType));
					return m.getTotalValue().map(tr::getValue);
				}));

		// Filtered counts are read from the TOTAL tally of each series.
		// The count reader is distinct from the value reader.
		final Map<TimeSeries, OptionalLong> filteredHitCounts = //
				computeFilteredCounts
						? timeSeries.stream()
								.collect(Utils.toHashMap(
										ts -> Utils.ifEmptyGet(multiMapper.getTallyMapper(mapperKey(ts, displayType))
												.getTotalValue()
												.map(Utils.nn(filteredCountReaders.get(ts))::getValue)
												.map(Number::intValue)
												.map(OptionalLong::of), OptionalLong::empty)))
						: null;

		// Unfiltered hit counts are determined by executing a query.
		// The results of that counted search are mapped-back to their associated series.
		final Map<TimeSeries, OptionalLong> unfilteredHitCounts;
		// Per-series unfiltered counts need both a request and a known gadget-level unfiltered
		// count.
		if (computeUnfilteredCounts && null != unfilteredHitCount)
			unfilteredHitCounts = countUnfilteredHits(
					gadgetQuery, timeSeries, intervals, displayType, unfilteredHitCount, user);
		else {
			// A request for unfiltered counts without a known unfiltered count is expected only
			// for an unfiltered gadget query.
			assert !computeUnfilteredCounts || gadgetQuery.isNotFiltered() : computeUnfilteredCounts + " / "
					+ unfilteredHitCount + " @ " + gadgetQuery;
			unfilteredHitCounts = null;
		}
		final Map<TimeSeries, OptionalLong> negativeValueCounts;
		// A series with an empty negatives entry, or with no total tally, gets an empty count.
		if (positiveOnly)
			negativeValueCounts = timeSeries.stream()
					.collect(Utils.toHashMap(ts -> {
						return Utils.ifEmptyGet(Utils.nn(negatives.get(ts)).flatMap(
								tr -> multiMapper.getTallyMapper(mapperKey(ts, displayType)).getTotalValue()
										.map(tr::getValue))
								.map(Number::intValue).map(OptionalLong::of), OptionalLong::empty);
					}));
		else
			negativeValueCounts = null;

		// The mapped hit count, not the multi-mapper's total hit count, is what the results report
		// as their hit count.
		final int mappedHitCount = multiMapper.getMappedHitCount();
		if (mappedHitCount != multiMapper.getTotalHitCount()) {
			log.warn(
					"After time series statistics, total hit count ({}) is different from mapped hit count ({}). This suggests Lucene index inconsistencies.",
					multiMapper.getTotalHitCount(), mappedHitCount);

			log.debug(
					"Warning above encountered for:\n\tQuery: {}\n\tMapper: {}", gadgetQuery, multiMapper);
		}

		return new SeriesResults(axis, indexCount,
				values, initials, totals, filteredHitCounts, unfilteredHitCounts, negativeValueCounts,
				gadgetQuery, mappedHitCount, unfilteredHitCount);
	}

	/**
	 * Returns null for an unfiltered gadget query; the caller stores that null, so the per-series
	 * getters then return an empty count.
	 */
	private @Nullable Map<TimeSeries, OptionalLong> countUnfilteredHits(GadgetQuery gadgetQuery,
			List<TimeSeries> timeSeries, TimeIntervals intervals, ChartDisplayType displayType,
			Long unfilteredHitCount, @Nullable ApplicationUser user)
			throws SearchException {

		// An unfiltered gadget query has no separate unfiltered counts.
		if (gadgetQuery.isNotFiltered())
			return null;

		// A single series without its own filter predicates has the gadget's unfiltered hit count.
		if (timeSeries.size() == 1 && timeSeries.get(0).getSeriesFilter().isEmpty()
				&& !timeSeries.get(0).getStatVal().getTally().getFilterSplitClauses()
						.filter(SplitClauseUnion::isNotEmpty).isPresent())
			return Immutable.immutableMap(timeSeries.get(0), OptionalLong.of(unfilteredHitCount));

		final Map<TimeSeries, OptionalLong> result = new HashMap<>();
		// Queries may be used by more than one series, so each distinct query is counted once.
		final Multimap<JqlQuery, TimeSeries> queries = ArrayListMultimap.create();

		// Unfiltered and unbounded base query.
		final GadgetQuery unfiltered = gadgetQuery.unfiltered().unbounded();

		// Grouping is by DateMapper itself, not by TallyMapperKey, so sigma and non-sigma series
		// on the same date mapper share one bounding clause.
		final Map<DateMapper, List<TimeSeries>> groupedSeries = timeSeries.stream()
				.collect(Collectors.groupingBy(ts -> ts.optDateMapper().get()));
		// Configure an optimization, if possible (i.e., if all series share a single
		// date mapper, an unfiltered series has the gadget's unfiltered hit count)
		final boolean unfilteredSeriesHaveGadgetCount = groupedSeries.size() == 1;

		// Give each DateMapper or group of DateMappers its own bounding clause set.
		groupedSeries.forEach((dm, ts) -> {
			// The bounding clause is intersected with the unfiltered and unbounded base query,
			// giving the date-limited query for this group.
			final BoundingClause boundingClause = dm.getBoundingClause(intervals, displayType);
			final SplitClauseUnion boundedClauses = QueryHelper.intersection(unfiltered, boundingClause);
			for (final TimeSeries series : ts) {
				// The filter combines the series filter with the tally's own filter clauses by
				// intersection. An empty part is ignored, and an empty intersection is treated as
				// having no filter.
				final SplitClauseUnion filterClauses = Stream
						.of(series.getSeriesFilter(), series.getStatVal().getTally().getFilterSplitClauses().orElse(null))
						.filter(Objects::nonNull)
						.filter(SplitClauseUnion::isNotEmpty)
						.map(Utils::nn)
						.reduce(QueryHelper::intersection)
						.filter(SplitClauseUnion::isNotEmpty)
						.orElse(null);

				final @NonNull SplitClauseUnion seriesClauses;
				// Each series query is simply just the bounded query if it has no predicate...
				if (null == filterClauses)
					// ...or the gadget's count, when all series share a single date mapper.
					if (unfilteredSeriesHaveGadgetCount) {
						result.put(series, OptionalLong.of(unfilteredHitCount));
						continue;
					} else
						seriesClauses = boundedClauses;
				// Any remaining series have additional filter predicates...
				else
					// ...which are qualified in the serie's query.
					seriesClauses = QueryHelper.intersection(boundedClauses, filterClauses);

				final JqlQuery query = queryHelper.makeJqlQuery(seriesClauses, null,
						gadgetQuery.getBaseQuery().getWorklogQueryInfo());
				// Keying by JqlQuery merges series whose queries are equal. For example, two
				// series on the same date mapper with the same filter lead to a single count
				// query.
				queries.put(query, series);
			}
		});

		// Work out the hit counting jobs and assign them to their series.
		for (final JqlQuery query : queries.keySet()) {
			// Each distinct query is counted once, and the result is assigned to every series that
			// shares it.
			OptionalLong hitCount = OptionalLong.of(searchHelper.countIssues(query, user));
			queries.get(query).forEach(ts -> {
				final OptionalLong ol = result.put(ts, hitCount);
			});
		}

		// Every series is expected to end with a count, either from the gadget count shortcut or
		// from a counted query.
		assert result.keySet().containsAll(timeSeries) : (timeSeries + " -> " + result);
		return result;
	}

	// ================================================================================================================
	// --- Implementation

	private static SeriesResults getEmptyResults(GadgetQuery gadgetQuery,
			TimeSeriesAxis axis, boolean computeInitialValues, long totalHitCount,
			Long unfilteredHitCount) {
		// Cache relevant information to compute
		final ImmutableList<TimeSeries> timeSeries = axis.getTimeSeries();
		// Unlike makeSeriesResults, this uses every series of the axis, including those without a
		// date mapper. Every value array is all nulls, and the count maps are null, so those
		// getters return an empty count.
		final TimeIntervals intervals = axis.getIntervals();
		final int indexCount = intervals.getCount();

		final Map<TimeSeries, Number[]> values = timeSeries.stream()
				.collect(Utils.toHashMap(ts -> new Number[indexCount]));
		final Map<TimeSeries, Optional<Number>> initials;
		if (computeInitialValues)
			initials = timeSeries.stream()
					.collect(Utils.toHashMap(ts -> Optional.empty()));
		else
			initials = null;
		final Map<TimeSeries, Optional<Number>> totals = timeSeries.stream()
				.collect(Utils.toHashMap(ts -> Optional.empty()));
		return new SeriesResults(axis, indexCount,
				values, initials, totals, null, null, null,
				gadgetQuery, totalHitCount, unfilteredHitCount);
	}

	/**
	 * The COUNT display type never collects cumulatively; in other display types, a series
	 * collects cumulatively exactly when its statistic is a sigma one.
	 */
	private static TallyMapperKey mapperKey(TimeSeries timeSeries, ChartDisplayType displayType) {
		final boolean doCumulativeCollection //
				= displayType == ChartDisplayType.COUNT ? false : timeSeries.getStatVal().isSigma();
		return new TallyMapperKey(timeSeries.getDateMapperKey(), doCumulativeCollection);
	}

	// ================================================================================================================
	// --- Implementation

	private static final class TallyMapperKey {

		public final DateMapperKey dateMapperKey;
		public final boolean cumulativeCollection;
		private final int hashCode;

		public TallyMapperKey(DateMapperKey dateMapperKey, boolean cumulative) {
			this.dateMapperKey = dateMapperKey;
			this.cumulativeCollection = cumulative;
			// The hash is computed once, because the key is looked up for every series in several
			// passes; equals compares the hash first as a quick rejection.
			this.hashCode = dateMapperKey.hashCode() + Boolean.hashCode(cumulative);
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof TallyMapperKey) {
				final TallyMapperKey other = (TallyMapperKey) obj;
				return hashCode == other.hashCode
						&& cumulativeCollection == other.cumulativeCollection
						&& dateMapperKey.equals(other.dateMapperKey);
			}
			return false;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}
	}

}
