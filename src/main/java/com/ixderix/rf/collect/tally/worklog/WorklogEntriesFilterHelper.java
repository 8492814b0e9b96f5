/*
 * Turns a gadget query into a WorklogEntriesFilter for a user; the filter holds two bitsets, one
 * of issue document ids and one of worklog ids. computeWorklogEntriesFilter sorts the query's
 * split clauses into issue-only, worklog-only and mixed lists, then picks one of three paths: no
 * clauses, issue clauses only, or at least one worklog or mixed clause. Each path pairs two
 * searches. First, a worklog search fills the worklog bitset and returns a set of issue id terms.
 * Then an issue search collects document ids with a collector that is given those terms. A
 * filtered result needs both bitsets to be non-empty; otherwise the result is noWorklogEntries.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.common.FilteredIssueIdTermsDocCollector;
import com.ixderix.rf.collect.common.IssueIdTermsCollector;
import com.ixderix.rf.collect.lucene.FilterTermsQuery;
import com.ixderix.rf.collect.lucene.LuceneQueryBuilder;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.LuceneHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboards;
import com.ixderix.rf.plugin.rfttd.WorklogIssueStatsInfo;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.WorklogLuceneQuery;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.MixedClause;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.bitset.MutableBitset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public final class WorklogEntriesFilterHelper extends ReflectionToString {

	private static final Logger log = Utils.getLogger(WorklogEntriesFilterHelper.class);

	// Caps how many issue id terms become SHOULD term clauses; the bound used is the smaller of
	// this cap and a third of Lucene's max clause count. For example, with a max clause count of
	// 1024 the bound is min(100, 341) = 100, so 99 terms use SHOULD clauses and 100 terms use
	// FilterTermsQuery.
	private static final int BOOL_QUERY_PERF_LIMIT = 100;

	// Field matched against the issue id terms when a worklog search is restricted to a set of
	// issues.
	private static final String ISSUE_ID_FIELD = "issue_id";

	private final QueryHelper queryHelper;
	private final SearchHelper searchHelper;
	private final TermReadersFactory termReaders;
	private final LuceneHelper luceneHelper;
	private final RichPluginsService pluginsService;

	@Autowired
	public WorklogEntriesFilterHelper(QueryHelper queryHelper, SearchHelper searchHelper,
			TermReadersFactory termReaders, LuceneHelper luceneHelper, RichPluginsService pluginsService) {
		this.queryHelper = queryHelper;
		this.searchHelper = searchHelper;
		this.termReaders = termReaders;
		this.luceneHelper = luceneHelper;
		this.pluginsService = pluginsService;
	}

	public final WorklogEntriesFilter computeWorklogEntriesFilter(GadgetQuery gadgetQuery,
			@Nullable ApplicationUser user) throws SearchException {
		log.debug("Constructing WorklogEntriesFilter for gadget query: {}", gadgetQuery);
		// Any RichPluginException is logged and ends in an empty filter instead of an error. A
		// SearchException still propagates to the caller.
		return Perf.getStr("computeWorklogEntriesFilter", () -> {
			try {
				// An empty gadget query applies no restriction beyond the user's worklog
				// permissions.
				if (gadgetQuery.isEmpty()) {
					return unfilteredWorklogEntries(user);
				}
				List<IssueClause> issueClauses = new ArrayList<>();
				List<WorklogClause> worklogClauses = new ArrayList<>();
				List<MixedClause> mixedClauses = new ArrayList<>();
				// The flags choose the list: a clause with both a worklog part and an issue part
				// is mixed, a worklog part alone makes it worklog-only, and any other clause is
				// issue-only. The casts assume that the runtime type matches these flags; a
				// mismatch throws ClassCastException.
				for (SplitClause splitClause : gadgetQuery.asSplitClauseList()) {
					if (splitClause.hasWorklogClause()) {
						if (splitClause.hasIssueClause()) {
							mixedClauses.add((MixedClause) splitClause);
						} else {
							worklogClauses.add((WorklogClause) splitClause);
						}
					} else {
						issueClauses.add((IssueClause) splitClause);
					}
				}
				// With no worklog or mixed clauses, the issue clauses are ORed into one JQL; if
				// splitting yielded no clauses at all, that path falls back to the unfiltered one.
				if (worklogClauses.isEmpty() && mixedClauses.isEmpty()) {
					return jqlOnlyWorklogEntries(issueClauses, user);
				}
				return filteredWorklogEntries(issueClauses, worklogClauses, mixedClauses, user);
			} catch (RichPluginException e) {
				log.warn("Could not resolve worklog entries for gadget query: {}", gadgetQuery, e);
				return WorklogEntriesFilter.noWorklogEntries();
			}
		});
	}

	// Runs the permission-only worklog query with no issue restriction. It then collects issue
	// documents from the all-issues JQL with the gathered terms. A null worklog query gives an
	// empty filter before any search runs.
	private WorklogEntriesFilter unfilteredWorklogEntries(@Nullable ApplicationUser user)
			throws SearchException, RichPluginException {
		WorklogLuceneQuery worklogQuery = queryHelper.getWorklogQueryPermissionsOnly(user);
		if (null == worklogQuery) {
			return WorklogEntriesFilter.noWorklogEntries();
		}
		MutableBitset worklogIds = new MutableBitset();
		Set<String> worklogIssueIdTerms = accumulateWorklogIdsAndCollectIssueIssueIdTerms(worklogQuery, worklogIds);
		Perf.tag(() -> "@#Accumulated " + worklogIssueIdTerms.size() + " issue ID terms and " + worklogIds.cardinality()
				+ " worklog IDs");
		if (worklogIssueIdTerms.isEmpty()) {
			return WorklogEntriesFilter.noWorklogEntries();
		}
		assert !worklogIds.isEmpty() : worklogIssueIdTerms;
		// The all-issues JQL is still run for the user rather than without one.
		MutableBitset issueDocumentIds = collectIssueDocumentIds(JqlHelper.allIssuesQuery(), worklogIssueIdTerms, user);
		// For example, terms were found but no issue document was collected, so the result is
		// empty.
		if (issueDocumentIds.isEmpty() || worklogIds.isEmpty()) {
			return WorklogEntriesFilter.noWorklogEntries();
		}
		return WorklogEntriesFilter.filtered(issueDocumentIds.unsafeImmutable(), worklogIds.unsafeImmutable());
	}

	// ORs all issue clauses into one JQL and finds the issue id terms it matches. It restricts the
	// permission-only worklog query to those terms, then searches the same JQL again to collect
	// issue documents.
	private WorklogEntriesFilter jqlOnlyWorklogEntries(List<IssueClause> issueClauses, @Nullable ApplicationUser user)
			throws RichPluginException, SearchException {
		JqlQuery jqlQuery = issueClauses.stream() // all JQLs oring
				.collect(JqlHelper.oring(IssueClause::getJqlClause, IssueClause::new))
				.map(IssueClause::getJqlClause)
				.map(JqlHelper::toQuery)
				.orElse(null);
		// An empty clause list folds to an empty Optional, which gives null here.
		if (jqlQuery == null) {
			return unfilteredWorklogEntries(user); // empty query, grab everything
		}

		MutableBitset worklogIds = new MutableBitset();
		Set<String> worklogIssueIdTerms = accumulateWorklogIdsAndCollectIssueIssueIdTerms(jqlQuery, worklogIds, user);
		if (worklogIssueIdTerms.isEmpty()) {
			return WorklogEntriesFilter.noWorklogEntries();
		}
		assert !worklogIds.isEmpty() : jqlQuery + " -> " + worklogIssueIdTerms;

		// Searching the JQL again, rather than all issues, keeps issue documents to the JQL's own
		// issues.
		MutableBitset issueDocumentIds = collectIssueDocumentIds(jqlQuery, worklogIssueIdTerms, user);
		if (issueDocumentIds.isEmpty() || worklogIds.isEmpty()) {
			return WorklogEntriesFilter.noWorklogEntries();
		}
		return WorklogEntriesFilter.filtered(issueDocumentIds.unsafeImmutable(), worklogIds.unsafeImmutable());
	}

	// Unions three independent contributions into one shared pair of bitsets: the ORed issue-only
	// clauses, each mixed clause on its own, and the ORed worklog-only clauses. Any branch may add
	// nothing, and only the combined bitsets decide the result.
	private WorklogEntriesFilter filteredWorklogEntries(List<IssueClause> issueClauses,
			List<WorklogClause> worklogClauses, List<MixedClause> mixedClauses, @Nullable ApplicationUser user)
			throws RichPluginException, SearchException {
		MutableBitset issueDocumentIds = new MutableBitset();
		MutableBitset worklogIds = new MutableBitset();

		{ /* JQL-only */
			JqlQuery jqlOnlyQuery = issueClauses.stream() // all JQLs oring
					.collect(JqlHelper.oring(IssueClause::getJqlClause, IssueClause::new))
					.map(IssueClause::getJqlClause)
					.map(JqlHelper::toQuery)
					.orElse(null);
			// Null means there were no issue-only clauses, so this branch adds nothing.
			if (jqlOnlyQuery != null) {
				Set<String> worklogIssueIdTerms = accumulateWorklogIdsAndCollectIssueIssueIdTerms(jqlOnlyQuery,
						worklogIds, user);
				if (!worklogIssueIdTerms.isEmpty()) {
					assert !worklogIds.isEmpty() : jqlOnlyQuery + " -> " + worklogIssueIdTerms;
					accumulateIssueDocumentIds(jqlOnlyQuery, worklogIssueIdTerms, issueDocumentIds, user);
				}
			}
		}
		for (MixedClause mixedClause : mixedClauses) {
			IssueClause issueClause = mixedClause.getIssueClause();
			WorklogClause worklogClause = mixedClause.getWorklogClause();
			// Null skips only this clause; the other clauses still contribute.
			WorklogLuceneQuery worklogQuery = getWorklogQueryWithPermissions(worklogClause, user);
			if (null == worklogQuery) {
				continue;
			}
			JqlQuery jqlQuery = JqlHelper.toQuery(issueClause.getJqlClause());
			// Each mixed clause limits its own worklog query to the issues of its own JQL. The two
			// halves therefore stay paired per clause instead of being ORed across clauses.
			Set<String> worklogIssueIdTerms = accumulateWorklogIdsAndCollectIssueIssueIdTerms(jqlQuery, worklogQuery,
					worklogIds, user);
			accumulateIssueDocumentIds(jqlQuery, worklogIssueIdTerms, issueDocumentIds, user);
		}
		{ /* WQL-only */
			// Folds all worklog-only clauses into one WorklogClause by ORing their WQL, so a
			// single worklog search covers them.
			WorklogClause wqlOnlyClause = worklogClauses.stream() // all Worklog WQLs oring
					.collect(JqlHelper.oring(WorklogClause::getWqlClause, WorklogClause::new))
					.orElse(null);
			if (null != wqlOnlyClause) {
				WorklogLuceneQuery worklogQuery = getWorklogQueryWithPermissions(wqlOnlyClause, user);
				if (null != worklogQuery) {
					// Here the worklog query runs without any issue restriction.
					Set<String> worklogIssueIdTerms = accumulateWorklogIdsAndCollectIssueIssueIdTerms(worklogQuery,
							worklogIds);
					Perf.tagFormat("@ accumulated %d issue ID terms and %d worklog IDs", worklogIssueIdTerms.size(),
							worklogIds.cardinality());
					if (!worklogIssueIdTerms.isEmpty()) {
						// This branch has no JQL, so issue documents come from the all-issues
						// query.
						accumulateIssueDocumentIds(worklogIssueIdTerms, issueDocumentIds, user);
					}
				}
			}
		}

		// For example, worklogs were matched but none of their issues added a document, so the
		// result is empty.
		if (issueDocumentIds.isEmpty() || worklogIds.isEmpty()) {
			return WorklogEntriesFilter.noWorklogEntries();
		} else {
			return WorklogEntriesFilter.filtered(issueDocumentIds.unsafeImmutable(), worklogIds.unsafeImmutable());
		}
	}

	// Runs the worklog query unrestricted by issues under a Perf timing. Matches are added to the
	// caller's bitset, and the issue id terms are returned.
	public final Set<String> accumulateWorklogIdsAndCollectIssueIssueIdTerms(WorklogLuceneQuery worklogQuery,
			MutableBitset worklogIds) throws SearchException {
		return Perf.getStr("accumulateWorklogIdsAndCollectIssueIssueIdTerms",
				() -> doAccumulateWorklogIdsAndCollectIssueIssueIdTerms(worklogQuery, worklogIds));
	}

	// Uses the user's permission-only worklog query. If there is none, this returns an empty set
	// and leaves worklogIds untouched.
	public final Set<String> accumulateWorklogIdsAndCollectIssueIssueIdTerms(JqlQuery jqlQuery,
			MutableBitset worklogIds, @Nullable ApplicationUser user) throws RichPluginException, SearchException {
		WorklogLuceneQuery worklogQuery = queryHelper.getWorklogQueryPermissionsOnly(user);
		if (null == worklogQuery) {
			return Collections.emptySet();
		}
		return accumulateWorklogIdsAndCollectIssueIssueIdTerms(jqlQuery, worklogQuery, worklogIds, user);
	}

	// Callers treat null as nothing to search for this clause.
	@Nullable
	public final WorklogLuceneQuery getWorklogQueryWithPermissions(WorklogClause worklogClause,
			@Nullable ApplicationUser user) throws RichPluginException {
		return queryHelper.getWorklogQueryWithPermissions(worklogClause, user);
	}

	// Runs the JQL for the user to get issue id terms, then runs the worklog query limited to
	// those terms. worklogIds is added to, never cleared.
	public final Set<String> accumulateWorklogIdsAndCollectIssueIssueIdTerms(JqlQuery jqlQuery,
			WorklogLuceneQuery worklogQuery, MutableBitset worklogIds, @Nullable ApplicationUser user)
			throws SearchException {
		return Perf.getStr("collectWorklogIdsForFilteredIssueIdTerms", () -> collectWorklogIdsForFilteredIssueIdTerms(
				worklogQuery, worklogIds, collectIssueIdTerms(jqlQuery, user)));
	}

	/**
	 * Given a stream of issue IDs, filter the querier's worklogs to apply only to those issues. Then
	 * collect the worklog IDs. Also collect the IDs of the issues that were considered.
	 */
	private final Set<@NonNull String> collectWorklogIdsForFilteredIssueIdTerms(WorklogLuceneQuery worklogQuery,
			MutableBitset worklogIds, Stream<@NonNull String> filterIssueIdTerms) throws SearchException {
		// Collecting into a set drops duplicate terms. An empty set returns early, before any
		// search and before the stats field is looked up.
		Set<@NonNull String> idTerms = filterIssueIdTerms.collect(Collectors.toSet());
		if (idTerms.isEmpty()) {
			return Collections.emptySet();
		}
		// The field is present only when the dashboards state is valid and offers worklog stats
		// info. Otherwise this throws SearchException, which computeWorklogEntriesFilter does not
		// catch.
		String worklogIdStatsField = pluginsService.getTimeTrackingDashboardsState()
				.valid()
				.flatMap(TimeTrackingDashboards::getWorklogStatsInfo)
				.map(WorklogIssueStatsInfo::getWorklogIdWorklogIndexLuceneField)
				.orElse(null);
		if (null == worklogIdStatsField) {
			throw new SearchException("No worklogIdStatsField available");
		}

		LuceneQueryBuilder boolQuery = new LuceneQueryBuilder();
		// As a filter clause, the worklog query restricts matches in both term branches below.
		boolQuery.filter(worklogQuery.getLuceneQuery());
		int termsCount = idTerms.size();
		int maxBool = Math.min(BOOL_QUERY_PERF_LIMIT, luceneHelper.getMaxBoolQueryClauseCount() / 3);
		if (termsCount < maxBool) {
			Perf.tagFormat("%d issue ID terms, using boolean query", termsCount);
			idTerms.forEach(issueId -> boolQuery.should(new TermQuery(new Term(ISSUE_ID_FIELD, issueId))));
			// With a filter clause present, Lucene's boolean semantics make SHOULD clauses
			// optional. Requiring at least one match is what makes the issue id terms restrict the
			// results.
			boolQuery.minShouldMatch(1);
		} else {
			Perf.tagFormat("%d issue ID terms, using %s.stringTermsInSet", termsCount,
					FilterTermsQuery.class.getSimpleName());
			// One terms-in-set filter replaces a clause per term, which keeps large sets clear of
			// the clause limit.
			boolQuery.filter(FilterTermsQuery.stringTermsInSet(ISSUE_ID_FIELD, idTerms));
		}
		Set<@NonNull String> worklogIssueIdTerms = new HashSet<>();
		// The collector gets the worklog id field, the caller's worklogIds and the new set that is
		// returned here.
		searchHelper.collect(luceneHelper.matchWorklogs(boolQuery.build()),
				new WorklogIdIssueIdTermsCollector(worklogIdStatsField, worklogIds, worklogIssueIdTerms, termReaders));
		return worklogIssueIdTerms;
	}

	private Set<@NonNull String> doAccumulateWorklogIdsAndCollectIssueIssueIdTerms(WorklogLuceneQuery worklogQuery,
			MutableBitset worklogIds) throws SearchException {
		// Same field lookup and failure as the filtered variant; the worklog query then runs
		// exactly as given.
		String worklogIdStatsField = pluginsService.getTimeTrackingDashboardsState()
				.valid()
				.flatMap(TimeTrackingDashboards::getWorklogStatsInfo)
				.map(WorklogIssueStatsInfo::getWorklogIdWorklogIndexLuceneField)
				.orElse(null);
		if (null == worklogIdStatsField) {
			throw new SearchException("No worklogIdStatsField available");
		}
		Set<@NonNull String> worklogIssueIdTerms = new HashSet<>();
		searchHelper.collect(worklogQuery,
				new WorklogIdIssueIdTermsCollector(worklogIdStatsField, worklogIds, worklogIssueIdTerms, termReaders));
		return worklogIssueIdTerms;
	}

	// Returns a new bitset; accumulateIssueDocumentIds instead adds to a bitset that the caller
	// owns.
	private final MutableBitset collectIssueDocumentIds(JqlQuery query, Set<@NonNull String> worklogIssueIdTerms,
			@Nullable ApplicationUser user) throws SearchException {
		MutableBitset issueDocumentIds = new MutableBitset();
		accumulateIssueDocumentIds(query, worklogIssueIdTerms, issueDocumentIds, user);
		return issueDocumentIds;
	}

	// Runs the JQL for the user with a collector given the term set and the target bitset.
	// Repeated calls on one bitset build the union that filteredWorklogEntries relies on.
	private final void accumulateIssueDocumentIds(JqlQuery query, Set<@NonNull String> worklogIssueIdTerms,
			MutableBitset targetIssueDocIds, @Nullable ApplicationUser user) throws SearchException {
		Perf.runStr(
				"accumulateIssueDocumentIds",
				() -> searchHelper.collect(query, new FilteredIssueIdTermsDocCollector(targetIssueDocIds,
						worklogIssueIdTerms, termReaders), user)
		);
	}

	// Used when no JQL applies, so every issue is searched.
	private final void accumulateIssueDocumentIds(Set<String> worklogIssueIdTerms, MutableBitset issueDocumentIds,
			@Nullable ApplicationUser user) throws SearchException {
		accumulateIssueDocumentIds(JqlHelper.allIssuesQuery(), worklogIssueIdTerms, issueDocumentIds, user);
	}

	// The search finishes inside the Perf timing; only then are the collector's terms returned as
	// a stream.
	private final Stream<String> collectIssueIdTerms(JqlQuery jqlQuery, @Nullable ApplicationUser user)
			throws SearchException {
		return Perf.getStr("collectIssueIdTerms", () -> {
			IssueIdTermsCollector issueIdsCollector = new IssueIdTermsCollector(termReaders);
			searchHelper.collect(jqlQuery, issueIdsCollector, user);
			return issueIdsCollector.getIssueIdTerms();
		});
	}
}
