// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    String getName();

    String getI18nNameKey();

    PluginInformation getPluginInformation();

    PluginState getPluginState();

    ModuleDescriptor<?> getModuleDescriptor(String key);
}
