// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

import org.w3c.dom.Element;

/** A module of the plug-in's module XML; its {@code class}, if any, is created on first use. */
final class Module implements ModuleDescriptor<Object> {
    private final Plugin plugin;
    final Element element;
    private Object module;

    Module(Plugin plugin, Element element) {
        this.plugin = plugin;
        this.element = element;
    }

    @Override
    public String getCompleteKey() {
        return getPluginKey() + ":" + getKey();
    }

    @Override
    public String getPluginKey() {
        return plugin.getKey();
    }

    @Override
    public String getKey() {
        return element.getAttribute("key");
    }

    @Override
    public String getName() {
        return element.getAttribute("name");
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public synchronized Object getModule() {
        if (module == null && element.hasAttribute("class")) {
            try {
                module = Host.create(Class.forName(element.getAttribute("class"), true, Module.class.getClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return module;
    }
}
