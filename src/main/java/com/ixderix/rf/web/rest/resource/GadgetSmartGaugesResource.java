/*
 * Serves the smart gauges gadget over REST. One endpoint checks the configuration, and three
 * endpoints compute the gauges from a request string: as JSON from a GET query parameter or a POST
 * body, or as a PDF export. Validation depends on a mode key. One mode checks only a statistic
 * value per clause, and the other checks a gauge together with its value and sla field. All
 * compute endpoints pass computeSmartGauges to wrappers inherited from AbstractGadgetResource.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.stats.gauge.SmartGaugeMode;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;
import com.ixderix.rf.web.rest.base.AbstractGadgetResource;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.service.GadgetSmartGaugesService;
import com.ixderix.rf.web.rest.service.GadgetSmartGaugesService.RequestBean;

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
 * /gadgets/smart-gauges.
 */
@UnrestrictedAccess
@AnonymousAllowed
@Path("/gadgets/smart-gauges")
public final class GadgetSmartGaugesResource extends AbstractGadgetResource {
    
    private static final Logger log = Utils.getLogger(GadgetSmartGaugesResource.class);
    
    private final GadgetSmartGaugesService gadgetService;
    
    @Inject
    public GadgetSmartGaugesResource(RequestContextHelper requestHelper, PreferencesHelper prefsHelper,
                                      RichPluginsService pluginsService, GadgetSmartGaugesService gadgetService) {
        super(requestHelper, prefsHelper, pluginsService);
        this.gadgetService = gadgetService;
    }
    
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate/config{debug:.*}")
    public Response validateSmartGaugesConfig(@QueryParam("title") @Nullable PrefString gadgetTitle,
                                               @QueryParam("rf") @Nullable String richFilterId,
                                               @QueryParam("wq") @Nullable PrefString workingQuery,
                                               @QueryParam("mode") @Nullable String modeKey,
                                               @QueryParam("gauge") @Nullable String gauge,
                                               @QueryParam("smartFilter") @Nullable String smartFilterId,
                                               @QueryParam("statValues") @Nullable String statVal,
                                               @QueryParam("sla") @Nullable String slaField) {
        return loggedValidationRequest(log, validator -> {
            validator.validateTitleLength("title", gadgetTitle);
            RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
            validator.validateBaseQuery("rf", richFilter);
            validator.validateWorkingQuery("wq", workingQuery);
            // Everything below needs a resolved rich filter. Without one, the smart filter, mode,
            // gauge and sla field are not checked at all.
            if (null != richFilter) {
                validator.validateLabeledSmartFilter("smartFilter", smartFilterId, richFilter);
                // The mode is read only inside this guard, so a bad mode key goes unnoticed when
                // no rich filter resolved.
                final SmartGaugeMode mode = SmartGaugeMode.ofKey(modeKey);
                if (mode == SmartGaugeMode.VALUE_PER_CLAUSE) {
                    // In this mode only the statistic value is checked, and its errors are keyed
                    // under value rather than statValues.
                    validator.validateGaugeStatVal("value", statVal, richFilter);
                } else {
                    // Any mode other than the two handled here ends validation with an
                    // AssertionError that carries the mode, instead of producing a field error.
                    if (mode != SmartGaugeMode.GAUGE_PER_CLAUSE) {
                        throw new AssertionError(mode);
                    }
                    // The gauge, statistic value and sla field are checked together, with errors
                    // keyed under filter and value rather than the query parameter names.
                    validator.validateSmartGauge("filter", "value", gauge, statVal, slaField, richFilter);
                }
            }
        });
    }
    
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("load-smart-gauges{debug:.*}")
    public Response getSmartGauges(@QueryParam("req") String requestStr) throws Exception {
        // The GET form reads the request string from the req query parameter.
        return loggedGadgetRequest(log, requestStr, RequestBean.class, gadgetService::computeSmartGauges);
    }
    
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("load-smart-gauges{debug:.*}")
    public Response loadSmartGauges(String requestStr) throws Exception {
        // Same as getSmartGauges, except that the whole POST body is the request string.
        return loggedGadgetRequest(log, requestStr, RequestBean.class, gadgetService::computeSmartGauges);
    }
    
    @GET
    @Path("export-smart-gauges{debug:.*}")
    public Response pdfStatistics(@QueryParam("req") String requestStr) throws Exception {
        // No @Produces is declared, so the response type is left to loggedPdfRequest.
        return loggedPdfRequest(log, requestStr, RequestBean.class, gadgetService::computeSmartGauges);
    }
}
