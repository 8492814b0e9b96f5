// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.resolution.Resolution;
import standin.data.JiraData;

public class ResolutionManager {
    private final JiraData data;

    public ResolutionManager(JiraData data) { this.data = data; }

    public Resolution getResolution(String id) { return JiraData.byId(data.resolutions, id); }
}
