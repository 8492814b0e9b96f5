/*
 * Serves the flexi chart gadget over REST. One endpoint checks a saved gadget configuration field
 * by field. Three endpoints compute the chart from a request string: as JSON read from a GET query
 * parameter or a POST body, or as a PDF export. Each compute endpoint hands the string, the
 * service's RequestBean type and computeStatistics to a wrapper inherited from
 * AbstractGadgetResource. Validation branches on whether a date field is given, and the date-axis
 * checks then replace the plain stat type check.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.stats.axis.SingleDateStatAxis;
import com.ixderix.rf.stats.date.RangeType;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;
import com.ixderix.rf.web.rest.base.AbstractGadgetResource;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.prefs.PreferencesValidator;
import com.ixderix.rf.web.rest.service.GadgetFlexiChartService;
import com.ixderix.rf.web.rest.service.GadgetFlexiChartService.RequestBean;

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
 * Both annotations let requests through without a logged-in user, and every path below is relative
 * to /gadgets/flexi-charts.
 */
@UnrestrictedAccess
@AnonymousAllowed
@Path("/gadgets/flexi-charts")
public final class GadgetFlexiChartResource extends AbstractGadgetResource {
    
    private static final Logger log = Utils.getLogger(GadgetFlexiChartResource.class);
    
    /**
     * All three compute endpoints call this service's computeStatistics, so the JSON and PDF
     * output come from one computation.
     */
    private final GadgetFlexiChartService gadgetService;

    @Inject
    public GadgetFlexiChartResource(RequestContextHelper requestHelper, PreferencesHelper prefsHelper,
                                    RichPluginsService pluginsService, GadgetFlexiChartService gadgetService) {
        super(requestHelper, prefsHelper, pluginsService);
        this.gadgetService = gadgetService;
    }
    
    /**
     * The {debug:.*} template matches any suffix after config, including none, and the captured
     * value is never read. Every query parameter may be absent and then arrives as null.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate/config{debug:.*}")
    public Response validateFlexiChartConfig(@QueryParam("title") @Nullable PrefString gadgetTitle,
                                              @QueryParam("rf") @Nullable String richFilterId,
                                              @QueryParam("wq") @Nullable PrefString workingQuery,
                                              @QueryParam("statType") @Nullable String statType,
                                              @QueryParam("splitStatType") @Nullable String splitStatType,
                                              @QueryParam("slices") @Nullable String maximumSlices,
                                              @QueryParam("splitSlices") @Nullable String splitMaximumSlices,
                                              @QueryParam("statValues") @Nullable String statVals,
                                              @QueryParam("layout") @Nullable String layout,
                                              @QueryParam("dateFieldId") @Nullable String dateMapperKey,
                                              @QueryParam("frequency") @Nullable String frequency,
                                              @QueryParam("rangeType") @Nullable String rangeTypeStr,
                                              @QueryParam("duration") @Nullable String duration,
                                              @QueryParam("startDate") @Nullable String startDate,
                                              @QueryParam("endDate") @Nullable String endDate,
                                              @QueryParam("direction") @Nullable String direction,
                                              @QueryParam("operation") @Nullable String displayType,
                                              @QueryParam("statValues") @Nullable String statVal,
                                              @QueryParam("highlight") @Nullable String splitType) {
        return loggedValidationRequest(log, validator -> {
            validator.validateTitleLength("title", gadgetTitle);
            // The filter may come back null, yet it still reaches validateBaseQuery and the
            // unguarded checks further down. Only the value and slice checks wait for a non-null
            // filter.
            RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
            validator.validateBaseQuery("rf", richFilter);
            validator.validateWorkingQuery("wq", workingQuery);
            validator.validateChartLayout("layout", layout);
            if (null != richFilter) {
                // Value
                validator.validateFlexiChartStatVal("statValues", statVals, richFilter, null);
                // Slices must lie between 1 and MAX_SLICES, with DEFAULT_SLICES as the fallback.
                // For a CHARTS_2D layout the split stat type is also checked strictly, and
                // splitSlices gets the same bounds.
                validator.validateMaxSlices("slices", maximumSlices, GadgetFlexiChartService.DEFAULT_SLICES, 1, GadgetFlexiChartService.MAX_SLICES);
                // Additional Values
                if (PreferencesValidator.CHARTS_2D.contains(layout)) {
                    // Split Type
                    validator.validateSplitTypeStrict("splitStatType", splitStatType, richFilter);
                    // Slices
                    validator.validateMaxSlices("splitSlices", splitMaximumSlices, GadgetFlexiChartService.DEFAULT_SLICES, 1, GadgetFlexiChartService.MAX_SLICES);
                }
            }
            // A date field switches validation to a time-based chart. Java evaluates the arguments
            // left to right, so the order is: rangeType, then dateFieldId, frequency and
            // operation, and finally validateDateTimeAxis.
            if (dateMapperKey != null) {
                validator.validateFlexiChartIntervalLayout("layout", layout);
                RangeType rangeType = validator.validateRangeType("rangeType", rangeTypeStr);
                SingleDateStatAxis dateAxis = validator.validateDateTimeAxis("frequency",
                        validator.validateDateMapper("dateFieldId", dateMapperKey),
                        validator.validateFrequency("frequency", frequency),
                        rangeType,
                        duration, direction, startDate, endDate,
                        validator.validateChartDisplayType("operation", displayType));
                // statVal and statVals are both bound to statValues and so hold the same text.
                // Here it is checked against the date axis as well as the filter.
                validator.validateDateChartStatVal("statValues", statVal, dateAxis, richFilter);
                // The highlight check depends on the axis built above, so it must stay after
                // validateDateTimeAxis.
                validator.validateSplitType("highlight", splitType, richFilter, dateAxis);
            } else {
                // The plain stat type is checked only when no date field was given, and even with
                // a null filter.
                validator.validateStatType("statType", statType, richFilter);
            }
        });
    }
    
    /**
     * The GET form reads the request from the req query parameter and passes it unchanged to
     * loggedGadgetRequest.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("load-flexi-chart{debug:.*}")
    public Response getFlexiChart(@QueryParam("req") String requestStr) throws Exception {
        return loggedGadgetRequest(log, requestStr, RequestBean.class, gadgetService::computeStatistics);
    }
    
    /**
     * Identical to getFlexiChart, except that the whole POST body is the request string.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("load-flexi-chart{debug:.*}")
    public Response loadFlexiChart(String requestStr) throws Exception {
        return loggedGadgetRequest(log, requestStr, RequestBean.class, gadgetService::computeStatistics);
    }
    
    @GET
    @Path("export-flexi-chart{debug:.*}")
    public Response pdfStatistics(@QueryParam("req") String requestStr) throws Exception {
        return loggedPdfRequest(log, requestStr, RequestBean.class, gadgetService::computeStatistics);
    }
}
