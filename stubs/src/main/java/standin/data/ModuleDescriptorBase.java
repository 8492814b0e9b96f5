// Stand-in internals (not host API): what the custom field type and searcher descriptors share.
package standin.data;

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

    /** The host's own plug-ins are not modelled. */
    @Override
    public Plugin getPlugin() { return null; }

    @Override
    public T getModule() { return module; }
}
