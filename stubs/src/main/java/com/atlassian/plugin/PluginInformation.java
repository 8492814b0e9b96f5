// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.plugin;

public class PluginInformation {
    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
