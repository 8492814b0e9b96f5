/*
 * Serves the pie chart gadget over REST with the same layout as the other gadget resources. A
 * validation endpoint runs checks on the configuration through the shared validator. A GET and a
 * POST endpoint both decode a request string into GadgetPieChartService.RequestBean and compute
 * statistics, and an export endpoint sends the same computation through the PDF helper. The slice
 * limits used in validation come from the service, so validation and computation share them.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;
import com.ixderix.rf.web.rest.base.AbstractGadgetResource;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.service.GadgetPieChartService;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resource for the PieChart Gadget.
 */
@AnonymousAllowed
@Path("/gadgets/pie-chart")
@SuppressWarnings("OverlyBroadThrowsClause")
public final class GadgetPieChartResource extends AbstractGadgetResource {
  /**
   * Shared logger handed to the base-class helpers for every endpoint of this gadget.
   */
  private static final Logger log = Utils.getLogger(GadgetPieChartResource.class);

  private final GadgetPieChartService gadgetService;

  @Autowired
  public GadgetPieChartResource(
      RequestContextHelper requestHelper,
      PreferencesHelper prefsHelper,
      RichPluginsService pluginsService,
      GadgetPieChartService gadgetService) {
    super(requestHelper, prefsHelper, pluginsService);
    this.gadgetService = gadgetService;
  }

  /**
   * The slices parameter feeds maximumSlices, and statValues feeds the stat-value check.
   */
  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("validate/config{debug:.*}")
  public Response validatePieChartConfig(
          @QueryParam("title") @Nullable PrefString gadgetTitle,
          @QueryParam("rf") @Nullable String richFilterId,
          @QueryParam("wq") @Nullable PrefString workingQuery,
          @QueryParam("statType") @Nullable String statType,
          @QueryParam("slices") @Nullable String maximumSlices,
          @QueryParam("statValues") @Nullable String statVals) {
    return loggedValidationRequest(
        log,
        validator -> {
          validator.validateTitleLength("title", gadgetTitle);
          RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
          validator.validateBaseQuery("rf", richFilter);
          validator.validateWorkingQuery("wq", workingQuery);
          // The stat type, stat values and slice count are checked only once the rich filter has
          // resolved to a non-null value. If it has not, only the title, filter and query checks
          // run.
          if (null != richFilter) {
            validator.validateStatType("statType", statType, richFilter);
            validator.validatePieChartStatVal("statValues", statVals, richFilter);
            // The bounds are the service's DEFAULT_SLICES and MAX_SLICES constants plus the
            // literal 2. Changing those constants changes what this check accepts.
            validator.validateMaxSlices("slices", maximumSlices, GadgetPieChartService.DEFAULT_SLICES, 2, GadgetPieChartService.MAX_SLICES);
          }
        });
  }

  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("load-pie-chart{debug:.*}")
  @SuppressWarnings("OverlyBroadThrowsClause")
  public Response getPieChart(@QueryParam("req") String requestStr) throws Exception {
    return loggedGadgetRequest(
        log, requestStr, GadgetPieChartService.RequestBean.class, gadgetService::computeStatistics);
  }

  /**
   * POST twin of getPieChart. It takes the same serialized request from the body, so longer
   * requests do not have to fit in a query string.
   */
  @Produces(MediaType.APPLICATION_JSON)
  @POST
  @Path("load-pie-chart{debug:.*}")
  @SuppressWarnings("OverlyBroadThrowsClause")
  public Response loadPieChart(String requestStr) throws Exception {
    return loggedGadgetRequest(log, requestStr, GadgetPieChartService.RequestBean.class,
        gadgetService::computeStatistics);
  }

  /**
   * Reuses computeStatistics but routes the result through loggedPdfRequest. It declares no media
   * type of its own.
   */
  @GET
  @Path("export-pie-chart{debug:.*}")
  @SuppressWarnings("OverlyBroadThrowsClause")
  public Response pdfStatistics(@QueryParam("req") String requestStr) throws Exception {
    return loggedPdfRequest(
            log,
            requestStr,
            GadgetPieChartService.RequestBean.class,
            gadgetService::computeStatistics);
  }
}
