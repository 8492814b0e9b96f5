/*
 * Maps RichPluginException to an HTTP 403 JSON response. The body is built from the exception's
 * message and request data, through the base mapper's error-message path.
 */
package com.ixderix.rf.web.rest.exceptions;

import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.helpers.RequestContextHelper;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public final class RichPluginExceptionMapper extends AbstractExceptionMapper<RichPluginException> {

    @Inject
    public RichPluginExceptionMapper(final RequestContextHelper requestHelper) {
        super(requestHelper);
    }

    @Override
    protected Response respond(final RichPluginException exception) {
        return createErrorMessageResponse(Response.Status.FORBIDDEN, exception.getMsg());
    }
}
