// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.datetime;

/** A calendar date without time zone, held as days since 1970-01-01. */
public final class LocalDate {
    private final long epochDay;

    public LocalDate(long epochDay) {
        this.epochDay = epochDay;
    }

    long getEpochDay() {
        return epochDay;
    }
}
