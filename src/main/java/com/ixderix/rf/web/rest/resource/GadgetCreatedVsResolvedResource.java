/*
 * Provides the created-vs-resolved gadget's endpoints under /gadgets/created-vs-resolved:
 * validating its configuration, loading statistics by GET or POST, and exporting them. All three
 * loading paths parse the request string into GadgetCreatedVsResolvedService.RequestBean and
 * delegate to computeStatistics, so the JSON and export responses come from the same computation.
 * Validation goes through loggedValidationRequest. The validator checks each parameter under its
 * query name, and one cross-field rule is added here through validator.errors.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.date.RangeType;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.base.AbstractGadgetResource;
import com.ixderix.rf.web.rest.beans.gadget.CreatedVsResolvedMode;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.service.GadgetCreatedVsResolvedService;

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
@Path("/gadgets/created-vs-resolved")
public final class GadgetCreatedVsResolvedResource extends AbstractGadgetResource {
    private static final Logger log = Utils.getLogger(GadgetCreatedVsResolvedResource.class);

    private final GadgetCreatedVsResolvedService gadgetService;

    @Inject
    public GadgetCreatedVsResolvedResource(
            final RequestContextHelper requestHelper,
            final PreferencesHelper prefsHelper,
            final RichPluginsService pluginsService,
            final GadgetCreatedVsResolvedService gadgetService
    ) {
        super(requestHelper, prefsHelper, pluginsService);
        this.gadgetService = gadgetService;
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate/config{debug:.*}")
    public Response validateCreatedVsResolvedConfig(
            @QueryParam("title") @Nullable final PrefString gadgetTitle,
            @QueryParam("rf") @Nullable final String richFilterId,
            @QueryParam("wq") @Nullable final PrefString workingQuery,
            @QueryParam("cVsRMode") @Nullable final String modeStr,
            @QueryParam("startDateFieldId") @Nullable final String startDateFieldId,
            @QueryParam("endDateFieldId") @Nullable final String endDateFieldId,
            @QueryParam("frequency") @Nullable final String frequency,
            @QueryParam("rangeType") @Nullable final String rangeTypeStr,
            @QueryParam("duration") @Nullable final String durationStr,
            @QueryParam("startDate") @Nullable final String startDate,
            @QueryParam("endDate") @Nullable final String endDate,
            @QueryParam("operation") @Nullable final String displayType,
            @QueryParam("statValues") @Nullable final String statValues
    ) {
        return loggedValidationRequest(log, validator -> {

            validator.validateTitleLength("title", gadgetTitle);
            final RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
            final RangeType rangeType = validator.validateRangeType("rangeType", rangeTypeStr);
            validator.validateBaseQuery("rf", richFilter);
            validator.validateWorkingQuery("wq", workingQuery);
            // The mode is validated before the date fields because it decides which field ids are
            // checked.
            final CreatedVsResolvedMode mode = validator.validateCvsRMode("cVsRMode", modeStr);

            // In DEFAULT mode the submitted ids are ignored, and "created" and "resolutiondate"
            // are validated instead. For example, DEFAULT with startDateFieldId=duedate still
            // checks "created"; any other mode uses the query values.
            final DateMapper startDateKey = validator.validateCvsRDateMapper("startDateFieldId",
                    (mode == CreatedVsResolvedMode.DEFAULT) ? "created" : startDateFieldId);
            final DateMapper endDateKey = validator.validateCvsRDateMapper("endDateFieldId",
                    (mode == CreatedVsResolvedMode.DEFAULT) ? "resolutiondate" : endDateFieldId);

            // The null check skips the comparison when the start mapper did not validate. If both
            // keys resolve to the same mapper, the error is reported against endDateFieldId.
            if ((startDateKey != null) && startDateKey.equals(endDateKey)) {
                validator.errors.addError("endDateFieldId", Msg.of("com.ixderix.qrf.error.invalid.start-equals-end"));
            }

            // Frequency and display type are validated inline as arguments, frequency first, just
            // before the axis check runs. Axis problems are reported under "frequency" and
            // statistic value problems under "statValues".
            validator.validateCreatedVsResolvedAxis("frequency",
                    Utils.nn(startDateKey),
                    Utils.nn(endDateKey),
                    validator.validateFrequencyCreatedVsResolved("frequency", frequency),
                    rangeType,
                    durationStr,
                    startDate,
                    endDate,
                    validator.validateChartDisplayType("operation", displayType),
                    "statValues",
                    statValues);
        });
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("load-cvsr{debug:.*}")
    public Response getStatistics(
            @QueryParam("req") final String requestStr
    ) throws Exception {
        // GET takes the request from the "req" query parameter.
        return loggedGadgetRequest(log, requestStr, GadgetCreatedVsResolvedService.RequestBean.class,
                this.gadgetService::computeStatistics);
    }

    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("load-cvsr{debug:.*}")
    public Response loadStatistics(
            final String requestStr
    ) throws Exception {
        // POST takes the same request as the body, with identical handling.
        return loggedGadgetRequest(log, requestStr, GadgetCreatedVsResolvedService.RequestBean.class,
                this.gadgetService::computeStatistics);
    }

    @GET
    @Path("export-cvsr{debug:.*}")
    public Response pdfStatistics(
            @QueryParam("req") final String requestStr
    ) throws Exception {
        return loggedPdfRequest(log, requestStr, GadgetCreatedVsResolvedService.RequestBean.class,
                this.gadgetService::computeStatistics);
    }
}
