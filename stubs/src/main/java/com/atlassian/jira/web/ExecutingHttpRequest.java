// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;

/** The HTTP request the current thread is serving; the host sets and clears it around each request. */
public final class ExecutingHttpRequest {
    private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();

    private ExecutingHttpRequest() {
    }

    public static HttpServletRequest get() {
        return CURRENT.get();
    }

    public static void set(HttpServletRequest request) {
        if (request == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(request);
        }
    }
}
