/*
 * Turns a gadget query into a WorklogFilter built from an issue ID bitset and a worklog ID bitset.
 * computeWorklogFilter reads the query's worklog info and builds a negated JQL condition from it.
 * It then picks one of three routes from the query's split clauses: unfilteredWorklogs for an
 * empty query, jqlOnlyWorklogs when there are only issue clauses, and filteredWorklogs otherwise.
 * Each route first gathers worklog IDs, plus an issue ID term set, through
 * WorklogEntriesFilterHelper. It then searches for issue IDs limited to those terms with a
 * FilteredIssueIdTermsCollector. Every route returns WorklogFilter.noWorklogs() when either bitset
 * ends up empty.
 */
package com.ixderix.rf.collect.tally.worklog;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.operand.SingleValueOperand;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.common.FilteredIssueIdTermsCollector;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.WorklogLuceneQuery;
import com.ixderix.rf.query.WorklogQueryInfo;
import com.ixderix.rf.query.split.IssueClause;
import com.ixderix.rf.query.split.MixedClause;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.WorklogClause;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.bitset.MutableBitset;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 *	Computes {@linkplain WorklogFilter worklog filters}.
 */
@JiraComponent
@Profile({"jira"})
@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public class WorklogFilterHelper extends ReflectionToString {
	/*== Constants =======================================================================================================*/

	private static final Logger log = Utils.getLogger( WorklogFilterHelper.class );

	/*== Instance Variables ==============================================================================================*/

	private final QueryHelper queryHelper;
	// Runs the JQL searches that feed documents to a collector; only accumulateIssueIds uses it.
	private final SearchHelper searchHelper;
	// Passed to every FilteredIssueIdTermsCollector this class creates and used for nothing else.
	private final TermReadersFactory termReaders;
	// Supplies worklog Lucene queries for worklog clauses and fills worklog ID bitsets in place.
	// Each route calls it before any issue search, and the term set it returns limits that search.
	private final WorklogEntriesFilterHelper worklogEntriesFilterHelper;


	/*== Constructor =====================================================================================================*/

	public WorklogFilterHelper( final QueryHelper queryHelper, final SearchHelper searchHelper,
			final TermReadersFactory termReaders, final WorklogEntriesFilterHelper worklogEntriesFilterHelper )
	{ super();

		this.queryHelper = queryHelper;
		this.searchHelper = searchHelper;
		this.termReaders = termReaders;
		this.worklogEntriesFilterHelper = worklogEntriesFilterHelper;
	}


	/*== Collect =========================================================================================================*/

	/**
	 *	Constructs a {@linkplain WorklogFilter worklog filter}.
	 */
	@SuppressWarnings("null")
	public final WorklogFilter computeWorklogFilter( final GadgetQuery gadgetQuery, @Nullable ApplicationUser user )
		throws SearchException
	{
		log.debug( "Constructing WorklogEntriesFilter for gadget query: {}", gadgetQuery );
		// The whole computation runs inside a Perf.getStr lambda labelled
		// computeWorklogEntriesFilter, and the returned filter is that lambda's result.
		return Perf.getStr( "computeWorklogEntriesFilter", () ->
		{
			try {
				// A base query without worklog info has no worklog condition to evaluate, so the
				// result is the empty filter and no search runs.
				final WorklogQueryInfo info = gadgetQuery.getBaseQuery().getWorklogQueryInfo().orElse( null );

				if( info == null )
					return WorklogFilter.noWorklogs();

				// Builds NOT(worklogClauseName worklogOperator worklogIrrelevantOperand) from the
				// info. Every issue search in this class uses this clause, either alone or merged
				// with the user's JQL.
				@SuppressWarnings( "null" )
				final Clause worklogIrrelevantIssueClause = JqlQueryBuilder.newBuilder().where().not()
					.addCondition( info.worklogClauseName, info.worklogOperator,
						new SingleValueOperand( Utils.nn( info.worklogIrrelevantOperand ) ) )
					.buildClause();

				// An empty gadget query has no user clauses, so only the permissions-only worklog
				// query and the negated clause apply.
				if( gadgetQuery.isEmpty() )
					return unfilteredWorklogs( user, worklogIrrelevantIssueClause );
				else {
					final List<IssueClause> issueClauses = new ArrayList<>();
					final List<WorklogClause> worklogClauses = new ArrayList<>();
					final List<MixedClause> mixedClauses = new ArrayList<>();

					// Sorts each split clause by its parts. A clause with both a worklog part and
					// an issue part is mixed, one with only a worklog part is a WorklogClause, and
					// any other is an IssueClause. For example, [issue+worklog, worklog, issue]
					// gives one entry in each list.
					for( final SplitClause splitClause : gadgetQuery.asSplitClauseList() )
						if( splitClause.hasWorklogClause() )
							if( splitClause.hasIssueClause() )
								mixedClauses.add( (MixedClause) splitClause );
							else
								worklogClauses.add( (WorklogClause) splitClause );

						else
							issueClauses.add( (IssueClause) splitClause );

					// With only issue clauses there is no worklog-level condition, so [issue,
					// issue] goes to jqlOnlyWorklogs while [issue, worklog] goes to
					// filteredWorklogs.
					if( worklogClauses.isEmpty() && mixedClauses.isEmpty() )
						return jqlOnlyWorklogs( issueClauses, user, worklogIrrelevantIssueClause );
					else
						return filteredWorklogs( issueClauses, worklogClauses, mixedClauses, user, worklogIrrelevantIssueClause );
				}
			} catch( final RichPluginException e ) {
				// A plugin exception is logged and yields an empty filter instead of failing the
				// gadget. SearchException is not caught and still propagates.
				log.warn( "Could not resolve worklogs for gadget query: {}", gadgetQuery, e );
				return WorklogFilter.noWorklogs();
			}
		} );
	}

	/**
	 *	Returns a {@linkplain WorklogFilter worklog filter} including all worklog entries.
	 */
	@SuppressWarnings("null")
	private WorklogFilter unfilteredWorklogs(
		@Nullable ApplicationUser user, Clause worklogIrrelevantIssueClause ) throws SearchException, RichPluginException
	{
		// A null query yields the empty filter without any search.
		final WorklogLuceneQuery worklogQuery = queryHelper.getWorklogQueryPermissionsOnly( user );

		if( null == worklogQuery )
			return WorklogFilter.noWorklogs();

		// Filled in place by the helper call below, which also returns the issue ID terms that
		// limit the issue search.
		final MutableBitset worklogIds = new MutableBitset();
		final Set<String> worklogIssueIdTerms = worklogEntriesFilterHelper.accumulateWorklogIdsAndCollectIssueIssueIdTerms(
			worklogQuery, worklogIds );

		Perf.tag( () ->
			"@#Accumulated " + worklogIssueIdTerms.size() + " issue ID terms and " + worklogIds.cardinality() + " worklog IDs" );

		// An empty term set ends the method before the issue search runs.
		if( worklogIssueIdTerms.isEmpty() )
			return WorklogFilter.noWorklogs();

		// The assertion records that a non-empty term set is expected to come with at least one
		// worklog ID. The check below still guards worklogIds when assertions are off.
		assert !worklogIds.isEmpty() : worklogIssueIdTerms;
		// The issue search here uses only the negated clause, limited to the collected issue ID
		// terms.
		final MutableBitset issueIds = collectIssueIds( JqlHelper.toQuery( worklogIrrelevantIssueClause ), worklogIssueIdTerms, user );

		// Both bitsets are checked, since worklogs can be found while none of their issues match
		// the negated clause.
		if( issueIds.isEmpty() || worklogIds.isEmpty() )
			return WorklogFilter.noWorklogs();
		else
			return WorklogFilter.filtered( issueIds.unsafeImmutable(), worklogIds.unsafeImmutable() );
	}

	/**
	 *	Returns a {@linkplain WorklogFilter worklog filter} matching the JQL clauses specified as arguments.
	 */
	@SuppressWarnings("null")
	private WorklogFilter jqlOnlyWorklogs( final List<IssueClause> issueClauses,
			@Nullable ApplicationUser user, final Clause worklogRelevantIssueQuery )
		throws RichPluginException, SearchException
	{
		// ORs all issue clauses into one, with JqlHelper.oring rebuilding an IssueClause from the
		// combined clause. The result is null when the collector yields no clause.
		final JqlQuery jqlQuery = issueClauses.stream()
			.collect( JqlHelper.oring( IssueClause::getJqlClause, IssueClause::new ) )
			.map( IssueClause::getJqlClause )
			.map( JqlHelper::toQuery )
			.orElse( null );

		// Without a combined issue clause this route falls back to the unfiltered one.
		if( jqlQuery == null )
			return unfilteredWorklogs( user, worklogRelevantIssueQuery );
		else {
			// The same merged query drives both the worklog accumulation and the issue search, so
			// both bitsets are taken over the same issues.
			final JqlQuery issueRelevantJqlQuery = JqlHelper.mergeClauses( jqlQuery, worklogRelevantIssueQuery );
			final MutableBitset worklogIds = new MutableBitset();
			final Set<String> worklogIssueIdTerms = worklogEntriesFilterHelper.accumulateWorklogIdsAndCollectIssueIssueIdTerms(
				issueRelevantJqlQuery, worklogIds, user );

			if( worklogIssueIdTerms.isEmpty() )
				return WorklogFilter.noWorklogs();

			assert !worklogIds.isEmpty() : issueRelevantJqlQuery + " -> " + worklogIssueIdTerms;
			final MutableBitset issueIds = collectIssueIds( issueRelevantJqlQuery, worklogIssueIdTerms, user );

			if( issueIds.isEmpty() || worklogIds.isEmpty() )
				return WorklogFilter.noWorklogs();
			else
				return WorklogFilter.filtered( issueIds.unsafeImmutable(), worklogIds.unsafeImmutable() );
		}
	}

	/**
	 *	Returns a {@linkplain WorklogFilter worklog filter} matching the WQL and/or mixed clauses specified as arguments.
	 */
	@SuppressWarnings("null")
	private WorklogFilter filteredWorklogs( final List<IssueClause> issueClauses, final List<WorklogClause> worklogClauses,
			final List<MixedClause> mixedClauses, @Nullable ApplicationUser user, final Clause worklogRelevantIssueQuery )
		throws RichPluginException, SearchException
	{
		// All three parts below add to these two bitsets, so the result is the union of what each
		// part finds. For example, worklog 7 found in part 1 and worklog 9 found in part 3 both
		// end up set.
		final MutableBitset issueIds = new MutableBitset();
		final MutableBitset worklogIds = new MutableBitset();

		// Only the pure issue clauses are ORed here. Mixed clauses stay separate in part 2,
		// because each one pairs its own issue JQL with its own worklog query.
		final JqlQuery jqlOnlyQuery = issueClauses.stream()
			.collect( JqlHelper.oring( IssueClause::getJqlClause, IssueClause::new ) )
			.map( IssueClause::getJqlClause )
			.map( JqlHelper::toQuery )
			.orElse( null );

		// 1. JQL only
		if( jqlOnlyQuery != null ) {
			final JqlQuery relevantJqlQuery = JqlHelper.mergeClauses( jqlOnlyQuery, worklogRelevantIssueQuery );
			final Set<String> worklogIssueIdTerms = worklogEntriesFilterHelper
				.accumulateWorklogIdsAndCollectIssueIssueIdTerms( relevantJqlQuery, worklogIds, user );

			// The issue search for part 1 runs only when part 1 returned some issue ID terms.
			if( !worklogIssueIdTerms.isEmpty() ) {
				assert !worklogIds.isEmpty() : relevantJqlQuery + " -> " + worklogIssueIdTerms;
				accumulateIssueIds( relevantJqlQuery, worklogIssueIdTerms, issueIds, user );
			}
		}

		// 2. Mixed
		for( final var mixedClause : mixedClauses ) {
			final IssueClause issueClause = mixedClause.getIssueClause();
			final WorklogClause worklogClause = mixedClause.getWorklogClause();
			// A mixed clause whose worklog part gives a null query adds nothing, and the loop
			// moves on to the next clause.
			final WorklogLuceneQuery worklogQuery = worklogEntriesFilterHelper.getWorklogQueryWithPermissions( worklogClause, user );

			if( null == worklogQuery )
				continue;

			// As in parts 1 and 3, the mixed clause's issue part is merged with the relevance
			// clause.
			final JqlQuery jqlQuery = JqlHelper.mergeClauses( JqlHelper.toQuery( issueClause.getJqlClause() ),
				worklogRelevantIssueQuery );
			// This overload receives both the merged JQL and this clause's worklog query in one
			// call, and adds to the shared worklogIds.
			final Set<String> worklogIssueIdTerms = worklogEntriesFilterHelper.accumulateWorklogIdsAndCollectIssueIssueIdTerms(
				jqlQuery, worklogQuery, worklogIds, user );

			accumulateIssueIds( jqlQuery, worklogIssueIdTerms, issueIds, user );
		}

		// 3. WQL only
		final var wqlOnlyClause = worklogClauses.stream()
			.collect( JqlHelper.oring( WorklogClause::getWqlClause, WorklogClause::new ) )
			.orElse( null );

		// The worklog-only clauses are ORed into one WorklogClause. When the collector yields
		// none, wqlOnlyClause is null and part 3 is skipped.
		if( null != wqlOnlyClause ) {
			final WorklogLuceneQuery worklogQuery = worklogEntriesFilterHelper.getWorklogQueryWithPermissions( wqlOnlyClause, user );

			if( null != worklogQuery ) {
				// Worklog IDs here come from the worklog query alone, with no issue JQL.
				final Set<String> worklogIssueIdTerms = worklogEntriesFilterHelper
					.accumulateWorklogIdsAndCollectIssueIssueIdTerms( worklogQuery, worklogIds );

				Perf.tagFormat( "@ accumulated %d issue ID terms and %d worklog IDs",
					worklogIssueIdTerms.size(), worklogIds.cardinality() );

				// Part 3 has no issue JQL of its own, so its issue search uses only the negated
				// clause, through the Clause overload below.
				if( !worklogIssueIdTerms.isEmpty() )
					accumulateIssueIds( worklogIssueIdTerms, issueIds, user, worklogRelevantIssueQuery );
			}
		}

		// Both bitsets must be non-empty, since any part may have added worklog IDs while no
		// issues matched, or the reverse.
		if( issueIds.isEmpty() || worklogIds.isEmpty() )
			return WorklogFilter.noWorklogs();
		else
			return WorklogFilter.filtered( issueIds.unsafeImmutable(), worklogIds.unsafeImmutable() );
	}

	/**
	 *	Extracts the IDs of all Jira issues matching {@code query} whose issue ID terms are among
	 * 	{@code worklogIssueIdTerms}.
	 */
	private final MutableBitset collectIssueIds( final JqlQuery query, final Set<@NonNull String> worklogIssueIdTerms,
			@Nullable ApplicationUser user )
		throws SearchException
	{
		final MutableBitset issueIds = new MutableBitset();
		accumulateIssueIds( query, worklogIssueIdTerms, issueIds, user );
		return issueIds;
	}

	private final void accumulateIssueIds( final Set<String> worklogIssueIdTerms, final MutableBitset issueDocumentIds,
			@Nullable ApplicationUser user, Clause worklogRelevantIssueQuery ) throws SearchException
	{
		// Converts the clause to a JqlQuery and delegates. Its parameter order differs from the
		// main overload, with the term set first.
		accumulateIssueIds( JqlHelper.toQuery( worklogRelevantIssueQuery ), worklogIssueIdTerms, issueDocumentIds, user );
	}

	/**
	 *	Adds the IDs of all Jira issues matching {@code query} whose issue ID terms are among
	 * 	{@code worklogIssueIdTerms} to {@code targetIssueDocIds}.
	 */
	private final void accumulateIssueIds( final JqlQuery query, final Set<@NonNull String> worklogIssueIdTerms,
			final MutableBitset targetIssueDocIds, @Nullable ApplicationUser user )
		throws SearchException
	{
		// The search is timed by Perf under accumulateIssueIds. It hands documents to a
		// FilteredIssueIdTermsCollector that writes into targetIssueDocIds, so repeated calls with
		// one bitset build up a union.
		Perf.runStr( "accumulateIssueIds",
			() -> searchHelper.collect(
				query,
				new FilteredIssueIdTermsCollector( targetIssueDocIds, worklogIssueIdTerms, termReaders ),
				user ) );
	}
}
