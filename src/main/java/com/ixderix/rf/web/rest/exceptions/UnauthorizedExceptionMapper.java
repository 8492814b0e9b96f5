/*
 * Maps UnauthorizedException to a JSON error whose status and message depend on the case. License
 * failures and logged-in users get 403, and anonymous users get 401 with a log-in message.
 */
package com.ixderix.rf.web.rest.exceptions;

import com.atlassian.jira.component.ComponentAccessor;
import com.ixderix.rf.exceptions.PluginLicenseException;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public final class UnauthorizedExceptionMapper extends AbstractExceptionMapper<UnauthorizedException> {

    @Inject
    public UnauthorizedExceptionMapper(final RequestContextHelper requestHelper) {
        super(requestHelper);
    }

    /**
     * Default message for refused requests, also used when a license exception carries no message
     * of its own.
     */
    private static final Msg ACCESS_DENIED =
            Msg.of("com.ixderix.qrf.error.message.access-denied");
    private static final Msg LOGIN_REQUIRED =
            Msg.of("com.ixderix.qrf.error.message.needs-log-in");

    @Override
    protected Response respond(final UnauthorizedException exception) {
        // Checked first, so a license problem is a 403 even for an anonymous user and never
        // reaches the 401 branch.
        if (exception instanceof PluginLicenseException) {
            return createErrorMessageResponse(Response.Status.FORBIDDEN,
                    Utils.nn(exception.optMsg().orElse(ACCESS_DENIED)));
        }
        else if (ComponentAccessor.getJiraAuthenticationContext().isLoggedInUser()) {
            return createErrorMessageResponse(Response.Status.FORBIDDEN, ACCESS_DENIED);
        }
        else {
            return createErrorMessageResponse(Response.Status.UNAUTHORIZED, LOGIN_REQUIRED);
        }
    }
}
