// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.plugin.profile;

import java.util.Set;

public class DarkFeatures {
    private final Set<String> siteEnabledFeatures;

    public DarkFeatures(Set<String> siteEnabledFeatures) {
        this.siteEnabledFeatures = siteEnabledFeatures;
    }

    public Set<String> getSiteEnabledFeatures() {
        return siteEnabledFeatures;
    }
}
