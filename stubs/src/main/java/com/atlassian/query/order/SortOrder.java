// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.query.order;

public enum SortOrder {
    ASC, DESC;

    public static SortOrder parseString(String s) {
        return s == null ? null : valueOf(s.toUpperCase(java.util.Locale.ROOT));
    }
}
