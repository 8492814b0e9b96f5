// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.config.properties;

public final class APKeys {
    public static final String JIRA_BASEURL = "jira.baseurl";

    private APKeys() {
    }
}
