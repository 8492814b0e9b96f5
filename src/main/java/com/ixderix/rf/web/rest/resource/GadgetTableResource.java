/*
 * Serves the issue-table gadget under /gadgets/table: a configuration check, table loading by GET
 * or POST, a PDF export and a spreadsheet export. The check covers title, filter, queries, row
 * count and table mode, and the only link between these checks is the filter passed to the
 * base-query check. Loading runs GadgetTableService.computeTable on a RequestBean, while both
 * exports convert the request into ExportRequestBean and call their own export methods. The
 * spreadsheet export also supplies its own response builder so the download is named after the
 * request's time stamp.
 */
package com.ixderix.rf.web.rest.resource;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.rest.api.http.CacheControl;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.exceptions.PluginLicenseException;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;
import com.ixderix.rf.web.rest.base.AbstractGadgetResource;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.service.GadgetTableService;

import java.io.IOException;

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
@Path("/gadgets/table")
public final class GadgetTableResource extends AbstractGadgetResource {
    private static final Logger log = Utils.getLogger(GadgetTableResource.class);

    /**
     * DEFAULT_ROWS and MAX_ROWS are passed together to validateMaxResults for num: 10 and 50 here,
     * against 100 and 100 in the statistics gadgets.
     */
    private static final Integer DEFAULT_ROWS = 10;
    private static final int MAX_ROWS = 50;

    /**
     * Shared by all four data endpoints; each picks a different service method.
     */
    private final GadgetTableService gadgetService;

    @Inject
    public GadgetTableResource(
        RequestContextHelper requestHelper,
        PreferencesHelper prefsHelper,
        RichPluginsService pluginsService,
        GadgetTableService gadgetService
    ) {
        super(requestHelper, prefsHelper, pluginsService);
        this.gadgetService = gadgetService;
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("validate/config{debug:.*}")
    public Response validateTableConfig(
        @QueryParam("title") @Nullable PrefString gadgetTitle,
        @QueryParam("rf") @Nullable String richFilterId,
        @QueryParam("wq") @Nullable PrefString workingQuery,
        @QueryParam("num") @Nullable String maximumRows,
        @QueryParam("tableMode") @Nullable String tableMode
    ) {
        return loggedValidationRequest(
            log,
            validator -> {
                validator.validateTitleLength("title", gadgetTitle);
                @Nullable
                RichFilterDef richFilter = validator.validateRichFilter("rf", richFilterId);
                validator.validateBaseQuery("rf", richFilter);
                validator.validateWorkingQuery("wq", workingQuery);
                // Unlike the statistics gadgets, the row limit and table mode are checked whether
                // or not the filter resolved.
                validator.validateMaxResults("num", maximumRows, DEFAULT_ROWS, MAX_ROWS);
                validator.validateTableMode("tableMode", tableMode);
            }
        );
    }

    @Produces(MediaType.APPLICATION_JSON)
    @GET
    @Path("load-table{debug:.*}")
    @SuppressWarnings("null")
    public Response getTable(@QueryParam("req") String requestStr) throws Exception {
        // GET form of the load, with the request in the req query parameter.
        return loggedGadgetRequest(
            log,
            requestStr,
            GadgetTableService.RequestBean.class,
            gadgetService::computeTable
        );
    }

    @Produces(MediaType.APPLICATION_JSON)
    @POST
    @Path("load-table{debug:.*}")
    public Response loadTable(String requestStr) throws Exception {
        // POST form of the same load, reading the whole request body as the request string.
        return loggedGadgetRequest(
            log,
            requestStr,
            GadgetTableService.RequestBean.class,
            gadgetService::computeTable
        );
    }

    @GET
    @Path("export-pdf-table{debug:.*}")
    public Response pdfTable(@QueryParam("req") String requestStr) throws Exception {
        // Export takes ExportRequestBean, not RequestBean, and calls exportPdfIssues rather than
        // the table computation.
        return loggedPdfRequest(
            log,
            requestStr,
            GadgetTableService.ExportRequestBean.class,
            gadgetService::exportPdfIssues
        );
    }

    /**
     * Declares the Office Open XML spreadsheet media type, so the result is an .xlsx workbook. The
     * path has no {debug:.*} suffix, so only the exact export path matches.
     */
    @Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    @GET
    @Path("export")
    @SuppressWarnings("null")
    public Response excelTable(@QueryParam("req") String requestStr)
        throws PluginLicenseException, FieldException, IOException, SearchException,
        BadRequestException, Exception {
        // The whole request runs inside Perf.getStr under the label getExportedIssues, and the
        // value it returns is the endpoint's response.
        return Perf.getStr(
            "getExportedIssues",
            () ->
                loggedGadgetRequest(
                    log,
                    requestStr,
                    GadgetTableService.ExportRequestBean.class,
                    gadgetService::exportIssues,
                    ctx -> {
                        // This overload of loggedGadgetRequest takes a response builder, and ctx
                        // carries the request's timeStamp and the exportIssues result. With the
                        // pattern yyMMdd-HHmmss the name becomes rich-filter-results- followed by
                        // six date digits, a dash, six time digits and .xlsx, formatted by the
                        // context's date-time format.
                        final String date = ctx
                            .getJavaDateTimeFormat("yyMMdd-HHmmss")
                            .format(ctx.timeStamp);
                        final String filename = "rich-filter-results-" + date + ".xlsx";
                        // The attachment disposition makes browsers save the workbook rather than
                        // display it, and CacheControl.never() marks the generated file as not to
                        // be cached.
                        Response response =
                            Response
                                .status(Response.Status.OK)
                                .header(
                                    "Content-Disposition",
                                    "attachment; filename=\"" + filename + "\""
                                )
                                .entity(ctx.result)
                                .cacheControl(CacheControl.never())
                                .build();
                        return Utils.nn(response);
                    }
                )
        );
    }
}
