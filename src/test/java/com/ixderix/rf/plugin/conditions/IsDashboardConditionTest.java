/*
 * Checks that IsDashboardCondition hides only when the executing request's URL is the gadget
 * directory items path, and shows for other URLs and when no request is set. The helper installs a
 * proxy request, and the after-each hook clears it so no test leaks its request into the next one.
 */
package com.ixderix.rf.plugin.conditions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.web.ExecutingHttpRequest;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The dashboard resources show everywhere but on the gadget directory. */
class IsDashboardConditionTest {
    private static boolean showsAt(String url) {
        // The proxy answers every method with a StringBuffer of the URL, which fits getRequestURL;
        // a null URL leaves no executing request.
        ExecutingHttpRequest.set(url == null ? null : (HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> new StringBuffer(url)));
        return new IsDashboardCondition().shouldDisplay(Map.of());
    }

    @AfterEach
    void clear() {
        ExecutingHttpRequest.set(null);
    }

    @Test
    void hidesOnTheGadgetDirectoryOnly() {
        assertEquals(false, showsAt("http://jira/rest/config/1.0/directoryitems/local.json"));
        assertEquals(true, showsAt("http://jira/secure/Dashboard.jspa"));
        assertEquals(true, showsAt(null));
    }
}
