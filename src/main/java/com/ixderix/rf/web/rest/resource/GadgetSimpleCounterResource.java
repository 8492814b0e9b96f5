/*
 * Serves the simple counter gadget over REST. One endpoint checks the title, rich filter, working
 * query and statistic values. Three endpoints compute the counter from a request string: as JSON
 * from a GET query parameter or a POST body, or as a PDF export. All of them pass computeCounter
 * to a wrapper inherited from AbstractGadgetResource, so this class keeps no state beyond the
 * injected service.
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
import com.ixderix.rf.web.rest.service.GadgetSimpleCounterService;
import com.ixderix.rf.web.rest.service.GadgetSimpleCounterService.RequestBean;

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
 * /gadgets/counter.
 */
@UnrestrictedAccess
@AnonymousAllowed
@Path("/gadgets/counter")
public final class GadgetSimpleCounterResource extends AbstractGadgetResource {
    
    private static final Logger log = Utils.getLogger(GadgetSimpleCounterResource.class);
    
    private final GadgetSimpleCounterService gadgetService;
    
    @Inject
    public GadgetSimpleCounterResource(RequestContextHelper requestHelper, PreferencesHelper prefsHelper,
                                       RichPluginsService pluginsService, GadgetSimpleCounterService gadgetService) {
        super(requestHelper, prefsHelper, pluginsService);
        this.gadgetService = gadgetService;
    }
    
    /**
     * The {debug:.*} suffix lets any trailing path reach this method, and its value is never read.
     * Absent query parameters arrive as null.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate/config{debug:.*}")
    public Response validateCounterConfig(@QueryParam("title") @Nullable PrefString gadgetTitle,
                                           @QueryParam("rf") @Nullable String richFilterId,
                                           @QueryParam("wq") @Nullable PrefString workingQuery,
                                           @QueryParam("statValues") @Nullable String statisticValues) {
        return loggedValidationRequest(log, validator -> {
            validator.validateTitleLength("title", gadgetTitle);
            RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
            validator.validateBaseQuery("rf", richFilter);
            validator.validateWorkingQuery("wq", workingQuery);
            // This check is not guarded by a non-null filter, so a null result from
            // validateRichFilter is passed straight into validateMultiStatVal.
            validator.validateMultiStatVal("statValues", statisticValues, richFilter);
        });
    }
    
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("load-counter{debug:.*}")
    public Response getCounter(@QueryParam("req") String requestStr) throws Exception {
        // The GET form takes the request string from the req query parameter.
        return loggedGadgetRequest(log, requestStr, RequestBean.class, gadgetService::computeCounter);
    }
    
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("load-counter{debug:.*}")
    public Response loadCounter(String requestStr) throws Exception {
        // Same as getCounter, except that the whole POST body is the request string.
        return loggedGadgetRequest(log, requestStr, RequestBean.class, gadgetService::computeCounter);
    }
    
    @GET
    @Path("export-counter{debug:.*}")
    public Response pdfStatistics(@QueryParam("req") String requestStr) throws Exception {
        // No @Produces is declared here, so the response type is left to loggedPdfRequest.
        return loggedPdfRequest(log, requestStr, RequestBean.class, gadgetService::computeCounter);
    }
}
