/*
 * Maps NoSuchEntityException to an HTTP 404 JSON response. The body is built from the exception's
 * message and request data, through the base mapper's error-message path.
 */
package com.ixderix.rf.web.rest.exceptions;

import com.ixderix.rf.exceptions.missing.NoSuchEntityException;
import com.ixderix.rf.helpers.RequestContextHelper;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public final class NoSuchEntityExceptionMapper extends AbstractExceptionMapper<NoSuchEntityException> {

    @Inject
    public NoSuchEntityExceptionMapper(final RequestContextHelper requestHelper) {
        super(requestHelper);
    }

    @Override
    protected Response respond(final NoSuchEntityException exception) {
        return createErrorMessageResponse(Response.Status.NOT_FOUND, exception.getMsg());
    }
}
