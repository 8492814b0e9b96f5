// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.pocketknife.internal.lifecycle.modules;

/** The module types known to the host; the stand-in host knows every type it is given. */
public class CombinedModuleDescriptorFactoryProvider {
    public CombinedModuleDescriptorFactoryProvider() {
    }
}
