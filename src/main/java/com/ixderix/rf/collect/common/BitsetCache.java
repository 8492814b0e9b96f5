/*
 * Computes and memoizes, for one gadget query and one user, the issue document IDs and worklog IDs
 * that a split filter clause selects. Issue clauses are combined with the gadget's JQL, searched
 * once and stored as bitsets, with an empty result stored as Optional.empty. Whole clause unions
 * are stored as IssueEntriesFilter values. Worklog clauses become Lucene worklog queries
 * restricted by the gadget's worklog filter, which is computed lazily on first use and then
 * reused. The three caches last for the life of the instance, and nothing evicts them.
 */
package com.ixderix.rf.collect.common;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.clause.Clause;
import com.google.common.collect.ImmutableList;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.lucene.FilterTermsQuery;
import com.ixderix.rf.collect.lucene.LuceneQueryBuilder;
import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.WorklogEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.WorklogEntriesFilterHelper;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.LuceneHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.IssueLuceneQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.WorklogLuceneQuery;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.bitset.Bitset;
import com.ixderix.rf.util.bitset.ImmutableBitset;
import com.ixderix.rf.util.bitset.MutableBitset;
import com.ixderix.rf.util.func.Func;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.search.Query;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public final class BitsetCache {
    private final GadgetQuery gadgetQuery;
    private final @Nullable ApplicationUser user;

    private final QueryHelper queryHelper;
    private final WorklogEntriesFilterHelper worklogEntriesFilterHelper;
    private final SearchHelper searchHelper;
    private final LuceneHelper luceneHelper;

    // Keyed by issue clause; Optional.empty records a clause whose search found no issues, so a
    // miss is cached as well and never searched again.
    private final Map<IssueClause, Optional<ImmutableBitset>> bitsetsCache;
    // Keyed by the clause list from asSplitClauseList, so two unions with equal lists share one
    // entry.
    private final Map<ImmutableList<SplitClause>, Optional<IssueEntriesFilter>> issueEntriesCache;
    // Null until the first getWorklogEntriesFilter call.
    private @Nullable
    WorklogEntriesFilter worklogEntriesFilter;

    public BitsetCache(GadgetQuery gadgetQuery, SearchHelper searchHelper, QueryHelper queryHelper,
                       LuceneHelper luceneHelper, WorklogEntriesFilterHelper worklogEntriesFilterHelper,
                       @Nullable ApplicationUser user) {
        this.gadgetQuery = gadgetQuery;
        this.queryHelper = queryHelper;
        this.searchHelper = searchHelper;
        this.luceneHelper = luceneHelper;
        this.worklogEntriesFilterHelper = worklogEntriesFilterHelper;
        this.user = user;
        bitsetsCache = new HashMap<>();
        issueEntriesCache = new HashMap<>();
    }

    // If computeWorklogEntriesFilter throws, the field stays null and the next call tries again.
    public final WorklogEntriesFilter getWorklogEntriesFilter() throws SearchException {
        if (null != worklogEntriesFilter) {
            return worklogEntriesFilter;
        }
        return this.worklogEntriesFilter = worklogEntriesFilterHelper.computeWorklogEntriesFilter(gadgetQuery, this.user);
    }

    // Func.get and wrapper.func let the checked SearchException from computeIssueEntriesFilter
    // escape computeIfAbsent. The final get() cannot fail for entries created here, because every
    // branch of computeIssueEntriesFilter returns Optional.of.
    public final IssueEntriesFilter getIssueEntriesFilter(SplitClauseUnion filterClause) throws SearchException {
        return Func.get(SearchException.class,
                wrapper -> issueEntriesCache.computeIfAbsent(filterClause.asSplitClauseList(),
                        wrapper.func($ -> this.computeIssueEntriesFilter(filterClause)))).get();
    }

    /**
     * When {@code splitClauses} has WQL clauses, WQL clauses are merged with JQL clauses and evaluated in the
     * context of the gadget query.
     * <p>
     * When {@code splitClauses} has only JQL clauses, the query clause is used directly to match issues.
     */
    public final Optional<ImmutableBitset> optNonEmptyBitset(SplitClauseUnion splitClauses) throws SearchException {
        // With worklog clauses present, queryHelper folds the whole union into one JQL clause
        // relative to the gadget query, and that merged clause becomes the cache key.
        if (splitClauses.hasWorklogClauses()) {
            final Clause mergedJqlClause = queryHelper.getFilteredJqlClause(gadgetQuery, splitClauses);
            assert null != mergedJqlClause : splitClauses + " @ " + gadgetQuery;
            return optNonEmptyBitset(new IssueClause(mergedJqlClause));
        } else {
            final ImmutableList<@NonNull SplitClause> list = splitClauses.asSplitClauseList();
            final @NonNull IssueClause issueClause;
            // A single clause is used as-is, so it hits the same cache entry as other lookups of
            // that clause. Otherwise the JQL clauses are ORed into one new IssueClause. The cast
            // relies on there being no worklog clauses in this branch, and an empty list raises
            // AssertionError.
            if (list.size() == 1) {
                issueClause = (IssueClause) list.get(0);
            } else {
                issueClause = list.stream().map(IssueClause.class::cast)
                        .collect(JqlHelper.oring(IssueClause::getJqlClause, IssueClause::new))
                        .orElseThrow(() -> new AssertionError(splitClauses));
            }
            return optNonEmptyBitset(issueClause);
        }
    }

    // An empty union accepts all issues and all entries. A union with worklog clauses goes through
    // the WQL path, and any other union through the JQL-only path.
    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    private final Optional<IssueEntriesFilter> computeIssueEntriesFilter(SplitClauseUnion filterClause) throws SearchException {
        return Perf.getStr("computeIssueEntriesFilter", () -> {
            if (filterClause.isEmpty()) {
                return Optional.of(IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES);
            } else if (filterClause.hasWorklogClauses()) {
                return Optional.of(computeWqlIssueEntriesFilter(filterClause));
            } else {
                return Optional.of(computeJqlOnlyIssueEntriesFilter(filterClause));
            }
        });
    }

    // Expects exactly one split clause that has an issue clause and no worklog clause. A clause
    // matching no issues maps to NO_ISSUES_NO_ENTRIES rather than to an empty bitset.
    private IssueEntriesFilter computeJqlOnlyIssueEntriesFilter(SplitClauseUnion filterClause) throws SearchException {
        assert !filterClause.isEmpty() : filterClause;
        return Perf.getStr("computeJqlOnlyIssueEntriesFilter", () -> {
            final @NonNull SplitClause splitClause = filterClause.getUniqueSplitClause()
                    .orElseThrow(() -> new AssertionError(filterClause));
            assert splitClause.hasIssueClause() : filterClause;
            assert !splitClause.hasWorklogClause() : filterClause;
            final @NonNull IssueClause issueClause = Utils.nn(splitClause.getIssueClause());
            final IssueEntriesFilter issueEntriesFilter = optNonEmptyBitset(issueClause)
                    .map(IssueEntriesFilter::filteredIssuesAllEntries).map(IssueEntriesFilter.class::cast)
                    .orElse(IssueEntriesFilter.NO_ISSUES_NO_ENTRIES);
            return Utils.nn(issueEntriesFilter);
        });
    }

    // Splits the result into issues whose entries are all kept and issues whose entries are
    // limited to collected worklog IDs. When the gadget filter accepts no entries, no worklog
    // clause can match, so only the at-most-one JQL-only clause decides the result.
    private IssueEntriesFilter computeWqlIssueEntriesFilter(SplitClauseUnion filterClause) throws SearchException {
        final WorklogEntriesFilter gadgetFilter = getWorklogEntriesFilter();
        if (gadgetFilter.acceptsNoEntries()) {
            // We may have JQL-only clauses though.
            final List<SplitClause> jqlOnlyClauses = filterClause.stream().filter(c -> !c.hasWorklogClause())
                    .collect(Collectors.toList());
            if (jqlOnlyClauses.isEmpty()) {
                return IssueEntriesFilter.NO_ISSUES_NO_ENTRIES;
            }
            assert jqlOnlyClauses.size() == 1 : filterClause + " -> " + jqlOnlyClauses;
            return computeJqlOnlyIssueEntriesFilter(SplitClauseUnion.of(jqlOnlyClauses));
        }
        return Perf.getStr("computeWqlIssueEntriesFilter", () -> {
            // Entries from these issues are always in the result set.
            @Nullable
            ImmutableBitset allEntriesIssueDocIds = null;
            // Entries from these issues are restricted to the worklog IDs collected below.
            @Nullable
            MutableBitset filteredEntriesIssueDocIds = null;
            @Nullable
            MutableBitset filteredEntriesWorklogIds = null;

            // Each iteration adds to at most one of the three accumulators. A clause whose worklog
            // query is null or matches nothing is skipped.
            for (SplitClause splitClause : filterClause.asSplitClauseList()) {
                final IssueClause issueClause = splitClause.getIssueClause();
                final WorklogClause worklogClause = splitClause.getWorklogClause();
                if (null == worklogClause) {
                    // Only JQL. All entries from matching issue IDs are included.
                    assert null != issueClause : splitClause;
                    // At most one JQL-only clause per union is allowed.
                    assert null == allEntriesIssueDocIds : splitClause;
                    allEntriesIssueDocIds = optNonEmptyBitset(issueClause).orElse(null);
                    continue;
                }

                final WorklogLuceneQuery worklogQuery;
                try {
                    // The RichPluginException is rethrown as SearchException so the lambda throws
                    // only one checked type.
                    worklogQuery = queryHelper.getWorklogQueryWithoutPermissions(worklogClause, user);
                } catch (RichPluginException e) {
                    throw new SearchException(e);
                }
                if (null == worklogQuery) {
                    continue;
                }
                // Worklog-only clause: collects matching worklog IDs inside the gadget filter
                // together with the issue_id terms of their issues, then maps those terms to issue
                // doc IDs within the gadget's issues.
                if (null == issueClause) {
                    final WorklogLuceneQuery worklogLuceneQuery = filterWorklogQuery(worklogQuery, gadgetFilter);
                    final MutableBitset worklogIds = new MutableBitset();

                    final Set<String> issueIdTerms = worklogEntriesFilterHelper
                            .accumulateWorklogIdsAndCollectIssueIssueIdTerms(worklogLuceneQuery, worklogIds);
                    Perf.tagFormat("Accumulated %d issue ID terms and %d worklog IDs", issueIdTerms.size(),
                            worklogIds.cardinality());
                    if (issueIdTerms.isEmpty()) continue;
                    // Each issue found has at least one matching worklog, so there are never fewer
                    // worklog IDs than issue terms.
                    assert worklogIds.cardinality() >= issueIdTerms.size() : issueIdTerms
                            + " / " + worklogIds + " @ " + splitClause;

                    Perf.tagFormat("Collectiong issue doc IDs for %d terms", issueIdTerms.size());
                    MutableBitset issueDocIds = collectIssueDocIds(gadgetFilter, issueIdTerms);
                    if (null == issueDocIds) continue;
                    // Issues already in the all-entries set are removed, because listing them
                    // again with restricted entries would be redundant.
                    if (null != allEntriesIssueDocIds) {
                        issueDocIds.andNot(allEntriesIssueDocIds);
                        if (issueDocIds.isEmpty()) continue;
                    }

                    // The first contributing clause adopts its freshly built bitsets directly, and
                    // later clauses are unioned into them in place.
                    if (null == filteredEntriesIssueDocIds) {
                        assert null == filteredEntriesWorklogIds;
                        filteredEntriesIssueDocIds = issueDocIds;
                        filteredEntriesWorklogIds = worklogIds;
                    } else {
                        assert null != filteredEntriesWorklogIds;
                        filteredEntriesIssueDocIds.union(issueDocIds);
                        filteredEntriesWorklogIds.union(worklogIds);
                    }
                } else {
                    // Issue-and-worklog clause: starts from the cached issue bitset, restricts the
                    // worklog query to those issues and to the gadget filter, and keeps the issues
                    // that still have matching worklogs.
                    Bitset splitClauseIssueDocIds = optNonEmptyBitset(issueClause).orElse(null);
                    if (null == splitClauseIssueDocIds) continue;
                    if (null != allEntriesIssueDocIds) {
                        // The cached bitset is copied before andNot, because changing it in place
                        // would corrupt the bitsetsCache entry.
                        final MutableBitset mutableCopy = MutableBitset.copyOf(splitClauseIssueDocIds);
                        mutableCopy.andNot(allEntriesIssueDocIds);
                        splitClauseIssueDocIds = mutableCopy.unsafeImmutable();
                        if (splitClauseIssueDocIds.isEmpty()) continue;
                    }

                    // Translates doc IDs back into issue_id terms, since worklog documents refer
                    // to issues by term rather than by doc ID.
                    final List<String> splitClauseIssueIdTerms = collectIssueIdTerms(splitClauseIssueDocIds);
                    assert !splitClauseIssueIdTerms.isEmpty() : splitClause;

                    final WorklogLuceneQuery worklogLuceneQuery =
                            filterWorklogQuery(worklogQuery, gadgetFilter, splitClauseIssueIdTerms);

                    final MutableBitset worklogIds = new MutableBitset();
                    final Set<String> issueIdTerms = worklogEntriesFilterHelper
                            .accumulateWorklogIdsAndCollectIssueIssueIdTerms(worklogLuceneQuery, worklogIds);
                    if (issueIdTerms.isEmpty()) continue;

                    assert worklogIds.cardinality() >= issueIdTerms.size() : issueIdTerms
                            + " / " + worklogIds + " @ " + splitClause;

                    // If every issue still has matching entries, the issue bitset can be reused as is. Otherwise,
                    // the doc IDs of the remaining issues have to be collected from their issue ID terms.
                    if (issueIdTerms.size() == splitClauseIssueIdTerms.size()) {
                        // setOrMutableUnion copies a non-mutable bitset before it becomes the
                        // accumulator, so later unions never modify a cached bitset.
                        filteredEntriesIssueDocIds = setOrMutableUnion(filteredEntriesIssueDocIds,
                                splitClauseIssueDocIds);
                    } else {
                        // This lookup skips the gadget filter, and a null result (no docs found)
                        // is tolerated by setOrUnion.
                        filteredEntriesIssueDocIds = setOrUnion(filteredEntriesIssueDocIds,
                                collectIssueDocIds(issueIdTerms));
                    }
                    filteredEntriesWorklogIds = setOrUnion(filteredEntriesWorklogIds, worklogIds);
                }
            }

            // No issue kept any filtered entries, so the result depends only on the JQL-only
            // clause.
            if (null == filteredEntriesIssueDocIds) {
                assert null == filteredEntriesWorklogIds : filterClause;
                if (null == allEntriesIssueDocIds) {
                    return IssueEntriesFilter.NO_ISSUES_NO_ENTRIES;
                }
                return IssueEntriesFilter.filteredIssuesAllEntries(allEntriesIssueDocIds);
            }

            assert null != filteredEntriesWorklogIds : filterClause;
            assert filteredEntriesIssueDocIds.isNotEmpty() : filterClause;
            assert filteredEntriesWorklogIds.isNotEmpty() : filterClause;

            // There are three possible shapes: filtered issues and entries only, or the complex
            // filter that also carries the all-entries issues.
            if (null == allEntriesIssueDocIds) {
                return IssueEntriesFilter.filteredIssuesAndEntries(filteredEntriesIssueDocIds.unsafeImmutable(),
                        filteredEntriesWorklogIds.unsafeImmutable());
            }
            return IssueEntriesFilter.complexFilter(allEntriesIssueDocIds, filteredEntriesIssueDocIds.unsafeImmutable(),
                    filteredEntriesWorklogIds.unsafeImmutable());
        });
    }

    // Func.get and wrapper.func let computeBitset's SearchException propagate out of
    // computeIfAbsent.
    private Optional<ImmutableBitset> optNonEmptyBitset(IssueClause clause) throws SearchException {
        return Func.get(SearchException.class,
                wrapper -> bitsetsCache.computeIfAbsent(clause, wrapper.func(this::computeBitset)));
    }

    // Combines the gadget's JQL with the clause and collects global doc IDs. An empty result
    // becomes Optional.empty, which is cached like any other result.
    private Optional<ImmutableBitset> computeBitset(IssueClause bitsetClause) throws SearchException {
        return Perf.getStr("computeBitset", () -> {
            final JqlQuery mergedQuery = JqlHelper.mergeClauses(gadgetQuery.getJqlQuery(), bitsetClause.getJqlClause());
            final ImmutableBitset bitset = collectGlobalDocIDs(mergedQuery);
            if (bitset.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(bitset);
        });
    }

    // The search runs as the stored user, which may be null.
    private final ImmutableBitset collectGlobalDocIDs(JqlQuery mergedQuery) throws SearchException {
        return Perf.getStr("collectGlobalDocIDs", () -> searchHelper
                .collect(mergedQuery, GlobalDocIdsCollector.create(), user).getBitset().unsafeImmutable());
    }

    // Restricts a worklog query to the given issues, then applies the gadget filter through the
    // two-argument overload. Below the clause limit, each term becomes a SHOULD clause with at
    // least one required to match; otherwise a terms filter query is used. Example: with a limit
    // of 25, 10 terms build a BooleanQuery and 30 terms use FilterTermsQuery.
    private final WorklogLuceneQuery filterWorklogQuery(WorklogLuceneQuery worklogQuery,
                                                        WorklogEntriesFilter gadgetFilter, List<String> issueIdTerms) {
        return Perf.getStr("filterWorklogQuery(w/ issueIdTerms)", () -> {
            assert gadgetFilter.acceptsSomeEntries() : worklogQuery;

            final Query filterQuery;
            final int count = issueIdTerms.size();
            if (count < getBoolQueryClauseCountLimit()) {
                Perf.tagFormat("%d issueIdTerms: filtering using BooleanQuery", count);
                final LuceneQueryBuilder boolQuery = new LuceneQueryBuilder().minShouldMatch(1);
                issueIdTerms.forEach(
                        issueIdTerm -> boolQuery.should(luceneHelper.fieldTermQuery("issue_id", issueIdTerm)));
                filterQuery = boolQuery.build();
            } else {
                Perf.tagFormat("%d @issueIdTerms: filtering using Lucene filter query", count);
                filterQuery = FilterTermsQuery.stringTermsInList("issue_id", issueIdTerms);
            }

            final Query filteredQuery = new LuceneQueryBuilder()
                    .must(worklogQuery.getLuceneQuery())
                    .must(filterQuery).build();
            return filterWorklogQuery(luceneHelper.matchWorklogs(filteredQuery), gadgetFilter);
        });
    }

    // Returns the query unchanged when the gadget accepts all entries. Otherwise the filter is
    // cast to FilteredWorklogEntries and its worklog IDs are ANDed in: as SHOULD term clauses for
    // fewer than 50 IDs, or as a bitset-backed terms filter for 50 or more.
    private final WorklogLuceneQuery filterWorklogQuery(WorklogLuceneQuery worklogQuery,
                                                        WorklogEntriesFilter gadgetFilter) {
        return Perf.getStr("filterWorklogQuery(filter)", () -> {
            assert gadgetFilter.acceptsSomeEntries() : worklogQuery;
            if (gadgetFilter.acceptsAllEntries()) return worklogQuery;

            final WorklogEntriesFilter.FilteredWorklogEntries entries;
            entries = (WorklogEntriesFilter.FilteredWorklogEntries) gadgetFilter;
            final ImmutableBitset worklogIds = entries.getWorklogIds();
            final Query filterQuery;

            if (worklogIds.cardinality() < 50) {
                Perf.tagFormat("%s: filtering worklogIds using BooleanQuery", gadgetFilter.toShortDebugString());
                final LuceneQueryBuilder boolQuery = new LuceneQueryBuilder().minShouldMatch(1);
                worklogIds.forEach(worklogId -> boolQuery
                        .should(luceneHelper.fieldTermQuery("worklog_id", Long.toString(worklogId))));
                filterQuery = boolQuery.build();
            } else {
                Perf.tagFormat("%s: filtering worklogIds using Lucene filter query", gadgetFilter.toShortDebugString());
                filterQuery = FilterTermsQuery.longTermsInBitset("worklog_id", worklogIds);
            }

            final Query filteredQuery = new LuceneQueryBuilder()
                    .must(worklogQuery.getLuceneQuery()).must(filterQuery)
                    .build();
            return luceneHelper.matchWorklogs(filteredQuery);
        });
    }

    // Passing allWorklogEntries means no FilteredDocsCollector is applied, so issues are not
    // limited to the gadget's issue doc IDs.
    private final @Nullable MutableBitset collectIssueDocIds(Set<String> issueIdTerms) throws SearchException {
        return Perf.getStr("collectIssueDocIds(w/o gadget filter)",
                () -> doCollectIssueDocIds(WorklogEntriesFilter.allWorklogEntries(), issueIdTerms));
    }

    private final @Nullable MutableBitset collectIssueDocIds(WorklogEntriesFilter gadgetFilter,
                                                             Set<String> issueIdTerms) throws SearchException {
        return Perf.getStr("collectIssueDocIds(w/ gadget filter)",
                () -> doCollectIssueDocIds(gadgetFilter, issueIdTerms));
    }

    // Chooses one of four strategies by term count (fewer than 50 or not) and by whether the
    // gadget filter is a FilteredWorklogEntries. The filtered variants wrap the collector so that
    // only the gadget's issue doc IDs are kept. Returns null instead of an empty bitset, so
    // callers can skip the clause.
    private final @Nullable MutableBitset doCollectIssueDocIds(WorklogEntriesFilter gadgetFilter,
                                                               Set<@NonNull String> issueIdTerms) throws SearchException {
        assert !issueIdTerms.isEmpty();
        assert gadgetFilter.acceptsSomeEntries();

        final MutableBitset targetBitset = new MutableBitset();
        final int count = issueIdTerms.size();

        if (count < 50) {
            if (gadgetFilter instanceof WorklogEntriesFilter.FilteredWorklogEntries) {
                final WorklogEntriesFilter.FilteredWorklogEntries entries = (WorklogEntriesFilter.FilteredWorklogEntries) gadgetFilter;
                // Fewer than 50 terms
                final LuceneQueryBuilder boolQuery = new LuceneQueryBuilder().minShouldMatch(1);
                for (String idTerm : issueIdTerms) {
                    boolQuery.should(luceneHelper.fieldTermQuery("issue_id", idTerm));
                }
                Perf.tagFormat("%d issueIdTerms @ %s, using BooleanQuery", count, gadgetFilter.toShortDebugString());
                searchHelper.collect(luceneHelper.matchIssues(boolQuery.build()),
                        FilteredDocsCollector.wrap(entries.getIssueDocumentIds(),
                                GlobalDocIdsCollector.into(targetBitset)));
            } else {
                // Builds JQL "issue in (...)" and runs it as the user. Terms that do not parse as
                // a Long are dropped.
                @SuppressWarnings("unchecked")
                final JqlQuery query = JqlQuery.of(Utils.nn(JqlQueryBuilder.newClauseBuilder().issue()
                        .in(issueIdTerms.stream().map(Utils::tryParseLong).filter(Objects::nonNull).toArray(Long[]::new))));
                Perf.tagFormat("%d issueIdTerms @ %s, using JqlQuery", count, gadgetFilter.toShortDebugString());
                searchHelper.collect(Utils.nn(query), GlobalDocIdsCollector.into(targetBitset), user);
            }
        } else {
            final IssueLuceneQuery luceneQuery = luceneHelper.matchIssues(
                    FilterTermsQuery.stringTermsInSet("issue_id", issueIdTerms));
            if (gadgetFilter instanceof WorklogEntriesFilter.FilteredWorklogEntries) {
                final WorklogEntriesFilter.FilteredWorklogEntries entries = (WorklogEntriesFilter.FilteredWorklogEntries) gadgetFilter;
                Perf.tagFormat("%d issueIdTerms @ %s, using Lucene filter query and FilteredDocsCollector",
                        count, gadgetFilter.toShortDebugString());
                searchHelper.collect(luceneQuery, FilteredDocsCollector.wrap(entries.getIssueDocumentIds(),
                        GlobalDocIdsCollector.into(targetBitset)));
            } else {
                Perf.tagFormat("%d issueIdTerms @ %s, using Lucene filter query", count,
                        gadgetFilter.toShortDebugString());
                // Runs the all-issues JQL as the user, with the terms query as an additional
                // Lucene restriction.
                searchHelper.collect(JqlHelper.allIssuesQuery(), GlobalDocIdsCollector.into(targetBitset), luceneQuery,
                        user);
            }
        }

        if (targetBitset.isEmpty()) return null;
        return targetBitset;
    }

    // Scans all issues but keeps only the given doc IDs, then reads their issue_id terms.
    private final List<String> collectIssueIdTerms(Bitset issueDocIds) throws SearchException {
        // The terms are read from the wrapped IssueIdTermsCollector after the filtered scan and
        // returned as a list.
        return Perf.get(() -> String.format("collectIssueIdTerms(%d issue doc IDs)", issueDocIds.cardinality()),
                () -> searchHelper
                        .collect(luceneHelper.allIssues(),
                                FilteredDocsCollector.wrap(issueDocIds,
                                        IssueIdTermsCollector.create(luceneHelper.termReaders())))
                        .getFilteredCollector()
                                .getIssueIdTerms()
                                .collect(Collectors.toList()));
    }

    // When target is null, a mutable set is returned as-is (so the caller then owns it) and
    // anything else is copied. Otherwise set is unioned into target in place.
    private static MutableBitset setOrMutableUnion(@Nullable MutableBitset target, Bitset set) {
        if (null == target) {
            if (set instanceof MutableBitset) {
                return (MutableBitset) set;
            }
            return MutableBitset.copyOf(set);
        }
        target.union(set);
        return target;
    }

    // Either argument may be null. The result is null only when both are null, and target is
    // modified in place when both are present.
    private static @Nullable MutableBitset setOrUnion(@Nullable MutableBitset target, @Nullable MutableBitset set) {
        if (null == target) {
            return set;
        }
        if (null != set) {
            target.union(set);
        }
        return target;
    }

    // Example: a maximum of 1024 gives min(256, 25) = 25, while a maximum of 40 gives min(10, 25)
    // = 10.
    private int getBoolQueryClauseCountLimit() {
        // Keeps the BooleanQuery well below the maximum clause count, since the worklog query it is combined with may
        // contain many clauses itself.
        return Math.min(luceneHelper.getMaxBoolQueryClauseCount() / 4, 25);
    }
}
