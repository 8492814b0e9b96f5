// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.comparator;

import com.atlassian.jira.project.version.Version;

import java.util.Comparator;

/** Orders versions by project, then sequence. */
public final class VersionComparator {
    public static final Comparator<Version> COMPARATOR = Comparator.nullsLast(Comparator
            .comparing(Version::getProjectId, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(Version::getSequence, Comparator.nullsFirst(Comparator.naturalOrder())));

    private VersionComparator() {
    }
}
