/*
 * Serves the REST endpoints of the one-dimensional statistics gadget under /gadgets/one-d-stats: a
 * configuration check, a data load reachable by GET or POST, and a PDF export. The check hands
 * each query parameter to a validator supplied by loggedValidationRequest from the base class, and
 * the statistic type decides which further checks run. The load and export endpoints pass the raw
 * request string and the GadgetStats1dService.RequestBean class to base-class helpers with
 * computeStatistics as the work to run, so both draw on the same computation. Besides the logger,
 * the injected service is the only field, shared by all requests.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.ValidTimeSeries;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.RangeType;
import com.ixderix.rf.stats.date.TimeSlice;
import com.ixderix.rf.stats.type.DateStatType;
import com.ixderix.rf.stats.type.StatType;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;
import com.ixderix.rf.web.rest.base.AbstractGadgetResource;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.service.GadgetStats1dService;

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

/**
 * Both class-level annotations allow every endpoint below to be called without a logged-in user.
 */
@UnrestrictedAccess
@AnonymousAllowed
@Path("/gadgets/one-d-stats")
public final class GadgetStats1dResource extends AbstractGadgetResource {
    private static final Logger log = Utils.getLogger(GadgetStats1dResource.class);

    /**
     * Used only by the load and export endpoints; the validation endpoint never calls it.
     */
    private final GadgetStats1dService gadgetService;

    /**
     * The first three collaborators are handed to AbstractGadgetResource; only the service is kept
     * here.
     */
    @Inject
    public GadgetStats1dResource(
        RequestContextHelper requestHelper,
        PreferencesHelper prefsHelper,
        RichPluginsService pluginsService,
        GadgetStats1dService gadgetService
    ) {
        super(requestHelper, prefsHelper, pluginsService);
        this.gadgetService = gadgetService;
    }

    /**
     * The {debug:.*} template lets the path carry any trailing text after config, and the captured
     * debug value is not read. Every parameter is an optional query value, so a missing one
     * arrives as null and each validator call below has to accept null.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate/config{debug:.*}")
    public Response validate1dStatsConfig(
        @QueryParam("title") @Nullable PrefString gadgetTitle,
        @QueryParam("rf") @Nullable String richFilterId,
        @QueryParam("wq") @Nullable PrefString workingQuery,
        @QueryParam("statType") @Nullable String statisticType,
        @QueryParam("num") @Nullable String maximumRows,
        @QueryParam("slices") @Nullable String maximumSlices,
        @QueryParam("frequency") @Nullable String frequencyStr,
        @QueryParam("rangeType") @Nullable String rangeTypeStr,
        @QueryParam("duration") @Nullable String duration,
        @QueryParam("startDate") @Nullable String startDate,
        @QueryParam("endDate") @Nullable String endDate,
        @QueryParam("direction") @Nullable String directionStr,
        @QueryParam("statValues") @Nullable String statVals,
        @QueryParam("timeSeries") @Nullable String timeSeries
    ) {
        return loggedValidationRequest(
            log,
            validator -> {
                validator.validateTitleLength("title", gadgetTitle);
                // Marked @Nullable; when it comes back null the base-query check still receives
                // the null, but every stat-type check below is skipped.
                @Nullable RichFilterDef richFilter = validator.validateRichFilter(
                    "rf",
                    richFilterId
                );
                validator.validateBaseQuery("rf", richFilter);
                validator.validateWorkingQuery("wq", workingQuery);
                if (null != richFilter) {
                    // The literal comes first, so a null statType falls into the else branch and
                    // is validated as an ordinary stat type. A time-series gadget never resolves
                    // statType, statValues, num or slices; it checks the series list and its time
                    // axis instead.
                    if ("time-series".equals(statisticType)) {
                        // The last argument is null here, whereas the time-series chart resource
                        // passes a validated axis type in this position.
                        List<ValidTimeSeries> validTimeSeries = validator.validateTimeSeries(
                            "timeSeries",
                            timeSeries,
                            richFilter,
                            null
                        );
                        // Uses the time-series variant of the frequency check, not the
                        // validateFrequency call used for date statistics below.
                        TimeSlice frequency = validator.validateFrequencyTimeSeries(
                            "frequency",
                            frequencyStr
                        );
                        @Nullable RangeType rangeType = validator.validateRangeType(
                            "rangeType",
                            rangeTypeStr
                        );
                        // Axis problems share the frequency key, and the display type is fixed at
                        // DEFAULT because no display-type parameter is read by this gadget.
                        validator.validateTimeSeriesAxis(
                            "frequency",
                            validTimeSeries,
                            frequency,
                            rangeType,
                            duration,
                            directionStr,
                            startDate,
                            endDate,
                            ChartDisplayType.DEFAULT
                        );
                    } else {
                        // The resolved type picks the next branch: a DateStatType gets a date-time
                        // axis, anything else, including a null result, gets row and slice limits.
                        StatType type = validator.validateStatType(
                            "statType",
                            statisticType,
                            richFilter
                        );
                        // Stat values are checked against the filter whatever type was resolved.
                        validator.validateMultiStatVal("statValues", statVals, richFilter);
                        if (type instanceof DateStatType) {
                            DateStatType dateStatType = (DateStatType) type;
                            @Nullable RangeType rangeType = validator.validateRangeType(
                                "rangeType",
                                rangeTypeStr
                            );
                            // The frequency is validated inline and its result passed straight in;
                            // a null range type is passed on as is.
                            validator.validateDateTimeAxis(
                                "frequency",
                                dateStatType,
                                validator.validateFrequency("frequency", frequencyStr),
                                rangeType,
                                duration,
                                directionStr,
                                startDate,
                                endDate,
                                ChartDisplayType.DEFAULT
                            );
                        } else {
                            // The table resource passes DEFAULT_ROWS then MAX_ROWS in these
                            // positions, so here both the default and the cap for num are 100.
                            validator.validateMaxResults(
                                "num",
                                maximumRows,
                                100,
                                100
                            );
                            // Three integer bounds for the slice count; neither this nor the row
                            // limit runs for date or time-series statistics.
                            validator.validateMaxSlices(
                                "slices",
                                maximumSlices,
                                10,
                                2,
                                10
                            );
                        }
                    }
                }
            }
        );
    }

    /**
     * GET form of the load: the request travels in the req query parameter and loggedGadgetRequest
     * receives the target bean class for it before computeStatistics runs.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("load-1d-statistics{debug:.*}")
    @SuppressWarnings("null")
    public Response get1dStatistics(@QueryParam("req") String requestStr) throws Exception {
        return loggedGadgetRequest(
            log,
            requestStr,
            GadgetStats1dService.RequestBean.class,
            gadgetService::computeStatistics
        );
    }

    /**
     * POST form of the same load: the whole request body is the request string, so its size is not
     * bound by URL length.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("load-1d-statistics{debug:.*}")
    public Response load1dStatistics(String requestStr) throws Exception {
        return loggedGadgetRequest(
            log,
            requestStr,
            GadgetStats1dService.RequestBean.class,
            gadgetService::computeStatistics
        );
    }

    @GET
    @Path("export-1d-statistics{debug:.*}")
    public Response pdfStatistics(@QueryParam("req") String requestStr) throws Exception {
        return loggedPdfRequest(
            log,
            requestStr,
            GadgetStats1dService.RequestBean.class,
            gadgetService::computeStatistics
        );
    }
}
