// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.util;

import java.util.Locale;

public final class JiraDurationUtils {
    private JiraDurationUtils() {
    }

    public interface DurationFormatter {
        /** Formats a duration given in seconds, e.g. "1w 2d 3h 30m". */
        String shortFormat(Long seconds, Locale locale);
    }
}
