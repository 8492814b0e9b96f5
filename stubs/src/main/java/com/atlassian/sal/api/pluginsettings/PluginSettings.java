// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);
}
