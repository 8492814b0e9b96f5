/*
 * Serves the time-series chart gadget under /gadgets/time-series-chart: a configuration check,
 * series loading by GET or POST, and a PDF export. Unlike the other gadgets, the check reads a
 * display type and a value type and feeds their validated results into the series and axis checks.
 * The range type is validated first and, together with the filter, gates every check that depends
 * on the chosen series. Load and export both pass the request string and
 * GadgetTimeSeriesChartService.RequestBean to base-class helpers with computeStatistics as the
 * work.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.ValidTimeSeries;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.stats.date.RangeType;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;
import com.ixderix.rf.web.rest.base.AbstractGadgetResource;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.service.GadgetTimeSeriesChartService;

import java.util.List;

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
@Path("/gadgets/time-series-chart")
public final class GadgetTimeSeriesChartResource extends AbstractGadgetResource {
    private static final Logger log = Utils.getLogger(GadgetTimeSeriesChartResource.class);

    /**
     * Used only by the load and export endpoints.
     */
    private final GadgetTimeSeriesChartService gadgetService;

    @Inject
    public GadgetTimeSeriesChartResource(
        RequestContextHelper requestHelper,
        PreferencesHelper prefsHelper,
        RichPluginsService pluginsService,
        GadgetTimeSeriesChartService gadgetService
    ) {
        super(requestHelper, prefsHelper, pluginsService);
        this.gadgetService = gadgetService;
    }

    /**
     * Every parameter is an optional query value and arrives as null when missing; the debug
     * suffix is accepted but not read.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate/config{debug:.*}")
    public Response validateTimeSeriesConfig(
        @QueryParam("title") @Nullable PrefString gadgetTitle,
        @QueryParam("rf") @Nullable String richFilterId,
        @QueryParam("wq") @Nullable PrefString workingQuery,
        @QueryParam("frequency") @Nullable String frequency,
        @QueryParam("rangeType") @Nullable String rangeTypeStr,
        @QueryParam("duration") @Nullable String duration,
        @QueryParam("startDate") @Nullable String startDate,
        @QueryParam("endDate") @Nullable String endDate,
        @QueryParam("direction") @Nullable String direction,
        @QueryParam("displayType") @Nullable String displayType,
        @QueryParam("valueType") @Nullable String axisTypeKey,
        @QueryParam("timeSeries") @Nullable String timeSeriesIds
    ) {
        return loggedValidationRequest(
            log,
            validator -> {
                validator.validateTitleLength("title", gadgetTitle);
                @Nullable
                RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
                validator.validateBaseQuery("rf", richFilter);
                validator.validateWorkingQuery("wq", workingQuery);
                @Nullable
                RangeType rangeType = validator.validateRangeType("rangeType", rangeTypeStr);
                // When either the filter or the range type is null, the series list, value type,
                // frequency, dates, direction and display type are not checked at all.
                if (null != richFilter && rangeType != null) {
                    // The value type is validated as an argument here, so it too is checked only
                    // inside this guard; the one-dimensional gadget passes null in this position.
                    List<ValidTimeSeries> timeSeries = validator.validateTimeSeries(
                        "timeSeries",
                        timeSeriesIds,
                        richFilter,
                        validator.validateAxisType("valueType", axisTypeKey)
                    );
                    // Uses the general validateFrequency rather than the time-series variant of
                    // the one-dimensional gadget, and passes the validated display type instead of
                    // DEFAULT. Axis problems share the frequency key.
                    validator.validateTimeSeriesAxis(
                        "frequency",
                        timeSeries,
                        validator.validateFrequency("frequency", frequency),
                        rangeType,
                        duration,
                        direction,
                        startDate,
                        endDate,
                        validator.validateChartDisplayType("displayType", displayType)
                    );
                }
            }
        );
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("load-time-series{debug:.*}")
    @SuppressWarnings("null")
    public Response getStatistics(@QueryParam("req") String requestStr) throws Exception {
        // GET form of the load, with the request in the req query parameter.
        return loggedGadgetRequest(
            log,
            requestStr,
            GadgetTimeSeriesChartService.RequestBean.class,
            gadgetService::computeStatistics
        );
    }

    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("load-time-series{debug:.*}")
    public Response loadStatistics(String requestStr) throws Exception {
        // POST form of the same load, reading the whole request body as the request string.
        return loggedGadgetRequest(
            log,
            requestStr,
            GadgetTimeSeriesChartService.RequestBean.class,
            gadgetService::computeStatistics
        );
    }

    @GET
    @Path("export-time-series-chart{debug:.*}")
    public Response pdfStatistics(@QueryParam("req") String requestStr) throws Exception {
        // Export shares the bean class and service call with the load endpoints; the response type
        // is left to loggedPdfRequest.
        return loggedPdfRequest(
            log,
            requestStr,
            GadgetTimeSeriesChartService.RequestBean.class,
            gadgetService::computeStatistics
        );
    }
}
