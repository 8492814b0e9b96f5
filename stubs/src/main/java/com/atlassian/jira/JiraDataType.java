// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira;

import java.util.Set;

/** The Java types a JQL clause accepts, as class names. */
@FunctionalInterface
public interface JiraDataType {
    Set<String> asStrings();
}
