// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.rest.api.http;

public class CacheControl extends javax.ws.rs.core.CacheControl {
    /** Cache control that forbids caching and storing. */
    public static CacheControl never() {
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        cacheControl.setNoStore(true);
        return cacheControl;
    }
}
