// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.datetime;

import java.time.format.DateTimeFormatter;

public final class LocalDateFactory {
    private LocalDateFactory() {
    }

    /** Formats the date as yyyyMMdd. */
    public static String toIsoBasic(LocalDate date) {
        return java.time.LocalDate.ofEpochDay(date.getEpochDay()).format(DateTimeFormatter.BASIC_ISO_DATE);
    }
}
