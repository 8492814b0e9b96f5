/*
 * Serves the date bar chart gadget over REST. One endpoint checks the gadget configuration field
 * by field. The others load the statistics, as a GET query parameter or a POST body, or export
 * them through the PDF helper. All three loading routes decode the request string into
 * GadgetDateBarChartService.RequestBean and hand it to computeStatistics, so the response is
 * shaped by the shared AbstractGadgetResource helpers. Every path ends in a {debug:.*} template,
 * which matches any trailing text, including none.
 */
package com.ixderix.rf.web.rest.resource;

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
import com.ixderix.rf.web.rest.service.GadgetDateBarChartService;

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

/** Resource for the Date-BarChart Gadget. */
@AnonymousAllowed
@Path("/gadgets/date-bar-chart")
@SuppressWarnings("OverlyBroadThrowsClause")
public final class GadgetDateBarChartResource extends AbstractGadgetResource {
  /**
   * Handed to every logged* helper, so requests and failures are recorded under this class.
   */
  private static final Logger log = Utils.getLogger(GadgetDateBarChartResource.class);

  private final GadgetDateBarChartService gadgetService;

  @Autowired
  public GadgetDateBarChartResource(
      RequestContextHelper requestHelper,
      PreferencesHelper prefsHelper,
      RichPluginsService pluginsService,
      GadgetDateBarChartService gadgetService) {
    super(requestHelper, prefsHelper, pluginsService);
    this.gadgetService = gadgetService;
  }

  /**
   * Query parameter names differ from the Java names in places: dateFieldId is the date mapper
   * key, operation the display type and highlight the split type.
   */
  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("validate/config{debug:.*}")
  public Response validateDateChartConfig(
      @QueryParam("title") @Nullable PrefString gadgetTitle,
      @QueryParam("rf") @Nullable String richFilterId,
      @QueryParam("wq") @Nullable PrefString workingQuery,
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
    return loggedValidationRequest(
        log,
        validator -> {
          // Each check is given the name of the query parameter it is attributed to. Base-query
          // problems fall under rf, and the whole date axis falls under frequency.
          validator.validateTitleLength("title", gadgetTitle);
          RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
          RangeType rangeType = validator.validateRangeType("rangeType", rangeTypeStr);
          validator.validateBaseQuery("rf", richFilter);
          validator.validateWorkingQuery("wq", workingQuery);
          // The axis is built from the results of the mapper, frequency and display-type checks
          // plus the range settings. The stat-value and split checks below take this axis, so it
          // must be built first.
          SingleDateStatAxis dateAxis =
              validator.validateDateTimeAxis(
                  "frequency",
                  validator.validateDateMapper("dateFieldId", dateMapperKey),
                  validator.validateFrequency("frequency", frequency),
                  rangeType,
                  duration,
                  direction,
                  startDate,
                  endDate,
                  validator.validateChartDisplayType("operation", displayType));
          validator.validateDateChartStatVal("statValues", statVal, dateAxis, richFilter);
          validator.validateSplitType("highlight", splitType, richFilter, dateAxis);
        });
  }

  /**
   * The GET variant reads the serialized request from the req parameter. It shares its path with
   * the POST below, which reads the request from the body instead.
   */
  @Produces(MediaType.APPLICATION_JSON)
  @GET
  @Path("load-date-bar-chart{debug:.*}")
  public Response getStatistics(@QueryParam("req") String requestStr) throws Exception {
    return loggedGadgetRequest(
        log,
        requestStr,
        GadgetDateBarChartService.RequestBean.class,
        gadgetService::computeStatistics);
  }

  @Produces(MediaType.APPLICATION_JSON)
  @POST
  @Path("load-date-bar-chart{debug:.*}")
  @SuppressWarnings("OverlyBroadThrowsClause")
  public Response loadStatistics(String requestStr) throws Exception {
    return loggedGadgetRequest(
        log,
        requestStr,
        GadgetDateBarChartService.RequestBean.class,
        gadgetService::computeStatistics);
  }

  /**
   * Has no Produces annotation, so the response type is whatever loggedPdfRequest builds from the
   * same computeStatistics result.
   */
  @GET
  @Path("export-date-bar-chart{debug:.*}")
  @SuppressWarnings("OverlyBroadThrowsClause")
  public Response pdfStatistics(@QueryParam("req") String requestStr) throws Exception {
    return loggedPdfRequest(
        log,
        requestStr,
        GadgetDateBarChartService.RequestBean.class,
        gadgetService::computeStatistics);
  }
}
