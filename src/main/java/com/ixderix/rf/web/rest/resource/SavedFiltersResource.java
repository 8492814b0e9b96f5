/*
 * Serves GET /saved-filters/search as JSON by turning the "query" and optional "page" query
 * parameters into one call on the injected saved-filters helper. The endpoint first builds a
 * per-request context through the inherited makeRequest(), then passes that context along with the
 * search arguments. The helper's reply bean is wrapped into an OK response by the inherited
 * createResponseOk. No state is kept between requests beyond the injected collaborators.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.base.AbstractResource;
import com.ixderix.rf.web.rest.beans.info.SavedFiltersReplyBean;
import com.ixderix.rf.web.rest.service.SavedFiltersHelper;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.eclipse.jdt.annotation.Nullable;

/** Exposes a RESTful resource for searching saved filters. */
@SuppressWarnings("restriction")
@Produces("application/json")
@UnrestrictedAccess
@AnonymousAllowed

// NOTE: do not change or relativize this path, or change the path of this file
@Path("/saved-filters")

public final class SavedFiltersResource extends AbstractResource {
	
// ======================================================================================================================================
	
	private final SavedFiltersHelper savedFiltersHelper;
	
// ======================================================================================================================================
	
	@Inject
	public SavedFiltersResource(
			final RequestContextHelper requestHelper,
			final SavedFiltersHelper savedFiltersHelper) {
		// Hands the request helper to the base class, whose inherited makeRequest() the endpoint
		// below uses to build its per-request context.
		super(requestHelper);
		this.savedFiltersHelper = savedFiltersHelper;
	}
	
// ======================================================================================================================================
	
	/** Gets a page of applicable saved filters, searching by the given search string; the page defaults to 1. */
	@GET
	@Path("search")
	public Response getList(
			@QueryParam("query") final String query,
			final @QueryParam("page") @Nullable Integer page) {
		final RequestCtx ctx = makeRequest();
		// A missing page parameter falls back to 1; any supplied value, including 0 or a negative
		// number, is passed on unchanged. For example, "?query=bug" with no page searches page 1.
		final int nonNullPage = page != null ? page.intValue() : 1;
		
		// The query string goes to the helper exactly as received.
		final SavedFiltersReplyBean savedFilters = savedFiltersHelper.searchSavedFiltersByQuery(query, nonNullPage, ctx);
		
		return createResponseOk(savedFilters);
	}
	
// ======================================================================================================================================
}
// ======================================================================================================================================
