/*
 * Builds the data behind an issue table gadget: one page of issues that match a gadget query,
 * extra per-issue columns (which smart filter clauses each issue matches, custom statistic values,
 * last comment and satisfaction fields), totals over the whole query, and issue counts for a list
 * of queues. getTableResults first asks for the unfiltered hit count and returns an empty result
 * when it is zero. Otherwise getFilteredTableResults searches the page and derives every column
 * from that page's issues. Column lookups run further searches restricted to the page's issue ids.
 * Within one call, a cache keyed by IssueClause lets smart filters that share a clause reuse one
 * search.
 */
package com.ixderix.rf.collect.table;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.query.clause.Clause;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.common.IssueIdTermsCollector;
import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.collect.counter.CounterResultsService;
import com.ixderix.rf.collect.counter.CounterResultsService.CounterResults.Counter;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.collect.oned.Stats1dResultsService;
import com.ixderix.rf.collect.oned.Stats1dResultsService.Stats1dResults;
import com.ixderix.rf.config.filters.queue.RichQueue;
import com.ixderix.rf.config.filters.quick.SmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.validation.QuickFilterClauseValidationException;
import com.ixderix.rf.query.BaseQuery;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.axis.StatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.ValueItem;
import com.ixderix.rf.stats.type.StatTypeHelper;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.SpecialColumn;
import com.ixderix.rf.stats.vals.StatValsHelper;
import com.ixderix.rf.stats.vals.StatisticValue;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.jql.ProjectVisitor;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds only final collaborators set by the constructor and no per-request state; each call builds
 * its own maps and its own issue-id cache.
 */
@JiraComponent
@Profile("jira")
public final class TableResultsService {
    private static final Logger log = Utils.getLogger(TableResultsService.class);

    private final SearchHelper searchHelper;
    private final QueryHelper queryHelper;
    private final TermReadersFactory termReaders;
    private final CounterResultsService countersService;
    private final Stats1dResultsService stats1dService;
    private final StatTypeHelper statTypeHelper;
    private final StatValsHelper statValsHelper;
    private final SpecialColumnService specialColumnService;


    /**
     * Per-issue values for the special columns; a field stays null when its column was not
     * requested or the issue has no such value.
     */
    public static final class SpecialColumnsResult {
        public final @Nullable Comment lastComment;
        public final @Nullable Date satisfactionDate;
        public final @Nullable String satisfactionComment;

        private SpecialColumnsResult(@Nullable Comment lastComment, @Nullable Date satisfactionDate,
                @Nullable String satisfactionComment) {
            this.lastComment = lastComment;
            this.satisfactionDate = satisfactionDate;
            this.satisfactionComment = satisfactionComment;
        }

        /**
         * Filled one issue at a time by getSpecialColumnMap; only the setters for requested
         * columns are called, so the other fields reach build() as null.
         */
        public static class Builder {
            public @Nullable Comment lastComment;
            public @Nullable Date satisfactionDate;
            public @Nullable String satisfactionComment;

            public SpecialColumnsResult build() {
                return new SpecialColumnsResult(lastComment, satisfactionDate, satisfactionComment);
            }

            @SuppressWarnings("hiding")
            public void setLastComment(@Nullable Comment lastComment) {
                this.lastComment = lastComment;
            }

            @SuppressWarnings("hiding")
            public void setSatisfactionDate(@Nullable Date satisfactionDate) {
                this.satisfactionDate = satisfactionDate;
            }

            @SuppressWarnings("hiding")
            public void setSatisfactionComment(@Nullable String satisfactionComment) {
                this.satisfactionComment = satisfactionComment;
            }

        }
    }

    public static final class TableResults extends IssuesGadgetResults {
        private final List<Issue> issues;
        private final int startIndex;
        private final int maxResults;
        /**
         * For each requested smart filter, a multimap from an issue on the page to every clause of
         * that filter the issue matches; an issue with no matching clause has no key.
         */
        private final Map<SmartFilter, ListMultimap<Issue, SmartFilterClause>> smartFilters;
        /**
         * For each custom value, the value of each page issue that has one; issues whose statistic
         * came back null are absent rather than mapped to zero.
         */
        private final Map<CustomValue, Map<Issue, Number>> customValues;
        /**
         * Totals over the whole query, not just the page; the values may be null, which is why
         * callers get a map type that allows null values.
         */
        private final Map<StatisticValue, @Nullable Number> totalValues;
        private final Map<Issue, SpecialColumnsResult> specialColumns;
        /**
         * Issue count per queue; the active queue carries the filtered hit count of this search
         * instead of a separate count.
         */
        private final Map<RichQueue, Long> queueHitCounts;


        /**
         * The maps are stored as passed, with no copy, so the builders in the service must not
         * change them after construction.
         */
        private TableResults(GadgetQuery gadgetQuery, List<Issue> issues,
                Map<SmartFilter, ListMultimap<Issue, SmartFilterClause>> smartFilters,
                Map<CustomValue, Map<Issue, Number>> customValues,
                Map<Issue, SpecialColumnsResult> specialColumns,
                Map<StatisticValue, @Nullable Number> totalValues,
                int startIndex, int maxResults,
                long filteredHitCount, @Nullable Long unfilteredHitCount,
                Map<RichQueue, Long> queueHitCounts) {
            super(gadgetQuery, filteredHitCount, unfilteredHitCount);
            this.issues = issues;
            this.smartFilters = smartFilters;
            this.customValues = customValues;
            this.totalValues = totalValues;
            this.specialColumns = specialColumns;
            this.startIndex = startIndex;
            this.maxResults = maxResults;
            this.queueHitCounts = queueHitCounts;
        }

        public List<Issue> getIssues() {
            return issues;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getMaxResults() {
            return maxResults;
        }

        public Map<SmartFilter, ListMultimap<Issue, SmartFilterClause>> getSmartFilters() {
            return smartFilters;
        }

        public Map<CustomValue, Map<Issue, Number>> getCustomValues() {
            return customValues;
        }

        public Map<StatisticValue, @Nullable Number> getTotalValues() {
            return totalValues;
        }

        public Map<Issue, SpecialColumnsResult> getSpecialColumns() {
            return specialColumns;
        }

        public Map<RichQueue, Long> getQueueHitCounts() {
            return queueHitCounts;
        }
    }


    @Autowired
    public TableResultsService(SearchHelper searchHelper,
            QueryHelper queryHelper,
            TermReadersFactory termReaders,
            CounterResultsService countersService,
            Stats1dResultsService stats1dService,
            StatTypeHelper statTypeHelper,
            StatValsHelper statValsHelper,
            SpecialColumnService specialColumnService) {
        this.searchHelper = searchHelper;
        this.queryHelper = queryHelper;
        this.termReaders = termReaders;
        this.countersService = countersService;
        this.stats1dService = stats1dService;
        this.statTypeHelper = statTypeHelper;
        this.statValsHelper = statValsHelper;
        this.specialColumnService = specialColumnService;
    }


    /**
     * Wrapped in Perf.getStr so the whole call is timed under one name; a zero unfiltered count
     * skips the page search entirely, and any other outcome, including an unknown count, goes to
     * the full filtered path.
     */
    public TableResults getTableResults(final GadgetQuery gadgetQuery,
            int startIndex, int maxResults,
            Set<SmartFilter> smartFilters, Set<CustomValue> customValues,
            Set<SpecialColumn> specialColumns,
            Set<StatisticValue> totalVals,
            List<RichQueue> richQueues, RichQueue activeQueue,
            @Nullable ApplicationUser user) throws SearchException {
        return Perf.getStr("getTableResults", () -> {
            final @Nullable Long unfilteredHitCount = getUnfilteredHitCount(gadgetQuery, user);
            final @Nullable Long nonZeroUnfilteredHitCount = unfilteredHitCount;
            // A null count means the unfiltered total is not known, so only a known zero takes the
            // shortcut; the filtered hit count of that empty result is then 0 as well.
            if ((null != nonZeroUnfilteredHitCount) && (0 == nonZeroUnfilteredHitCount)) {
                return getEmptyResults(gadgetQuery,
                        smartFilters, customValues, richQueues, activeQueue,
                        maxResults, 0, nonZeroUnfilteredHitCount, user);
            }
            return getFilteredTableResults(gadgetQuery, startIndex, maxResults,
                    smartFilters, customValues, specialColumns, totalVals, richQueues,
                    activeQueue, unfilteredHitCount, user);
        });
    }

    /**
     * Passes straight through to SearchHelper; getTableResults uses it to decide whether a page
     * search is needed at all.
     */
    public @Nullable Long getUnfilteredHitCount(final GadgetQuery gadgetQuery,
            @Nullable ApplicationUser user) throws SearchException {
        return searchHelper.getUnfilteredHitCount(gadgetQuery, user);
    }

    /**
     * For each clause, returns the ids of all issues that match it together with the main query,
     * with no page restriction because no known issues are passed; clauses that fail quick filter
     * validation are logged at debug level and have no entry in the returned map.
     */
    public Map<IssueClause, Set<Long>> getMatchingIssueIds(GadgetQuery mainQuery,
            Set<IssueClause> jqlClauses,
            @Nullable ApplicationUser user) throws SearchException {
        return Perf.get(() -> "getMatchingIssueIds(" + jqlClauses.size() + " clauses)", () -> {
            Map<IssueClause, Set<Long>> result = new HashMap<>();
            for (IssueClause issueClause : jqlClauses) {
                final QuickFilterClause quickFilterClause;
                try {
                    quickFilterClause = queryHelper.getQuickFilterClause(issueClause.getJqlClause());
                } catch (QuickFilterClauseValidationException e) {
                    log.debug("Exception computing smart filter columns", e);
                    continue;
                }
                // The result map doubles as the cache, so each clause's id set is stored by
                // computeIfAbsent inside the private overload.
                getMatchingIssueIds(issueClause, mainQuery, quickFilterClause,
                        null, result, user);
            }
            return result;
        });
    }

    /**
     * Returns, for each statistic, a map from issue id to its value, restricted to the given ids;
     * an empty statistic list returns at once without any search, which also keeps the
     * precondition of getStatValuesMap.
     */
    public <SV extends StatisticValue> Map<SV, Map<Long, Number>> getIssueValuesMap(
            GadgetQuery gadgetQuery, Set<Long> issueIds, List<SV> statVals,
            @Nullable ApplicationUser user) throws SearchException {
        if (statVals.isEmpty()) {
            return Collections.emptyMap();
        }

        return Perf.getStr("getIssueValuesMap", () -> {
            return getStatValuesMap(gadgetQuery, issueIds, statVals, user);
        });
    }

    /**
     * Public entry to the same per-issue special column lookup that table pages use, for callers
     * that already hold the issues.
     */
    public Map<Issue, SpecialColumnsResult> getIssueSpecialColumnMap(Set<SpecialColumn> specialColumns, List<Issue> issues,
            @Nullable ApplicationUser user) {
        return getSpecialColumnMap(specialColumns, issues, user);
    }

    /**
     * Produces a result with no issues but keeps one empty entry per requested smart filter and
     * custom value, so callers can still render those columns; special columns and totals are
     * empty, and startIndex is reported as 0.
     */
    private TableResults getEmptyResults(GadgetQuery gadgetQuery,
            Set<SmartFilter> smartFilters, Set<CustomValue> customValues, List<RichQueue> richQueues,
            RichQueue activeQueue,
            int maxResults,
            long filteredHitCount, @Nullable Long unfilteredHitCount,
            @Nullable ApplicationUser user) throws SearchException {
        final Map<SmartFilter, ListMultimap<Issue, SmartFilterClause>> emptySmartFilters = smartFilters.stream().collect(
                Utils.<SmartFilter, ListMultimap<Issue, SmartFilterClause>>toImmutableMap(smartFilter -> {
                    return ImmutableListMultimap.of();
                }));
        final Map<CustomValue, Map<Issue, Number>> emptyCustomValues = customValues.stream().collect(
                Utils.toImmutableMap(customValue -> Collections.<Issue, Number>emptyMap()));
        // Queue counts are still computed because a zero here may only be the active queue's
        // count; getQueueIssueCounts decides whether the other queues can be skipped.
        Map<RichQueue, Long> queueHitCounts = getQueueIssueCounts(richQueues,
                gadgetQuery, activeQueue, filteredHitCount, user);
        return new TableResults(gadgetQuery, Collections.emptyList(),
                emptySmartFilters, emptyCustomValues, Collections.emptyMap(), Collections.emptyMap(),
                0, maxResults,
                filteredHitCount, unfilteredHitCount,
                queueHitCounts);
    }

    private TableResults getFilteredTableResults(GadgetQuery gadgetQuery,
            int startIndex, int maxResults,
            Set<SmartFilter> smartFilters, Set<CustomValue> customValues,
            Set<SpecialColumn> specialColumns,
            Set<StatisticValue> totalVals,
            List<RichQueue> richQueues, RichQueue activeQueue,
            @Nullable Long unfilteredHitCount, @Nullable ApplicationUser user) throws SearchException {
        // The search returns both the page and the total hit count; the total is used as the
        // filtered hit count, even when the requested page itself is empty.
        final QueryResults<Issue> searchResults = searchHelper.searchIssuesAllFields(gadgetQuery, startIndex, maxResults, user);
        final int filteredHitCount = searchResults.getTotalCount();
        // No issue matches the filtered query, so no page or column can be built.
        if (0 == filteredHitCount) {
            return getEmptyResults(gadgetQuery, smartFilters, customValues,
                    richQueues, activeQueue,
                    maxResults, 0,
                    unfilteredHitCount, user);
        }
        // Hits exist but the page came back empty, which happens when startIndex is past the last
        // hit, for instance a start of 60 with 45 hits and 20 per page.
        if (searchResults.isEmpty()) {
            if (startIndex > 0) {
                // Retries from the start that the results report for the last page, so a stale
                // page index lands on real issues instead of an empty table; at startIndex 0 an
                // empty page cannot be fixed this way and returns empty results with the real hit
                // count.
                int modifiedStart = searchResults.getLastPageStart(maxResults);
                return getFilteredTableResults(gadgetQuery, modifiedStart, maxResults,
                        smartFilters, customValues, specialColumns, totalVals,
                        richQueues, activeQueue,
                        unfilteredHitCount, user);
            } else {
                return getEmptyResults(gadgetQuery, smartFilters, customValues,
                        richQueues, activeQueue,
                        maxResults, filteredHitCount,
                        unfilteredHitCount, user);
            }
        }
        List<Issue> issues = searchResults.streamResults().collect(Utils.toImmutableList());

        final @NonNull Map<SmartFilter, ListMultimap<Issue, SmartFilterClause>> smartFiltersMap;
        final @NonNull Map<CustomValue, Map<Issue, Number>> customValuesMap;
        final @NonNull Map<Issue, SpecialColumnsResult> specialColumnMap;
        // When no extra columns are requested, the id index and all column searches are skipped.
        if (smartFilters.isEmpty() && customValues.isEmpty() && specialColumns.isEmpty()) {
            smartFiltersMap = Collections.emptyMap();
            customValuesMap = Collections.emptyMap();
            specialColumnMap = Collections.emptyMap();
        } else {
            // Index by issue id, because the column searches return ids that must be mapped back
            // to the page's Issue objects.
            Map<Long, Issue> issuesIndex = Utils.uniqueIndex(issues, Utils.nnr(Issue::getId));
            // Shared across all smart filters of this call, so a clause used by several filters is
            // searched only once.
            final Map<IssueClause, Set<Long>> issueIdsCache = new HashMap<>();
            smartFiltersMap = Perf.getStr("getSmartFiltersMap", () -> getSmartFiltersMap(gadgetQuery,
                    issuesIndex, smartFilters, issueIdsCache, user));
            customValuesMap = getCustomValuesMap(gadgetQuery, customValues,
                    issuesIndex, user);
            specialColumnMap = getSpecialColumnMap(specialColumns, issues, user);
        }
        // Totals use the whole gadget query, so they cover every hit, not only the page shown.
        Map<StatisticValue, @Nullable Number> totals = getTotalValsMap(gadgetQuery, totalVals, user);
        Map<RichQueue, Long> queueHitCounts = getQueueIssueCounts(richQueues, gadgetQuery, activeQueue, filteredHitCount, user);
        return new TableResults(gadgetQuery, issues, smartFiltersMap, customValuesMap, specialColumnMap, totals,
                startIndex, maxResults, filteredHitCount, unfilteredHitCount, queueHitCounts);
    }

    private Map<CustomValue, Map<Issue, Number>> getCustomValuesMap(GadgetQuery gadgetQuery,
            Set<CustomValue> customValues, Map<Long, Issue> issuesIndex, final @Nullable ApplicationUser user)
            throws SearchException {
        // Custom values whose statistic cannot be built throw RichPluginException and are dropped
        // here, so they get no entry in the result at all, not even an empty one.
        List<CustomStatVal> customStatVals = customValues.stream()
                .map(customValue -> {
                    try {
                        return statValsHelper.customStatVal(customValue, user).issueValue();
                    } catch (RichPluginException e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .map(Utils::nn)
                .collect(Collectors.toList());
        if (customStatVals.isEmpty()) {
            return Collections.emptyMap();
        }
        // One stats run over the page's issue ids yields every custom statistic at once.
        Map<CustomStatVal, Map<Long, Number>> statValsMap =
                getIssueValuesMap(gadgetQuery, issuesIndex.keySet(), customStatVals, user);

        final @NonNull Map<CustomValue, Map<Issue, Number>> customValuesMap =
                Utils.nn(Maps.newHashMapWithExpectedSize(statValsMap.size()));
        statValsMap.forEach((statVal, values) -> {
            Map<Issue, Number> valuesByIssue = Utils.nn(Maps.newHashMapWithExpectedSize(values.size()));
            values.forEach((issueId, value) -> {
                @SuppressWarnings("unused")
                Number previousValue = valuesByIssue.put(Utils.nn(issuesIndex.get(issueId)), value);
            });
            // Results are keyed back by the custom value that the statistic was built from, which
            // is the key callers look up.
            customValuesMap.put(statVal.getCustomValue(), valuesByIssue);
        });
        return customValuesMap;
    }

    /**
     * Computes per-issue values by running a one-dimensional statistic whose axis has one item per
     * issue id, then reading each row; the caller must pass at least one statistic.
     */
    private <SV extends StatisticValue> Map<SV, Map<Long, Number>> getStatValuesMap(
            GadgetQuery gadgetQuery, Set<Long> issueIds,
            List<SV> statVals, @Nullable ApplicationUser user) throws SearchException {
        assert (!statVals.isEmpty());

        StatAxis<Long> statAxis = statTypeHelper.getIssueIdsStatType(issueIds)
                .getSimpleStatAxis();

        // Restricts the search to the given ids so the stats run does not cover the whole query.
        GadgetQuery restrictedQuery = restrictQuery(gadgetQuery, issueIds);
        Stats1dResults<Long> results = stats1dService.getStats1dResults(
                restrictedQuery, statAxis, statVals, false, user);
        Map<Long, Stats1dResults.Row<Long>> rows = new HashMap<>();
        for (Stats1dResults.Row<Long> row : results.getRows()) {
            AxisItem<Long> item = row.getAxisItem();
            // The stats result includes a total row whose item is not an issue id, so it is
            // skipped.
            if (item.equals(AxisItem.total())) {
                continue;
            }
            assert (item instanceof ValueItem) : item;
            rows.put(((ValueItem<Long>) item).getValue(), row);
        }

        // Every statistic gets an entry, empty when no issue has a value for it.
        Map<SV, Map<Long, Number>> valuesMap = new HashMap<>();
        for (SV statVal : statVals) {
            Map<Long, Number> valueMap = new HashMap<>();
            for (Long issueId : issueIds) {
                Stats1dResults.Row<Long> row = rows.get(issueId);
                // An issue with no row in the stats, such as one the restricted query did not
                // match, is left out of the map.
                if (null == row) {
                    continue;
                }
                Number value = row.getStatValue(statVal);
                // A null statistic value is left out rather than stored, so absence means no
                // value.
                if (null == value) {
                    continue;
                }
                valueMap.put(issueId, value);
            }
            valuesMap.put(statVal, valueMap);
        }
        return valuesMap;
    }

    /**
     * Builds a query that selects just the given issue ids; its base has empty JQL and no split
     * clauses, so the ids clause, plus the main split clauses when worklog clauses are present,
     * decides what matches.
     */
    private GadgetQuery restrictQuery(GadgetQuery mainQuery, Set<Long> issueIds) {
        Clause filterClause = JqlQueryBuilder.newClauseBuilder()
                .issue().inNumbers(issueIds).buildClause();
        SplitClauseUnion filterSplitClause = SplitClauseUnion.of(new IssueClause(Utils.nn(filterClause)));
        final SplitClauseUnion splitClauses;
        // With worklog clauses, the main query is intersected with the ids filter so those clauses
        // still apply to the stats; without them the ids alone are enough.
        if (mainQuery.hasWorklogClauses()) {
            splitClauses = QueryHelper.intersection(mainQuery, filterSplitClause);
        } else {
            splitClauses = filterSplitClause;
        }
        // Keeps the main query's worklog query info, which the intersected worklog clauses may
        // rely on.
        BaseQuery fakeBaseQuery = new BaseQuery(new SearchRequest(JqlQuery.EMPTY),
                JqlQuery.EMPTY, SplitClauseUnion.empty(),
                mainQuery.getBaseQuery().getWorklogQueryInfo());
        return new GadgetQuery(fakeBaseQuery, null, null, splitClauses, null, queryHelper);
    }


    private Map<StatisticValue, @Nullable Number> getTotalValsMap(GadgetQuery gadgetQuery,
            Set<StatisticValue> totalVals, @Nullable ApplicationUser user)
            throws SearchException {
        if (totalVals.isEmpty()) {
            return Collections.emptyMap();
        }
        // Runs one counter search over the whole gadget query for all requested totals and maps
        // each statistic to its value; toHashMap is used because a counter value may be null.
        return countersService.getCounterResults(gadgetQuery, Immutable.immutableListCopy(totalVals), user)
                .getCounters().stream()
                .collect(Utils.<Counter, StatisticValue, @Nullable Number> toHashMap(
                        Counter::getStatVal, Counter::getValue));
    }

    /**
     * Maps each smart filter to the page issues matched by each of its valid clauses, one timed
     * block per filter; the caller guarantees a non-empty page.
     */
    private Map<SmartFilter, ListMultimap<Issue, SmartFilterClause>> getSmartFiltersMap(
            GadgetQuery gadgetQuery,
            Map<Long, Issue> issues,
            Set<SmartFilter> smartFilters,
            Map<IssueClause, Set<Long>> issueIdsCache,
            @Nullable ApplicationUser user) throws SearchException {
        assert (!issues.isEmpty());

        if (smartFilters.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<SmartFilter, ListMultimap<Issue, SmartFilterClause>> result = new HashMap<>();
        for (final SmartFilter smartFilter : smartFilters) {
            Perf.run(() -> "#" + smartFilter.getId() + ": " + smartFilter.getName(), () -> {
                ImmutableListMultimap.Builder<Issue, SmartFilterClause> builder = ImmutableListMultimap.builder();
                for (SmartFilterClause smartClause : smartFilter.getValidFilterClauses()) {
                    IssueClause issueClause = smartClause.optJqlClause()
                            .map(IssueClause::new).orElse(null);
                    // A clause with no JQL places no restriction, so it is recorded as matching
                    // every issue on the page.
                    if (null == issueClause) {
                        for (Issue i : issues.values()) {
                            builder.put(i, smartClause);
                        }
                        continue;
                    }
                    final QuickFilterClause quickFilterClause;
                    try {
                        quickFilterClause = queryHelper.getQuickFilterClause(issueClause.jqlClause);
                    } catch (QuickFilterClauseValidationException e) {
                        log.debug("Exception computing smart filter columns", e);
                        // A clause that fails validation is skipped and matches no issue; the
                        // remaining clauses of the filter still apply.
                        continue;
                    }

                    assert (quickFilterClause.isNotEmpty()) : smartClause;
                    // The page issues are passed as known issues, so the search is limited to this
                    // page and its result is stored in the shared per-call cache.
                    Set<Long> clauseIssueIds = getMatchingIssueIds(
                            issueClause, gadgetQuery, quickFilterClause,
                            issues, issueIdsCache, user);

                    for (Long issueId : clauseIssueIds) {
                        assert (null != issueId);
                        // Returned ids are limited to the page by the ids clause, so each one is
                        // found in the index.
                        Issue i = issues.get(issueId);
                        builder.put(Utils.nn(i), smartClause);
                    }
                }
                result.put(smartFilter, Utils.nn(builder.build()));
            });
        }
        // Returned as an immutable copy so the finished map cannot be changed through the table
        // result.
        return Immutable.immutableMapCopy(result);
    }

    /**
     * Returns the ids of issues matching a clause, searching once per distinct clause and keeping
     * the id set in the cache; with known issues the search is limited to them, and without them
     * it covers the whole main query.
     */
    private Set<Long> getMatchingIssueIds(IssueClause clause, GadgetQuery mainQuery,
            final SplitClauseUnion splitClauses, @Nullable Map<Long, Issue> knownIssues,
            Map<IssueClause, Set<Long>> cache, @Nullable ApplicationUser user)
            throws SearchException {
        assert (splitClauses.isNotEmpty());
        assert (null != clause) : splitClauses;

        return Func.get(SearchException.class, w -> {
            // Func.get with w.func lets a SearchException from the search inside computeIfAbsent
            // surface as a declared exception; if the search throws, no cache entry is stored.
            return cache.computeIfAbsent(clause, w.func(keyClause -> {

                JqlClauseBuilder queryBuilder = JqlQueryBuilder.newClauseBuilder()
                        .defaultAnd();
                // Known issues come from the main query's page, so limiting to their ids stands in
                // for the main query.
                if (null != knownIssues) {
                    queryBuilder.issue().inNumbers(knownIssues.keySet());
                    // When the clause does not name a project, the distinct projects of the known
                    // issues are added as a further AND condition alongside the id list.
                    boolean hasProjectOperand = clause.getJqlClause().accept(new ProjectVisitor());
                    if (!hasProjectOperand) {
                        Long[] projectIds = knownIssues.values()
                                .stream().map(Issue::getProjectId).distinct()
                                .toArray(Long[]::new);
                        queryBuilder.project(projectIds);
                    }
                }
                // Without known issues, or when both the main query and the clause carry worklog
                // clauses, the clause is applied through the full filtered query so the main
                // query's conditions still count; otherwise the clause's own JQL is enough.
                if ((null == knownIssues) ||
                        (mainQuery.hasWorklogClauses() && splitClauses.hasWorklogClauses())) {
                    queryBuilder.addClause(
                            queryHelper.getFilteredJqlQuery(mainQuery, splitClauses)
                                    .getWhereClause());
                } else {
                    queryBuilder.addClause(clause.jqlClause);
                }
                JqlQuery filteredQuery = JqlQuery.of(queryBuilder);
                IssueIdTermsCollector collector = searchHelper.collect(filteredQuery,
                        new IssueIdTermsCollector(termReaders), user);
                // Issue ids come from index terms as strings; terms that do not parse as long are
                // dropped instead of failing the lookup.
                return collector.getIssueIdTerms()
                        .map(Utils::tryParseLong)
                        .filter(Objects::nonNull)
                        .map(Utils::nn)
                        .collect(Utils.toHashSet());
            }));
        });
    }

    /**
     * Builds one result for every issue in the list, even when no special column is requested, in
     * which case every field is null.
     */
    private Map<Issue, SpecialColumnsResult> getSpecialColumnMap(Set<SpecialColumn> specialColumns,
            List<Issue> issues, @Nullable ApplicationUser user) {

        Map<Issue, SpecialColumnsResult> result = new HashMap<>();
        // Fetched lazily on the first satisfaction date column and reused for every later issue,
        // so it is looked up at most once per call.
        Function<Issue, Date> getSatisfactionDate = null;
        for (Issue issue : issues) {
            SpecialColumnsResult.Builder specialColBuilder = new SpecialColumnsResult.Builder();
            for (SpecialColumn column : specialColumns) {
                switch (column.getSpecialColumnType()) {
                    case LAST_COMMENT:
                        List<Comment> comments = specialColumnService.getCommentsForUser(issue, user);
                        // Takes the final element of the list of comments returned for this user;
                        // a null or empty list leaves the last comment null.
                        if (comments != null && comments.size() > 0)
                            specialColBuilder.setLastComment(comments.get(comments.size() - 1));
                        break;
                    case SATISFACTION_COMMENT:
                        String comment = specialColumnService.getSatisfactionCommentForIssue(issue, user);
                        specialColBuilder.setSatisfactionComment(comment);
                        break;
                    case SATISFACTION_DATE:
                        if (getSatisfactionDate == null)
                            getSatisfactionDate = specialColumnService.getSatisfactionDateFunc();
                        specialColBuilder.setSatisfactionDate(getSatisfactionDate.apply(issue));
                        break;
                    // Any other column type is treated as an invariant breach and fails the call.
                    default:
                        throw new AssertionError(column);

                }
            }
            result.put(issue, specialColBuilder.build());
        }
        return result;
    }

    /**
     * Returns an issue count for each queue and for the active queue; queues whose clause lists
     * are equal share one search, and the active queue reuses the count already known from the
     * page search.
     */
    private Map<RichQueue, Long> getQueueIssueCounts(List<RichQueue> queues, GadgetQuery gadgetQuery,
            RichQueue activeQueue, long activeQueueHitCount, @Nullable ApplicationUser user) throws SearchException {
        Map<RichQueue, Long> result = new HashMap<>();
        // Skips all searches when the active count is zero and the active queue has no JQL or no
        // split clauses, treating that as the base query matching nothing; every listed queue then
        // gets 0.
        boolean shouldSkipCounts = (0 == activeQueueHitCount) &&
                (activeQueue.optJql().map(jql -> jql.asSplitClauseList().isEmpty())
                        .orElse(Boolean.TRUE));
        if (shouldSkipCounts) {
            queues.forEach(queue -> {
                @SuppressWarnings("unused")
                Long previousCount = result.put(queue, 0L);
            });
            return result;
        }

        // queues with identical clauses share one count
        Map<ImmutableList<SplitClause>, Long> issueCounts = new HashMap<>();
        // The active queue is put in the result even when it is not in the list, and its clause
        // list is seeded so that queues with the same clauses reuse its count.
        result.put(activeQueue, activeQueueHitCount);
        issueCounts.put(activeQueue.optJql()
                .map(WorkingQuery::asSplitClauseList)
                .orElse(ImmutableList.of()), activeQueueHitCount);
        for (RichQueue richQueue : queues) {
            if (activeQueue.equals(richQueue)) {
                continue;
            }
            ImmutableList<SplitClause> queueClauses = richQueue.optJql()
                    .map(WorkingQuery::asSplitClauseList)
                    .orElse(ImmutableList.of());
            // For example, with the active queue on clauses [x] counting 12, a queue on [x] gets
            // 12 with no search, while a queue on [y] is counted once and that count is reused by
            // any later queue on [y].
            if (!issueCounts.containsKey(queueClauses)) {
                // Counts the gadget query combined with the queue's JQL, or with no JQL when the
                // queue has none.
                issueCounts.put(queueClauses, searchHelper.countIssues(new GadgetQuery(gadgetQuery,
                        richQueue.optJql().orElse(null)).getJqlQuery(), user));
            }
            result.put(richQueue, issueCounts.get(queueClauses));
        }
        return result;
    }



}
