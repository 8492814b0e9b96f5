/*
 * Runs gadget requests through the REST pipeline inherited from the superclasses. The JSON body is
 * parsed into a GadgetRequestBean subtype and turned, together with the preferences helper, into a
 * GadgetRequestCtx. That context goes to a caller-supplied computation, and the result is paired
 * with its context in a GadgetResultCtx before a response is built. One overload returns the
 * result as a plain OK entity, and loggedPdfRequest renders it as an inline PDF. Each stage is
 * timed through Perf; timing logs and error logging come from loggedRestRequest and loggedRequest.
 */
package com.ixderix.rf.web.rest.base;

import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.rest.api.http.CacheControl;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfpdf.PdfReportMetadata;
import com.ixderix.rf.plugin.rfpdf.PdfReportsExport;
import com.ixderix.rf.plugin.rfpdf.SoyExportRequest;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.ThrowingFunction;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.beans.gadget.ExportableGadgetResultBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetRequestBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetResultBean;
import com.ixderix.rf.web.rest.prefs.PreferencesHelper;
import com.ixderix.rf.web.rest.writer.SelfWritingPdfFile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.eclipse.jdt.annotation.NonNull;
import org.slf4j.Logger;

public abstract class AbstractGadgetResource extends AbstractRestResource {

    protected AbstractGadgetResource(
        RequestContextHelper reqCtxHelper,
        PreferencesHelper prefsHelper,
        RichPluginsService pluginsService)
    {
        super(reqCtxHelper, prefsHelper, pluginsService);
    }

    /**
     * makeResponse gets the whole GadgetResultCtx rather than just the result, so it can also read
     * request data such as the timestamp and user.
     */
    protected final <Q extends GadgetRequestBean, R> Response loggedGadgetRequest
        (Logger log,
         String requestJson,
         Class<Q> requestType,
         ThrowingFunction<@NonNull GadgetRequestCtx<Q>, @NonNull R, ? extends Exception> computeResult,
         final Function<? super @NonNull GadgetResultCtx<Q, R>, Response> makeResponse)
        throws Exception
    {
        return Perf.get(() -> "(AbstractGadgetResource) loggedGadgetRequest",
            () -> loggedRestRequest(log,
                requestJson,
                requestType,
                restCtx -> {
                    // The gadget context is built from the already parsed RestRequestCtx, so a
                    // JSON parse failure stops the request before preferences are touched.
                    final GadgetRequestCtx<Q> reqCtx = Perf.get(() -> "(AbstractGadgetResource) GadgetRequestCtx.of",
                        () -> GadgetRequestCtx.of(restCtx, this.prefsHelper));
                    @NonNull final R result = Perf.get(() -> "(AbstractGadgetResource) computeResult",
                        () -> computeResult.apply(reqCtx));
                    // Keeping reqCtx next to the result is what lets the PDF builder below use
                    // ctx.timeStamp, ctx.user and ctx itself.
                    return new GadgetResultCtx<>(reqCtx, result);
                },
                makeResponse::apply));
    }

    /**
     * The context is dropped here and only the result bean is returned, as 200 with caching
     * disabled; because the entity is a GadgetResultBean, the timing log line also gets its
     * appendLogInfo summary.
     */
    protected final <Q extends GadgetRequestBean, R extends GadgetResultBean> Response loggedGadgetRequest
        (Logger log,
         String requestJson,
         Class<Q> requestType,
         ThrowingFunction<@NonNull GadgetRequestCtx<Q>, @NonNull R, ? extends Exception> computeResult)
        throws Exception
    {
        return loggedGadgetRequest(log,
            requestJson,
            requestType,
            computeResult,
            ctx -> Perf.get(() -> "(AbstractGadgetResource) createResponseOk",
                () -> createResponseOk(ctx.getResult())));
    }

    /**
     * R must be an ExportableGadgetResultBean because the export data's title and type feed the
     * PDF metadata and the file name.
     */
    protected final <Q extends GadgetRequestBean, R extends ExportableGadgetResultBean> Response loggedPdfRequest
        (Logger log,
         final String requestJson,
         final Class<Q> requestType,
         final ThrowingFunction<@NonNull GadgetRequestCtx<Q>, @NonNull R, ? extends Exception> computeResult)
        throws Exception
    {
        // The export state is checked before loggedGadgetRequest starts, so any exception from
        // validate() leaves without the request timing or error logging.
        final PdfReportsExport pdfs = pluginsService.getPdfReportsExportState().validate();
        return loggedGadgetRequest(log,
            requestJson,
            requestType,
            computeResult,
            ctx -> {
                // The single Supplier in the stream yields one SoyExportRequest for the "gadget"
                // template; its data map is built only when the supplier's get is called.
                final SelfWritingPdfFile pdf = pdfs.makePdfDocument(Stream.of((Supplier<SoyExportRequest>) () -> {
                    final Map<String, Object> data = new LinkedHashMap<>();
                    // The time is rendered with the request's own context through Msg, so it
                    // follows that user's formatting.
                    data.put("pdfExportTime", Msg.date(ctx.timeStamp, DateTimeStyle.COMPLETE).get(ctx));
                    data.put("pdfExportUser", ctx.user);
                    data.put("pdfMetaData", PdfReportMetadata.create(ctx.getResult().getExportData().getTitle(), pdfs, ctx));
                    data.put("gadget", ctx);
                    return new SoyExportRequest("gadget", data);
                }));
                // The pattern gives two-digit year, month, day, a dash, then hour, minute and
                // second, so the name becomes "rich-filter-<type>-gadget-yyMMdd-HHmmss.pdf" and
                // sorts by time.
                final String fileDate = Msg.date(ctx.timeStamp, "yyMMdd-HHmmss").get(ctx);
                final String type = ctx.getResult().getExportData().getType();
                final String filename = "rich-filter-" + type + "-gadget-" + fileDate + ".pdf";
                // The same file name is sent in the custom X-QRF-Export-File-Name header as well
                // as in Content-Disposition below.
                final Response.ResponseBuilder responseBuilder = Response.status(Response.Status.OK)
                    .cacheControl(CacheControl.never())
                    .header("X-QRF-Export-File-Name", filename)
                    .type(SelfWritingPdfFile.PDF_MEDIA_TYPE)
                    .entity(pdf);
                // "inline" asks the browser to show the PDF rather than save it, while still
                // suggesting the quoted file name.
                responseBuilder.header("Content-Disposition", "inline; filename=\"" + filename + "\"");
                return Utils.nn(responseBuilder.build());
            });
    }
}
