// Stand-in internals (not host API): what the custom field type and searcher descriptors share.
package standin.data;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

/** A module of the host's system custom fields plug-in, known by its complete key {@code plugin:module}. */
public abstract class ModuleDescriptorBase<T> implements ModuleDescriptor<T> {
    private final String completeKey;
    private final T module;

    protected ModuleDescriptorBase(String completeKey, T module) {
        this.completeKey = completeKey;
        this.module = module;
    }

    @Override
    public String getCompleteKey() { return completeKey; }

    @Override
    public String getPluginKey() { return completeKey.substring(0, completeKey.indexOf(':')); }

    @Override
    public String getKey() { return completeKey.substring(completeKey.indexOf(':') + 1); }

    @Override
    public String getName() { return getKey(); }

    /** The host's system plug-in of the module, named by its key, in the host's version. */
    @Override
    public Plugin getPlugin() {
        return new standin.Plugins(getPluginKey(), getPluginKey(),
                ComponentAccessor.getComponent(standin.jira.AppProperties.class).getVersion());
    }

    @Override
    public T getModule() { return module; }
}
