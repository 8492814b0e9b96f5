// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's plug-ins: the one plug-in this host runs; sibling plug-ins are absent unless installed. */
public final class Plugins implements PluginAccessor, Plugin {
    private final String key;
    private final String name;
    private final PluginInformation information;
    private volatile PluginState state = PluginState.DISABLED;
    private final Map<String, Plugin> siblings = new ConcurrentHashMap<>();

    public Plugins(String key, String name, String version) {
        this.key = key;
        this.name = name;
        this.information = new PluginInformation(version);
    }

    void setState(PluginState newState) {
        state = newState;
    }

    /** Installs another plug-in beside this one. */
    public void install(Plugin sibling) {
        siblings.put(sibling.getKey(), sibling);
    }

    @Override
    public Plugin getPlugin(String pluginKey) {
        // This accessor knows only this plug-in and those passed to install(); any other key gives
        // null, whereas the host's own accessor finds every plug-in installed in the host.
        return key.equals(pluginKey) ? this : siblings.get(pluginKey);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getI18nNameKey() {
        return null;
    }

    @Override
    public PluginInformation getPluginInformation() {
        return information;
    }

    @Override
    public PluginState getPluginState() {
        return state;
    }

    @Override
    public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
        return Host.getModuleDescriptor(moduleKey);
    }
}
