/*
 * Serves the two-dimensional statistics gadget under /gadgets/two-d-stats, with one statistic type
 * per axis. The configuration check validates the shared settings once, then each axis
 * independently by the same rules: a date statistic gets a date-time axis built from its x- or
 * y-prefixed parameters, any other resolved statistic gets a result limit. Loading by GET or POST
 * and the PDF export pass the request string and GadgetStats2dService.RequestBean to base-class
 * helpers with computeStatistics as the work, so all three share one computation.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.stats.date.ChartDisplayType;
import com.ixderix.rf.stats.date.RangeType;
import com.ixderix.rf.stats.type.DateStatType;
import com.ixderix.rf.stats.type.StatType;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;
import com.ixderix.rf.web.rest.base.AbstractGadgetResource;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.service.GadgetStats2dService;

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
@Path("/gadgets/two-d-stats")
public final class GadgetStats2dResource extends AbstractGadgetResource {
    private static final Logger log = Utils.getLogger(GadgetStats2dResource.class);

    /**
     * Used only by the load and export endpoints; validation works through the validator alone.
     */
    private final GadgetStats2dService gadgetService;

    @Inject
    public GadgetStats2dResource(
        RequestContextHelper requestHelper,
        PreferencesHelper prefsHelper,
        RichPluginsService pluginsService,
        GadgetStats2dService gadgetService
    ) {
        super(requestHelper, prefsHelper, pluginsService);
        this.gadgetService = gadgetService;
    }

    /**
     * Each axis has its own prefixed parameter set; xNum is bound to maximumCols and yNum to
     * maximumRows. The debug suffix in the path is accepted but not read.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate/config{debug:.*}")
    public Response validate2dStatsConfig(
        @QueryParam("title") @Nullable PrefString gadgetTitle,
        @QueryParam("rf") @Nullable String richFilterId,
        @QueryParam("wq") @Nullable PrefString workingQuery,
        @QueryParam("xStatType") @Nullable String xAxisStat,
        @QueryParam("yStatType") @Nullable String yAxisStat,
        @QueryParam("statValues") @Nullable String statValues,
        @QueryParam("xNum") @Nullable String maximumCols,
        @QueryParam("yNum") @Nullable String maximumRows,
        @QueryParam("xFrequency") @Nullable String xFrequency,
        @QueryParam("yFrequency") @Nullable String yFrequency,
        @QueryParam("xRangeType") @Nullable String xRangeTypeStr,
        @QueryParam("yRangeType") @Nullable String yRangeTypeStr,
        @QueryParam("xDuration") @Nullable String xDuration,
        @QueryParam("yDuration") @Nullable String yDuration,
        @QueryParam("xDirection") @Nullable String xDirection,
        @QueryParam("yDirection") @Nullable String yDirection,
        @QueryParam("xStartDate") @Nullable String xStartDate,
        @QueryParam("xEndDate") @Nullable String xEndDate,
        @QueryParam("yStartDate") @Nullable String yStartDate,
        @QueryParam("yEndDate") @Nullable String yEndDate
    ) {
        return loggedValidationRequest(
            log,
            validator -> {
                validator.validateTitleLength("title", gadgetTitle);
                // Marked @Nullable, and unlike the one-dimensional check nothing below is guarded
                // on it, so the stat-value and both stat-type checks are handed the null as well.
                @Nullable
                RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
                validator.validateBaseQuery("rf", richFilter);
                validator.validateWorkingQuery("wq", workingQuery);
                // A single call to validateStatVal, rather than the validateMultiStatVal call made
                // by the one-dimensional gadget.
                validator.validateStatVal("statValues", statValues, richFilter);
                // Both types are resolved up front; either may come back null, and the branches
                // below then treat that axis as neither date nor plain statistic.
                StatType xStatType = validator.validateStatType("xStatType", xAxisStat, richFilter);
                StatType yStatType = validator.validateStatType("yStatType", yAxisStat, richFilter);
                if (xStatType instanceof DateStatType) {
                    @Nullable
                    RangeType rangeType = validator.validateRangeType("xRangeType", xRangeTypeStr);
                    // Unlike validateDateTimeAxis in the one-dimensional gadget, this variant
                    // receives a parameter name beside each value, namely xDuration, xDirection,
                    // xStartDate and xEndDate, instead of filing everything under the frequency
                    // key.
                    validator.validateDateTimeAxis2d(
                        "xFrequency",
                        (DateStatType) xStatType,
                        validator.validateFrequency("xFrequency", xFrequency),
                        rangeType,
                        "xDuration",
                        xDuration,
                        "xDirection",
                        xDirection,
                        "xStartDate",
                        xStartDate,
                        "xEndDate",
                        xEndDate,
                        ChartDisplayType.DEFAULT
                    );
                } else if (null != xStatType) {
                    // Reached only for a non-null, non-date x type; a null xStatType enters
                    // neither branch and leaves xNum unchecked. Default and cap are both 100, as
                    // in the one-dimensional gadget.
                    validator.validateMaxResults(
                        "xNum",
                        maximumCols,
                        100,
                        100
                    );
                }
                // Mirrors the x-axis block with y-prefixed parameters; a change to one side needs
                // the same change on the other to keep the axes consistent.
                if (yStatType instanceof DateStatType) {
                    @Nullable
                    RangeType rangeType = validator.validateRangeType("yRangeType", yRangeTypeStr);
                    validator.validateDateTimeAxis2d(
                        "yFrequency",
                        (DateStatType) yStatType,
                        validator.validateFrequency("yFrequency", yFrequency),
                        rangeType,
                        "yDuration",
                        yDuration,
                        "yDirection",
                        yDirection,
                        "yStartDate",
                        yStartDate,
                        "yEndDate",
                        yEndDate,
                        ChartDisplayType.DEFAULT
                    );
                } else if (null != yStatType) {
                    // Row limit for a non-null, non-date y statistic, again 100 for both default
                    // and cap.
                    validator.validateMaxResults(
                        "yNum",
                        maximumRows,
                        100,
                        100
                    );
                }
            }
        );
    }

    /**
     * GET form of the load, with the request in the req query parameter.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("load-2d-statistics{debug:.*}")
    @SuppressWarnings("null")
    public Response get2dStatistics(@QueryParam("req") String requestStr) throws Exception {
        return loggedGadgetRequest(
            log,
            requestStr,
            GadgetStats2dService.RequestBean.class,
            gadgetService::computeStatistics
        );
    }

    /**
     * POST form of the same load, reading the whole request body as the request string.
     */
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("load-2d-statistics{debug:.*}")
    @SuppressWarnings("null")
    public Response load2dStatistics(String requestStr) throws Exception {
        return loggedGadgetRequest(
            log,
            requestStr,
            GadgetStats2dService.RequestBean.class,
            gadgetService::computeStatistics
        );
    }

    /**
     * Export shares the bean class and service call with the load endpoints; the response type is
     * left to loggedPdfRequest.
     */
    @GET
    @Path("export-2d-statistics{debug:.*}")
    public Response pdfStatistics(@QueryParam("req") String requestStr) throws Exception {
        return loggedPdfRequest(
            log,
            requestStr,
            GadgetStats2dService.RequestBean.class,
            gadgetService::computeStatistics
        );
    }
}
