/*
 * Base for REST resources, with three parts: building the per-request RequestCtx, building JAX-RS
 * responses, and timing and logging each request. The response factories give every status code a
 * fixed meaning and disable caching on every response. loggedRequest creates the context, runs the
 * subclass's function on it and logs the elapsed time at a level chosen by duration. On any
 * throwable it logs a debug line and rethrows the same object. When a caller passes no request
 * parameters, log lines fall back to the method and query string of the executing HTTP request.
 */
package com.ixderix.rf.web.rest.base;

import com.atlassian.jira.rest.api.http.CacheControl;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.ThrowingFunction;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.ErrorBean;
import com.ixderix.rf.web.rest.beans.gadget.GadgetResultBean;

import java.time.Duration;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

public abstract class AbstractResource {

    private final RequestContextHelper requestHelper;

    public AbstractResource(RequestContextHelper reqCtxHelper) { requestHelper = reqCtxHelper; }

    public RequestContextHelper getRequestHelper() { return requestHelper; }

    /**
     * loggedRequest calls this once per request and hands the same context to the response
     * function.
     */
    protected final RequestCtx makeRequest() { return getRequestHelper().makeRequest(); }

    /**
     * Every factory that carries an entity ends here, so every such response gets
     * CacheControl.never(); a null type leaves the media type unset on the builder.
     */
    private static Response createResponse(Response.Status status, Object entity, @Nullable MediaType type) {
        final Response.ResponseBuilder builder = Response.status(status).entity(entity).cacheControl(CacheControl.never());
        if (null != type) builder.type(type);
        final Response response = builder.build();
        // This assert only runs when assertions are enabled; otherwise a null would be returned as
        // is.
        assert null != response;
        return response;
    }

    private static Response createResponseNoContent(Response.Status status) {
        // noContent() starts at 204, and the later status() call overrides it, so this helper also
        // yields an empty 200 or 202.
        final Response response = Response.noContent().status(status).cacheControl(CacheControl.never()).build();
        assert null != response;
        return response;
    }

    protected static Response createResponseBadRequest(ErrorBean errors) {
        return createResponse(Response.Status.BAD_REQUEST, errors, null);
    }

    /**
     * Each bad-request overload reduces to an ErrorBean; without a field name the message is a
     * general error, and with one it is tied to that field.
     */
    protected static Response createResponseBadRequest(Msg message, RequestCtx ctx) {
        return createResponseBadRequest(ErrorBean.ofErrorMessage(message, ctx));
    }

    protected static Response createResponseBadRequest(MsgException error, RequestCtx ctx) {
        return createResponseBadRequest(error.getMsg(), ctx);
    }

    protected static Response createResponseBadRequest(String field, Msg message, RequestCtx ctx) {
        return createResponseBadRequest(ErrorBean.ofError(field, message, ctx));
    }

    protected static Response createResponseBadRequest(String field, MsgException error, RequestCtx ctx) {
        return createResponseBadRequest(field, error.getMsg(), ctx);
    }

    /**
     * MediaType.valueOf parses a string such as "application/json" and throws
     * IllegalArgumentException for an unparseable value.
     */
    protected static Response createResponseOk(Object entity, String mediaType) {
        return createResponseOk(entity, Utils.nn(MediaType.valueOf(mediaType)));
    }

    protected static Response createResponseOk(Object entity, MediaType type) {
        return createResponse(Response.Status.OK, entity, type);
    }

    protected static Response createResponseOk(Object entity) {
        return createResponse(Response.Status.OK, entity, null);
    }

    protected static Response createResponseCreated(Object entity) {
        return createResponse(Response.Status.CREATED, entity, null);
    }

    /**
     * Updates answer 202 ACCEPTED with the entity rather than 200.
     */
    protected static Response createResponseUpdated(Object entity) {
        return createResponse(Response.Status.ACCEPTED, entity, null);
    }

    protected static Response createResponseDeleted() {
        return createResponseNoContent(Response.Status.NO_CONTENT);
    }

    /**
     * A move answers 202 with an empty body, while a delete answers 204.
     */
    protected static Response createResponseMoved() {
        return createResponseNoContent(Response.Status.ACCEPTED);
    }

    /**
     * Any recorded error gives 400 with the ErrorBean; otherwise the answer is an empty 200.
     */
    protected static final Response createValidationResponse(ErrorBean errors) {
        if (errors.hasAnyErrors()) return createResponseBadRequest(errors);
        else return createResponseNoContent(Response.Status.OK);
    }

    /**
     * Creating the context, computing the response and logging it all sit inside the try, so a
     * failure in any of them is logged and rethrown. The cast to E is unchecked and erased, so t
     * leaves unchanged whatever its type, including runtime exceptions and Errors.
     */
    protected final <E extends Exception> Response loggedRequest
        (final Logger log,
         final @Nullable String requestParams,
         final ThrowingFunction<RequestCtx, Response, E> computeResponse)
        throws E
    {
        // Taken before makeRequest so that building the context counts toward the logged duration.
        final long startNanos = System.nanoTime();
        try {
            final RequestCtx ctx = Perf.get(() -> "(AbstractResource) makeRequest", this::makeRequest);
            final Response response = Perf.get(() -> "(AbstractResource) computeResponse",
                () -> computeResponse.apply(ctx));
            // An exception from logging also reaches the catch below, and then the computed
            // response is not returned.
            Perf.run(() -> "(AbstractResource) logRequestResponse",
                () -> logRequestResponse(log, requestParams, response, startNanos));
            return response;
        } catch (final Throwable t) {
            logRequestError(log, startNanos, t, requestParams);
            throw (E) t;
        }
    }

    /**
     * Thresholds for logRequestResponse: at least 2 minutes logs at error, at least 30 seconds at
     * warn, at least 2 seconds at info, anything shorter at debug.
     */
    private static final Duration ERROR_TIME_LIMIT = Duration.ofMinutes(2);
    private static final Duration WARNING_TIME_LIMIT = Duration.ofSeconds(30);
    private static final Duration INFO_TIME_LIMIT = Duration.ofSeconds(2);

    private static final String ERROR_HINT =
        "This is abnormal; please check the relevant rich filter or gadget";

    private static final String WARNING_HINT =
        "If this happens often it may indicate inefficient JQL in the relevant rich filter or gadget";

    /**
     * The checks are nested, so a level is tried only when every higher level is enabled and its
     * limit was not reached. For example, a 45-second request logs at warn with WARNING_HINT, and
     * a 500 ms request logs only at debug. If error logging is disabled, nothing is logged at all.
     */
    private static final void logRequestResponse(
        final Logger log,
        final @Nullable String requestParams,
        final Response response,
        final long startNanos)
    {

        // The duration covers context creation and response computation but not the building of
        // this log message.
        final Duration time = Duration.ofNanos(System.nanoTime() - startNanos);

        if (log.isErrorEnabled()) {
            if (time.compareTo(ERROR_TIME_LIMIT) >= 0) {
                log.error(createMessage(log, time, ERROR_HINT, requestParams, response));
                return;
            }

            if (log.isWarnEnabled()) {
                if (time.compareTo(WARNING_TIME_LIMIT) >= 0) {
                    log.warn(createMessage(log, time, WARNING_HINT, requestParams, response));
                    return;
                }

                if (log.isInfoEnabled()) {
                    if (time.compareTo(INFO_TIME_LIMIT) >= 0) {
                        log.info(createMessage(log, time, null, requestParams, response));
                        return;
                    }

                    if (log.isDebugEnabled()) {
                        log.debug(createMessage(log, time, null, requestParams, response));
                    }
                }
            }
        }

    }

    /**
     * Failures are logged only at debug, with the exception class name and elapsed milliseconds
     * but no stack trace.
     */
    private static final void logRequestError
        (final Logger log,
         final long startNanos,
         final Throwable t,
         final @Nullable String requestParams)
    {
        if (log.isDebugEnabled()) {
            final Duration time = Duration.ofNanos(System.nanoTime() - startNanos);
            log.debug("Encountered {} after {} milliseconds for request: {}",
                t.getClass().getName(),
                time.toMillis(),
                null != requestParams ? requestParams : getExecutingHttpRequestParams());
        }
    }

    /**
     * Builds "<METHOD> request took <ms> ms[. <hint>]: <params>" followed by appendDetails. For
     * example, a POST taking 31250 ms gives "POST request took 31250 ms. If this happens often...:
     * " plus the request JSON.
     */
    private static final String createMessage(final Logger log,
                                              final Duration elapsedTime,
                                              final @Nullable String explanation,
                                              final @Nullable String requestParams,
                                              final Response response)
    {

        // ExecutingHttpRequest.get() may give null, which Optional turns into the "[unknown
        // method]" placeholder.
        final String method = Optional.ofNullable(ExecutingHttpRequest.get())
            .map(HttpServletRequest::getMethod)
            .orElse("[unknown method]");

        final StringBuilder sb = new StringBuilder
            (method)
            .append(" request took ")
            .append(elapsedTime.toMillis())
            .append(" ms");

        if (null != explanation) {
            sb.append(". ").append(explanation);
        }

        // loggedRestRequest passes the JSON body here, while null callers such as
        // loggedValidationRequest fall back to the query string.
        final String requestDetails = null != requestParams ? requestParams : getExecutingHttpRequestParams();
        sb.append(": ").append(requestDetails);

        appendDetails(log, sb, response);

        return sb.toString();
    }

    /**
     * A GadgetResultBean entity appends its own summary after " -> " at any level; status and the
     * entity's toString are added only when trace is enabled.
     */
    private static final void appendDetails
        (final Logger log,
         final StringBuilder sb,
         final Response response)
    {
        final boolean traceEnabled = log.isTraceEnabled();
        final Object entity = response.getEntity();

        if (entity instanceof GadgetResultBean) {
            final GadgetResultBean bean = (GadgetResultBean) entity;
            bean.appendLogInfo(sb.append(" -> "));
        }

        if (traceEnabled) {
            sb.append("\nResponse status: ").append(response.getStatus()).append("\n");
            if (null == entity) {
                sb.append("No response entity." );
            } else {
                sb.append("Response entity: ").append(entity);
            }
        }
    }

    /**
     * Gives "[no HTTP request query]" when there is no executing request or it has no query
     * string.
     */
    private static String getExecutingHttpRequestParams() {
        final String queryString = Optional.ofNullable(ExecutingHttpRequest.get())
            .map(HttpServletRequest::getQueryString)
            .orElse(null);
        return Utils.defaultIfNull(queryString, "[no HTTP request query]");
    }
}
