/*
 * Serves the smart counters gadget over REST. One endpoint checks the title, rich filter, working
 * query, smart filter and statistic value. Three endpoints compute the counters from a request
 * string: as JSON from a GET query parameter or a POST body, or as a PDF export. Each passes
 * computeSmartCounters to a wrapper inherited from AbstractGadgetResource, which handles the
 * request string.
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
import com.ixderix.rf.web.rest.service.GadgetSmartCountersService;
import com.ixderix.rf.web.rest.service.GadgetSmartCountersService.RequestBean;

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

/**
 * Both annotations admit requests without a logged-in user, and every path below sits under
 * /gadgets/smart-counters.
 */
@UnrestrictedAccess
@AnonymousAllowed
@Path("/gadgets/smart-counters")
public final class GadgetSmartCountersResource extends AbstractGadgetResource {
    
    private static final Logger log = Utils.getLogger(GadgetSmartCountersResource.class);
    
    private final GadgetSmartCountersService gadgetService;
    
    @Inject
    public GadgetSmartCountersResource(RequestContextHelper requestHelper, PreferencesHelper prefsHelper,
                                       RichPluginsService pluginsService, GadgetSmartCountersService gadgetService) {
        super(requestHelper, prefsHelper, pluginsService);
        this.gadgetService = gadgetService;
    }
    
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate/config{debug:.*}")
    public Response validateSmartCountersConfig(@QueryParam("title") @Nullable PrefString gadgetTitle,
                                                 @QueryParam("rf") @Nullable String richFilterId,
                                                 @QueryParam("wq") @Nullable PrefString workingQuery,
                                                 @QueryParam("smartFilter") @Nullable String smartFilterId,
                                                 @QueryParam("statValues") @Nullable String statVal) {
        return loggedValidationRequest(log, validator -> {
            validator.validateTitleLength("title", gadgetTitle);
            RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
            validator.validateBaseQuery("rf", richFilter);
            validator.validateWorkingQuery("wq", workingQuery);
            if (null != richFilter) {
                // The smart filter is checked only when a rich filter resolved, since it is
                // validated against that filter. The true flag is passed as given.
                validator.validateSmartFilterAxis("smartFilter", smartFilterId, true, richFilter);
            }
            // Unlike the smart filter check, the statistic value is validated even when richFilter
            // is null.
            validator.validateStatVal("statValues", statVal, richFilter);
        });
    }
    
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("load-smart-counters{debug:.*}")
    public Response getSmartCounters(@QueryParam("req") String requestStr) throws Exception {
        // The GET form takes the request string from the req query parameter.
        return loggedGadgetRequest(log, requestStr, RequestBean.class, gadgetService::computeSmartCounters);
    }
    
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("load-smart-counters{debug:.*}")
    public Response loadSmartCounters(String requestStr) throws Exception {
        // Same as getSmartCounters, except that the whole POST body is the request string.
        return loggedGadgetRequest(log, requestStr, RequestBean.class, gadgetService::computeSmartCounters);
    }
    
    @GET
    @Path("export-smart-counters{debug:.*}")
    public Response pdfStatistics(@QueryParam("req") String requestStr) throws Exception {
        // No @Produces is declared, so the response type is left to loggedPdfRequest.
        return loggedPdfRequest(log, requestStr, RequestBean.class, gadgetService::computeSmartCounters);
    }
}
