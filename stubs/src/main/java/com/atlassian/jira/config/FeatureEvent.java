// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.config;

public class FeatureEvent {
    private final String feature;

    public FeatureEvent(String feature) { this.feature = feature; }

    public String feature() { return feature; }
}
