/*
 * Base for JAX-RS exception mappers that turn a thrown exception into a JSON error response. The
 * runtime calls toResponse, which passes the exception on to the subclass's respond. Subclasses
 * build their response through createResponse when they already hold an ErrorBean. When they only
 * have a message, they use createErrorMessageResponse, which wraps the message in an ErrorBean
 * with request data from the injected helper.
 */
package com.ixderix.rf.web.rest.exceptions;

import com.atlassian.jira.rest.api.http.CacheControl;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.beans.ErrorBean;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.eclipse.jdt.annotation.Nullable;

public abstract class AbstractExceptionMapper<E extends Exception> implements ExceptionMapper<E> {

    /**
     * Supplies the request data attached to every message-based error body built by
     * createErrorMessageResponse.
     */
    private final RequestContextHelper requestHelper;

    protected AbstractExceptionMapper(final RequestContextHelper requestHelper) {
        this.requestHelper = requestHelper;
    }

    protected abstract Response respond(final E exception);

    @Override
    public Response toResponse(final @Nullable E exception) {
        // Checked only when assertions are enabled; subclasses' respond methods take the exception
        // as non-null.
        assert null != exception;
        return respond(exception);
    }

    protected static Response createResponse(
        final Response.Status status,
        final ErrorBean entity
    ) {
        // Every error leaves as JSON and is marked not to be cached.
        return Utils.nn(Response.status(status)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(entity)
            .cacheControl(CacheControl.never())
            .build());
    }

    protected Response createErrorMessageResponse(
        final Response.Status status,
        final Msg message
    ) {
        return createResponse(status, ErrorBean.ofErrorMessage(
            message, this.requestHelper.makeRequest()));
    }
}
