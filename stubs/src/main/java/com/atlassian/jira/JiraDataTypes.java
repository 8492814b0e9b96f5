// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira;

import java.util.Set;

public final class JiraDataTypes {
    public static final JiraDataType TEXT = () -> Set.of(String.class.getName());
    public static final JiraDataType PROJECT_CATEGORY = () -> Set.of("com.atlassian.jira.project.ProjectCategory");

    private JiraDataTypes() {
    }
}
