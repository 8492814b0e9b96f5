/*
 * Offers two POST endpoints under /support, each of which starts by building a per-request
 * context. The support-JSON endpoint hands the posted input to the support data service and
 * returns the result as an uncached JSON response with a timestamped export file name header. The
 * issue-count endpoint validates a rich filter id and a working query and combines them into a
 * gadget query. It asks the counter service for just the issue count statistic for the current
 * user and returns that count with the elapsed milliseconds. The nested beans define the JSON
 * shapes read and written by that endpoint.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.rest.api.http.CacheControl;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.collect.counter.CounterResultsService;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.query.BaseQuery;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.WorkingQuery;
import com.ixderix.rf.stats.vals.issue.IssueCountStatVal;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.AbstractResource;
import com.ixderix.rf.web.rest.beans.rf.SupportDataOutputBean;
import com.ixderix.rf.web.rest.beans.rf.SupportJsonInputBean;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;
import com.ixderix.rf.web.rest.service.SupportDataService;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

/** REST resource providing support data exports and issue counts. */
@SuppressWarnings("restriction")
@Produces(MediaType.APPLICATION_JSON)
@UnrestrictedAccess
@AnonymousAllowed

// NOTE: do not change or relativize this path, or change the path of this file
@Path("/support")

public final class SupportDataResource extends AbstractResource {
	
// ======================================================================================================================================
	
	private final SupportDataService supportDataService;
	private final PreferencesHelper prefsHelper;
	private final CounterResultsService counterService;
	private final QueryHelper queryHelper;
	
// ======================================================================================================================================
	
	@Inject
	public SupportDataResource(
			final RequestContextHelper requestHelper,
			final PreferencesHelper prefsHelper,
			final SupportDataService supportDataService,
			final CounterResultsService counterService,
			final QueryHelper queryHelper) {
		super(requestHelper);
		this.prefsHelper = prefsHelper;
		this.supportDataService = supportDataService;
		this.counterService = counterService;
		this.queryHelper = queryHelper;
	}
	
// ======================================================================================================================================
	
	/** Creates support JSON for the given input and returns it as an "application/json" response with an export file name header. */
	@POST
	@Path("/create-support-json")
	public Response createSupportJsonForGadget(final SupportJsonInputBean inputBean) {
		final RequestCtx ctx = makeRequest();
		final SupportDataOutputBean output = supportDataService.exportDashboardSupportJson(inputBean, ctx);
		
		// The pattern gives a file name stamp of six digits, a dash and six more digits, for
		// example "rf-support-" followed by that stamp and ".txt", built from the request's own
		// timestamp.
		final String fileDate = ctx.getJavaDateTimeFormat("yyMMdd-HHmmss").format(ctx.timeStamp);
		final String filename = "rf-support-" + fileDate + ".txt";
		
		// CacheControl.never() keeps the export from being cached. The file name travels in a
		// custom header rather than in the body.
		final Response.ResponseBuilder response = Response
			.ok(output, MediaType.APPLICATION_JSON_TYPE)
			.cacheControl(CacheControl.never())
			.header("X-QRF-Export-File-Name", filename);
		
		return Utils.nn(response.build());
	}
	
// ======================================================================================================================================
	
	/** Returns the issue count for the given rich filter and working query, along with the request duration. */
	@POST
	@Path("/issue-count")
	public Response getIssueCount(final IssueCountRequestBean request) throws Exception {
		final RequestCtx ctx = makeRequest();
		final PreferencesValidator validator = prefsHelper.makeValidator(ctx);
		// Timing starts after the context and validator are built, so the reported duration covers
		// validation, query building and counting only.
		final long requestStart = System.currentTimeMillis();

		// The rich filter is validated first and its result feeds the base-query validation; both
		// report problems under the same "richFilterId" key.
		final BaseQuery baseQuery = validator.validateBaseQuery("richFilterId", validator.validateRichFilter("richFilterId", request.richFilterId));
		final WorkingQuery workingQuery = validator.validateWorkingQueryUncapped("workingQuery", request.workingQuery);
		// Errors collected by the validator end the request here as a bad request, before any
		// query is built or counted.
		validator.throwBadRequestOnErrors();
		
		// Only the base query, working query and query helper are supplied; the other three
		// constructor arguments are passed as null.
		final GadgetQuery gadgetQuery =
			new GadgetQuery(
				Utils.nn(baseQuery),
				workingQuery,
				null,
				null,
				null,
				queryHelper);
		
		// Requests a single statistic, the issue count, computed as the current request's user.
		final CounterResultsService.CounterResults result =
			counterService.getCounterResults(
				gadgetQuery,
				Immutable.immutableList(IssueCountStatVal.INSTANCE),
				ctx.user);
		
		// The elapsed time is measured after counting finishes, so it includes the counter
		// service's work.
		final long requestDuration = System.currentTimeMillis() - requestStart;
		
		// The hit count is boxed into a Long, so it always produces a numeric issueCount in the
		// response bean.
		return Utils.nn(
			Response
				.ok(new IssueCountResultBean(Long.valueOf(result.getHitCount()), requestDuration))
				.build());
	}
	
// ======================================================================================================================================
	
	/** Java bean containing the rich filter and working query for the incoming REST request to <code>/issue-count</code>. */
	private static final class IssueCountRequestBean {
		/**
		 * Both fields are nullable because either JSON property may be missing from the posted
		 * body; the validator receives them as they are.
		 */
		public final @Nullable String richFilterId;
		public final @Nullable String workingQuery;
		
		/**
		 * Carries both the codehaus and the fasterxml Jackson annotations so that either Jackson
		 * version can bind the request body through this private constructor.
		 */
		@JsonCreator
		@com.fasterxml.jackson.annotation.JsonCreator
		private IssueCountRequestBean(
				final @JsonProperty("richFilterId") @com.fasterxml.jackson.annotation.JsonProperty("richFilterId") @Nullable String richFilterId,
				final @JsonProperty("workingQuery") @com.fasterxml.jackson.annotation.JsonProperty("workingQuery") @Nullable String workingQuery) {
			this.richFilterId = richFilterId;
			this.workingQuery = workingQuery;
		}
	}
	
// ======================================================================================================================================
	
	/**
	 * Bean containing an issue count and the request duration supplied to a remote caller
	 * Ex: <code>{"issueCount":1,"duration":499}</code>
	 */
	private static final class IssueCountResultBean {
		/**
		 * Nullable in type, but the issue-count endpoint always fills it from the counter's hit
		 * count.
		 */
		public final @Nullable Long issueCount;
		/**
		 * Measured in milliseconds from System.currentTimeMillis differences.
		 */
		public final long duration;
		
		IssueCountResultBean(final @Nullable Long issueCount, final long duration) {
			this.issueCount = issueCount;
			this.duration = duration;
		}
	}
	
// ======================================================================================================================================
}
// ======================================================================================================================================
