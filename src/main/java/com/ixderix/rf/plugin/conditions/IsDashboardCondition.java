/*
 * Web condition that hides its element when the URL of the request being served contains
 * "/directoryitems/"; init only logs its parameters.
 */
package com.ixderix.rf.plugin.conditions;

import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.ixderix.rf.util.Utils;

import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;

public class IsDashboardCondition implements Condition {
    private static final Logger log = Utils.getLogger(IsDashboardCondition.class);

    @Override
    public void init(final Map<String, String> params) throws PluginParseException {
        log.info("Initializing IsDashboardCondition with params {}", params);
    }

    @Override
    public boolean shouldDisplay(final Map<String, Object> context) {
        // With no current request the placeholder text lacks the marker, so the element is shown.
        final String uri = Optional.ofNullable(ExecutingHttpRequest.get())
                .map(HttpServletRequest::getRequestURL)
                .map(StringBuffer::toString)
                .orElse("[unknown URI]");
        return !uri.contains("/directoryitems/");
    }

}
