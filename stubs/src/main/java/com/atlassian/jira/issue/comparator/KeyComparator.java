// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.comparator;

import java.util.Comparator;

/** Orders issue keys by project key, then by number. */
public final class KeyComparator implements Comparator<String> {
    public static final Comparator<String> COMPARATOR = new KeyComparator();

    private KeyComparator() {
    }

    @Override
    public int compare(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        int da = a.lastIndexOf('-'), db = b.lastIndexOf('-');
        if (da < 0 || db < 0) return a.compareTo(b);
        int c = a.substring(0, da).compareTo(b.substring(0, db));
        if (c != 0) return c;
        try {
            return Long.compare(Long.parseLong(a.substring(da + 1)), Long.parseLong(b.substring(db + 1)));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
