// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.config;

import com.atlassian.jira.plugin.profile.DarkFeatures;

public class FeatureManager {
    private final DarkFeatures darkFeatures;

    public FeatureManager(DarkFeatures darkFeatures) { this.darkFeatures = darkFeatures; }

    public DarkFeatures getDarkFeatures() { return darkFeatures; }
}
