// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.pocketknife.internal.lifecycle.modules;

import com.atlassian.plugin.Plugin;

import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;

/** Registers modules with the stand-in host. */
public class DynamicModuleRegistration {
    public DynamicModuleRegistration(BundleContext bundleContext) {
    }

    Runnable register(Plugin plugin, Element module) {
        return standin.Host.register(plugin, module);
    }
}
