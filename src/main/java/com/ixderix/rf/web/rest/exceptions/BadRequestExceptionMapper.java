/*
 * Maps BadRequestException to an HTTP 400 JSON response. The body is the ErrorBean the exception
 * already carries, so no message lookup or request data is added here.
 */
package com.ixderix.rf.web.rest.exceptions;

import com.ixderix.rf.exceptions.BadRequestException;
import com.ixderix.rf.helpers.RequestContextHelper;

import javax.inject.Inject;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
@Produces({MediaType.APPLICATION_JSON})
public final class BadRequestExceptionMapper extends AbstractExceptionMapper<BadRequestException> {

    @Inject
    public BadRequestExceptionMapper(final RequestContextHelper requestHelper) {
        super(requestHelper);
    }

    @Override
    protected Response respond(final BadRequestException exception) {
        // The exception supplies the complete body.
        return createResponse(Response.Status.BAD_REQUEST, exception.getErrorBean());
    }
}
