// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.ModuleDescriptor;

public class PluginModuleEnabledEvent extends PluginModuleEvent {
    public PluginModuleEnabledEvent(ModuleDescriptor<?> module) {
        super(module);
    }
}
