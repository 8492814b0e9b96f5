/*
 * Builds the option lists shown by a gadget controller's dynamic filters, together with issue and
 * worklog hit counts. getDynamicOptions counts hits for the filtered query. Unless configuration
 * defers loading, it splits the filters' Lucene option handlers into issue-field and
 * worklog-attribute groups and collects distinct terms per Lucene field with OptionTermsCollector.
 * Issue terms come from the unfiltered controller query; worklog terms come from all worklogs
 * narrowed by filterWorklogQuery. makeOptionBeans then turns those terms into beans per filter,
 * optionally under a watchdog time limit, and falls back to the currently selected keys.
 */
package com.ixderix.rf.collect.controller;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.lucene.FilterTermsQuery;
import com.ixderix.rf.collect.lucene.LuceneQueryBuilder;
import com.ixderix.rf.collect.tally.worklog.WorklogFilter;
import com.ixderix.rf.collect.tally.worklog.WorklogFilterHelper;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.filters.quick.DynamicFilter;
import com.ixderix.rf.filters.DynamicFilterKey;
import com.ixderix.rf.filters.handler.WorklogAttrFilterHandler;
import com.ixderix.rf.filters.options.DynamicOptionsLuceneHandler;
import com.ixderix.rf.filters.options.handlers.DynamicFilterOptionsHandler;
import com.ixderix.rf.helpers.LuceneHelper;
import com.ixderix.rf.plugin.WatchdogService;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.WorklogLuceneQuery;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.bitset.ImmutableBitset;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.search.Query;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class ControllerResultsService {

	/**
	 * Response bean extending the issue results with per-filter options, the ids of filters whose
	 * options came from collected terms, and a worklog hit count.
	 */
	public static final class ControllerResults extends IssuesGadgetResults {
		private final @Nullable Map<Integer, DynamicOptionBean[]> options;
		private final @Nullable Set<Integer> loadedFilterIds;
		/**
		 * Hit count of the worklog term collection, or -1 when no worklog terms were collected: no
		 * dynamic filters, loading deferred, or no worklog-attribute handlers.
		 */
		private final long worklogHitCount;

		protected ControllerResults(@Nullable Map<Integer, DynamicOptionBean[]> options,
				@Nullable Set<Integer> loadedFilterIds, GadgetQuery gadgetQuery, long hitCount,
				@Nullable Long unfiltered, long worklogHitCount) {
			super(gadgetQuery, hitCount, unfiltered);
			this.worklogHitCount = worklogHitCount;
			this.options = options;
			this.loadedFilterIds = loadedFilterIds;
		}

		/**
		 * 
		 * @return map of DynamicFilter ID to array of option beans for that filter, or
		 *         null if there are none
		 */
		public @Nullable Map<Integer, DynamicOptionBean[]> getOptions() {
			return options;
		}

		/**
		 * Get the set of DynamicFilter IDs whose options were loaded for this response.
		 * 
		 * @return IDs of the loaded filters, or null if there are no dynamic filters
		 * @see #getOptions()
		 */
		public @Nullable Set<Integer> getLoadedFilterIds() {
			return loadedFilterIds;
		}

		public long getWorklogHitCount() {
			return worklogHitCount;
		}
	}

	private static final Logger log = Utils.getLogger(ControllerResultsService.class);

	/**
	 * Cap on distinct terms collected per Lucene field, applied only when deferring options by
	 * count is enabled and collectAll is false.
	 */
	private static final int MAX_TERMS_PER_FIELD = 500;
	private static final int MAX_TERMS_PER_FIELD_DEBUG = 20;

	/**
	 * Per-filter budget for building option beans under the watchdog; the interrupt fires after
	 * the timeout plus the grace period, so 100 + 100 = 200 ms.
	 */
	private static final int MAX_TIME_PER_FILTER_MILLIS = 100;
	private static final int MAX_INTERRUPT_GRACE_MILLIS = 100;

	private final SearchHelper searchHelper;
	private final LuceneHelper luceneHelper;
	private final WorklogFilterHelper worklogFilterHelper;
	private final PluginConfigHelper pluginConfigHelper;
	private final WatchdogService watchdogService;

	@Autowired
	public ControllerResultsService(SearchHelper searchHelper, LuceneHelper luceneHelper,
			WorklogFilterHelper worklogFilterHelper, PluginConfigHelper pluginConfigHelper,
			WatchdogService watchdogService) {
		this.searchHelper = searchHelper;
		this.luceneHelper = luceneHelper;
		this.worklogFilterHelper = worklogFilterHelper;
		this.pluginConfigHelper = pluginConfigHelper;
		this.watchdogService = watchdogService;
	}

	public ControllerResults getDynamicOptions(GadgetQuery controllerQuery, GadgetQuery filteredQuery,
			DynamicFilter @Nullable [] dynamicFilters,
			Map<DynamicFilterKey, Set<@Nullable String>> selectedOptionKeys, boolean collectAll, RequestCtx ctx)
			throws SearchException {
		// Both hit counts come from filteredQuery and are computed outside the Perf timing, so
		// they are returned even when there are no dynamic filters.
		long filteredHitCount = searchHelper.getFilteredHitCount(filteredQuery, ctx.user);
		Long unfilteredHitCount = searchHelper.getUnfilteredHitCount(filteredQuery, ctx.user);

		return Perf.getStr("getDynamicOptions", () -> {
			if (null == dynamicFilters || dynamicFilters.length == 0) {
				log.debug("No dynamic filters, not collecting anything");
				return new ControllerResults(null, null, filteredQuery, filteredHitCount, unfilteredHitCount, -1);
			}

			Map<String, Set<@Nullable String>> termsByLuceneField = new HashMap<>();
			// collectAll overrides the "always defer" setting; otherwise no terms are collected
			// and every filter can show at most its selected keys.
			boolean shouldCollectTerms = collectAll || !pluginConfigHelper.isAlwaysDeferDynamicOptionsEnabled();
			// Example: collectAll or count-deferral disabled gives no limit; deferral enabled
			// gives 500, or 20 when the debug reduced-count option is on.
			int maxTermsPerField = (collectAll || !pluginConfigHelper.isDeferOptionsByCountEnabled()) ? Integer.MAX_VALUE
					: pluginConfigHelper.isDebugReducedOptionsCountEnabled() ? MAX_TERMS_PER_FIELD_DEBUG
							: MAX_TERMS_PER_FIELD;

			long worklogHitCount;
			if (!shouldCollectTerms) {
				log.debug("Deferring dynamic options loading unconditionally");
				worklogHitCount = -1;
			} else {
				@NonNull
				List<@NonNull DynamicOptionsLuceneHandler> issueFieldOptionHandlers = new ArrayList<>();
				@NonNull
				List<@NonNull DynamicOptionsLuceneHandler> worklogAttributeOptionHandlers = new ArrayList<>();

				// Only handlers implementing DynamicFilterOptionsHandler that also supply a Lucene
				// handler take part; WorklogAttrFilterHandler ones are routed to the worklog
				// group, all others to the issue group.
				for (DynamicFilter filter : dynamicFilters) {
					Optional.of(filter.getHandler()).filter(DynamicFilterOptionsHandler.class::isInstance)
							.map(DynamicFilterOptionsHandler.class::cast).ifPresent(optsHandler -> {
								optsHandler.getOptionsLuceneHandler().ifPresent(luceneHandler -> {
									if (optsHandler instanceof WorklogAttrFilterHandler) {
										worklogAttributeOptionHandlers.add(luceneHandler);
									} else {
										issueFieldOptionHandlers.add(luceneHandler);
									}
								});
							});

				}

				if (!issueFieldOptionHandlers.isEmpty()) {
					log.debug("Collecting terms for {} issue handlers: {}", issueFieldOptionHandlers.size(),
							issueFieldOptionHandlers);
					OptionTermsCollector collector = new OptionTermsCollector(issueFieldOptionHandlers, luceneHelper,
							maxTermsPerField);
					// Issue terms are collected over controllerQuery.unfiltered(), not over
					// filteredQuery, which only supplies the hit counts.
					searchHelper.collect(controllerQuery.unfiltered().getJqlQuery(), collector, ctx.user);
					Map<@NonNull String, @NonNull Set<@Nullable String>> collectedTerms = collector
							.getTermsByLuceneField();
					log.debug("Collected issue terms for {} Lucene fields: {}", collectedTerms.size(), collectedTerms);
					// Entries are keyed by Lucene field name, so if a worklog handler uses the
					// same field name, its terms put later replace these.
					termsByLuceneField.putAll(collectedTerms);
				}

				if (worklogAttributeOptionHandlers.isEmpty()) {
					worklogHitCount = -1;
				} else {
					log.debug("Collecting terms for {} worklog handlers: {}", worklogAttributeOptionHandlers.size(),
							worklogAttributeOptionHandlers);
					// The worklog filter is derived from the controller query and the user, then
					// applied to the all-worklogs query before terms are collected.
					WorklogFilter gadgetFilter = worklogFilterHelper.computeWorklogFilter(controllerQuery, ctx.user);
					WorklogLuceneQuery worklogLuceneQuery = filterWorklogQuery(luceneHelper.allWorklogs(), gadgetFilter);
					OptionTermsCollector collector = new OptionTermsCollector(worklogAttributeOptionHandlers,
							luceneHelper, maxTermsPerField);
					searchHelper.collect(worklogLuceneQuery, collector);
					Map<@NonNull String, @NonNull Set<@Nullable String>> collectedTerms = collector
							.getTermsByLuceneField();
					log.debug("Collected worklog terms for {} Lucene fields: {}", collectedTerms.size(), collectedTerms);
					termsByLuceneField.putAll(collectedTerms);
					worklogHitCount = collector.getHitCount();
				}
			}

			// TreeSet keeps the ids ascending; makeOptionBeans fills it as a second output.
			Set<Integer> loadedFilterIds = new TreeSet<>();
			// The fourth argument is false only when collectAll is false and time deferral is
			// enabled, which is exactly when makeOptionBeans applies the watchdog.
			Map<Integer, DynamicOptionBean[]> options = Perf.getStr("makeOptionBeans", () -> makeOptionBeans(
					dynamicFilters,
					termsByLuceneField, selectedOptionKeys,
					collectAll || !pluginConfigHelper.isDeferOptionsByTimeEnabled(),
					loadedFilterIds, ctx));

			return new ControllerResults(options, loadedFilterIds, filteredQuery, filteredHitCount, unfilteredHitCount,
					worklogHitCount);
		});
	}

	/**
	 * Returns null when there are neither collected terms nor selected keys, or when no filter
	 * ends up with a non-empty bean array.
	 */
	private @Nullable Map<Integer, DynamicOptionBean[]> makeOptionBeans(DynamicFilter[] dynamicFilters,
			Map<String, Set<@Nullable String>> termsByLuceneField,
			Map<DynamicFilterKey, Set<@Nullable String>> selectedOptionKeys, boolean collectAll,
			Set<Integer> loadedFilterIds, RequestCtx ctx) {
		if (termsByLuceneField.isEmpty() && selectedOptionKeys.isEmpty()) {
			return null;
		}

		boolean limitOptionsTime = !collectAll && pluginConfigHelper.isDeferOptionsByTimeEnabled();

		long interruptMillis, timeoutMillis;
		// -1 means no limit; the debug reduced-time option sets both limits to 0; otherwise
		// timeout is 100 ms and interrupt 200 ms.
		if (!limitOptionsTime) {
			interruptMillis = timeoutMillis = -1;
		} else if (pluginConfigHelper.isDebugReducedOptionsTimeEnabled()) {
			interruptMillis = timeoutMillis = 0;
		} else {
			timeoutMillis = MAX_TIME_PER_FILTER_MILLIS;
			interruptMillis = timeoutMillis + MAX_INTERRUPT_GRACE_MILLIS;
		}

		Map<Integer, DynamicOptionBean[]> map = new HashMap<>();

		for (DynamicFilter filter : dynamicFilters) {
			DynamicFilterOptionsHandler optionHandler = Optional.of(filter.getHandler())
					.filter(DynamicFilterOptionsHandler.class::isInstance).map(DynamicFilterOptionsHandler.class::cast)
					.orElse(null);
			if (null == optionHandler)
				continue; // filter handler provides no options

			DynamicOptionsLuceneHandler luceneHandler = optionHandler.getOptionsLuceneHandler().orElse(null);
			// Null when nothing is selected for this filter.
			Set<@Nullable String> selectedKeys = selectedOptionKeys.get(filter.getFilterKey()); // may be null
			DynamicOptionBean[] beans = null;

			if (null != luceneHandler) {
				// A missing entry means no terms were collected for this field, so beans stay null
				// and only the selected-key fallback below can apply.
				Set<@Nullable String> luceneTerms = termsByLuceneField.get(luceneHandler.getLuceneField());
				if (luceneTerms != null) {
					if (limitOptionsTime) {
						// An empty result from the watchdog leaves beans null, so the filter is
						// not marked loaded and falls back to its selected keys.
						beans = watchdogService.watch(timeoutMillis, interruptMillis, TimeUnit.MILLISECONDS,
								() -> luceneHandler.getOptionBeans(filter, luceneTerms, selectedKeys, ctx))
								.orElse(null);
					} else {
						beans = luceneHandler.getOptionBeans(filter, luceneTerms, selectedKeys,
								ctx);
					}

					if (beans != null) {
						// Marks that this filter's beans reflect the collected terms rather than
						// only the selected values.
						loadedFilterIds.add(filter.getId()); // filter handler includes all options
					}
				}
			}

			// Runs both when the filter has no Lucene handler and when term-based loading was
			// skipped or timed out; with no selected keys the filter is left out.
			if (beans == null && selectedKeys != null) {
				// We didn't load the field options -- include any selected values.
				// It's also possible there were no collected terms
				beans = optionHandler.getOptionKeysConverter().getOptionBeans(filter, selectedKeys, ctx);
			}
			// Empty arrays are not stored, so a filter with no options has no map entry.
			if (null != beans && beans.length > 0) {
				map.put(filter.getId(), beans);
			}
		}

		if (map.isEmpty()) {
			return null;
		}

		return map;
	}

	/**
	 * Narrows a worklog query to the entries accepted by the gadget filter. Accept-none yields a
	 * match-nothing query and accept-all returns the input unchanged; any other filter is cast to
	 * FilteredWorklogs.
	 */
	public final WorklogLuceneQuery filterWorklogQuery(WorklogLuceneQuery worklogQuery, WorklogFilter gadgetFilter) {

		return Perf.getStr("filterWorklogQuery(filter)", () -> {
			if (gadgetFilter.acceptsNoEntries()) {
				return luceneHelper.matchWorklogs(luceneHelper.matchNoDocs());
			}
			if (gadgetFilter.acceptsAllEntries()) {
				return worklogQuery;
			}

			WorklogFilter.FilteredWorklogs entries = (WorklogFilter.FilteredWorklogs) gadgetFilter;
			ImmutableBitset worklogIds = entries.getWorklogIds();
			ImmutableBitset issueIds = entries.getIssueIds();

			Query filterWorklogQuery, filterIssueQuery;
			// The threshold checks only the worklog id count. Example: 3 worklog ids build a
			// boolean query with three should term clauses and minShouldMatch 1; 50 or more use
			// bitset-backed term queries instead.
			if (worklogIds.cardinality() < 50) {
				Perf.tagFormat("%s: filtering worklogIds using BooleanQuery", gadgetFilter.toShortDebugString());

				LuceneQueryBuilder worklogBoolQuery = new LuceneQueryBuilder().minShouldMatch(1);
				LuceneQueryBuilder issueBoolQuery = new LuceneQueryBuilder().minShouldMatch(1);

				worklogIds.forEach((long worklogId) -> {
					worklogBoolQuery.should(luceneHelper.fieldTermQuery("worklog_id", Long.toString(worklogId)));
				});
				issueIds.forEach((long issueId) -> {
					issueBoolQuery.should(luceneHelper.fieldTermQuery("issue_id", Long.toString(issueId)));
				});

				filterWorklogQuery = worklogBoolQuery.build();
				filterIssueQuery = issueBoolQuery.build();
			} else {
				// Too many values: use filter.
				Perf.tagFormat("%s: filtering worklogIds using Lucene filter query", gadgetFilter.toShortDebugString());

				filterWorklogQuery = FilterTermsQuery.longTermsInBitset("worklog_id", worklogIds);
				filterIssueQuery = FilterTermsQuery.longTermsInBitset("issue_id", issueIds);
			}

			// All three clauses are required, so a worklog document must match the original query,
			// one of the worklog ids and one of the issue ids.
			Query filteredQuery = new LuceneQueryBuilder().must(worklogQuery.getLuceneQuery()).must(filterWorklogQuery)
					.must(filterIssueQuery).build();
			return luceneHelper.matchWorklogs(filteredQuery);
		});
	}
}
