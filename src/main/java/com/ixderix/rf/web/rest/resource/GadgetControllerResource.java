/*
 * Provides the controller gadget's endpoints under /gadgets/controller: validating its
 * configuration, checking a custom JQL filter, and loading quick filters by GET or POST.
 * Validation runs inside loggedValidationRequest with a validator, and the JQL check runs inside
 * loggedRequest. Quick-filter loading passes the raw request string and the RequestBean class to
 * loggedGadgetRequest, which hands the work to GadgetControllerService.computeQuickFilters.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;
import com.ixderix.rf.web.rest.base.AbstractGadgetResource;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.service.GadgetControllerService;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

@UnrestrictedAccess
@AnonymousAllowed
@Path("/gadgets/controller")
public final class GadgetControllerResource extends AbstractGadgetResource {
    private static final Logger log = Utils.getLogger(GadgetControllerResource.class);

    private final GadgetControllerService gadgetService;

    @Inject
    public GadgetControllerResource(
            final RequestContextHelper requestHelper,
            final PreferencesHelper prefsHelper,
            final RichPluginsService pluginsService,
            final GadgetControllerService gadgetService
    ) {
        super(requestHelper, prefsHelper, pluginsService);
        this.gadgetService = gadgetService;
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate/config{debug:.*}")
    public Response validateControllerConfig(
            @QueryParam("title") @Nullable final PrefString gadgetTitle,
            @QueryParam("rf") @Nullable final String richFilterId,
            @QueryParam("qfs") @Nullable final String quickFilters
    ) {
        return loggedValidationRequest(log, validator -> {

            validator.validateTitleLength("title", gadgetTitle);
            // The returned filter definition is kept so its base query can be validated last,
            // after the title and quick-filter checks.
            final RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
            validator.validateQuickFilterSections("qfs",
                    GadgetControllerService.RequestedFilters.valueOf(quickFilters).sections);
            validator.validateBaseQuery("rf", richFilter);
        });
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate-jql")
    public Response validateCustomJqlFilter(
            @QueryParam("jql") @Nullable final String customJql
    ) {
        // The service's result for the possibly null JQL is returned as is inside an OK response.
        return loggedRequest(log, null, ctx ->
                createResponseOk(this.gadgetService.checkCustomJqlFilter(customJql, ctx)));
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("load-quick-filters{debug:.*}")
    public Response getQuickFilters(
            @QueryParam("req") final String requestStr
    ) throws Exception {
        // GET carries the request in the "req" query parameter.
        return loggedGadgetRequest(log, requestStr, GadgetControllerService.RequestBean.class,
                this.gadgetService::computeQuickFilters);
    }

    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("load-quick-filters{debug:.*}")
    public Response loadQuickFilters(
            final String requestStr
    ) throws Exception {
        // POST carries the same request as the body and uses the same service method, so only the
        // transport differs from the GET variant.
        return loggedGadgetRequest(log, requestStr, GadgetControllerService.RequestBean.class,
                this.gadgetService::computeQuickFilters);
    }
}
