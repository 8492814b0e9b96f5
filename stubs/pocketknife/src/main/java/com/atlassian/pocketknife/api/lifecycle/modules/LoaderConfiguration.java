// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.pocketknife.api.lifecycle.modules;

import com.atlassian.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;

/** Which module XML files to load for which plug-in. */
public class LoaderConfiguration {
    private final Plugin plugin;
    private final List<String> paths = new ArrayList<>();

    public LoaderConfiguration(Plugin plugin) {
        this.plugin = plugin;
    }

    public void addPathsToAuxAtlassianPluginXMLs(List paths) {
        for (Object path : paths) {
            this.paths.add((String) path);
        }
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public List<String> getPaths() {
        return paths;
    }
}
