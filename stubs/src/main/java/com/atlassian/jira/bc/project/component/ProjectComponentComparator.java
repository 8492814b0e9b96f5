// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.bc.project.component;

import java.util.Comparator;

/** Orders components by name, ignoring case, then by id. */
public final class ProjectComponentComparator {
    public static final Comparator<ProjectComponent> INSTANCE = Comparator
            .comparing(ProjectComponent::getName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(ProjectComponent::getId);

    private ProjectComponentComparator() {}
}
