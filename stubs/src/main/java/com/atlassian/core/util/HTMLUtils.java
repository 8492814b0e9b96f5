// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.core.util;

public final class HTMLUtils {
    private HTMLUtils() {
    }

    /** Drops every markup tag, keeping the text between them. */
    public static String stripTags(String html) {
        return html == null ? null : html.replaceAll("<[^>]*>", "");
    }
}
