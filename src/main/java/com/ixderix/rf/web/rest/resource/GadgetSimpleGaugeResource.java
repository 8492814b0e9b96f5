/*
 * Serves the simple gauge gadget over REST. One endpoint checks the title, rich filter, working
 * query and gauge definitions. Three endpoints compute the gauge from a request string: as JSON
 * from a GET query parameter or a POST body, or as a PDF export. Each passes computeGauge to a
 * wrapper inherited from AbstractGadgetResource.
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
import com.ixderix.rf.web.rest.service.GadgetSimpleGaugeService;
import com.ixderix.rf.web.rest.service.GadgetSimpleGaugeService.RequestBean;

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
 * /gadgets/gauge.
 */
@UnrestrictedAccess
@AnonymousAllowed
@Path("/gadgets/gauge")
public final class GadgetSimpleGaugeResource extends AbstractGadgetResource {
    
    private static final Logger log = Utils.getLogger(GadgetSimpleGaugeResource.class);
    
    private final GadgetSimpleGaugeService gadgetService;
    
    @Inject
    public GadgetSimpleGaugeResource(RequestContextHelper requestHelper, PreferencesHelper prefsHelper,
                                     RichPluginsService pluginsService, GadgetSimpleGaugeService gadgetService) {
        super(requestHelper, prefsHelper, pluginsService);
        this.gadgetService = gadgetService;
    }
    
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate/config{debug:.*}")
    public Response validateGaugeConfig(@QueryParam("title") @Nullable PrefString gadgetTitle,
                                          @QueryParam("rf") @Nullable String richFilterId,
                                          @QueryParam("wq") @Nullable PrefString workingQuery,
                                          @QueryParam("gauges") @Nullable String gauges) {
        return loggedValidationRequest(log, validator -> {
            validator.validateTitleLength("title", gadgetTitle);
            RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
            validator.validateBaseQuery("rf", richFilter);
            validator.validateWorkingQuery("wq", workingQuery);
            // The gauge definitions are checked only once a rich filter has resolved, because
            // validateGauges needs it. With no filter, gauges are not checked at all.
            if (null != richFilter) {
                // The parameter name gauges is passed as both of the first two arguments.
                validator.validateGauges("gauges", "gauges", gauges, richFilter);
            }
        });
    }
    
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("load-gauge{debug:.*}")
    public Response getGauge(@QueryParam("req") String requestStr) throws Exception {
        // The GET form reads the request from the req query parameter.
        return loggedGadgetRequest(log, requestStr, RequestBean.class, gadgetService::computeGauge);
    }
    
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("load-gauge{debug:.*}")
    public Response loadGauge(String requestStr) throws Exception {
        // Same as getGauge, except that the whole POST body is the request string.
        return loggedGadgetRequest(log, requestStr, RequestBean.class, gadgetService::computeGauge);
    }
    
    @GET
    @Path("export-gauge{debug:.*}")
    public Response pdfStatistics(@QueryParam("req") String requestStr) throws Exception {
        // No @Produces is declared, so the response type is left to loggedPdfRequest.
        return loggedPdfRequest(log, requestStr, RequestBean.class, gadgetService::computeGauge);
    }
}
