/*
 * Shared state type for the RFSDD plugin, with a fallback display-name message built from
 * DEFAULT_PLUGIN_NAME_KEY.
 */
package com.ixderix.rf.plugin.rfsdd;

import com.ixderix.rf.plugin.RichPluginState;
import com.ixderix.rf.util.i18n.Msg;

/**
 * Represents the state of the rfsdd plugin.
 */
public interface ServiceDeskDashboardsState extends RichPluginState<ServiceDeskDashboards> {
    String DEFAULT_PLUGIN_NAME_KEY = "com.ixderix.qrf.plugin.rfsdd.name";
    Msg DEFAULT_PLUGIN_NAME = Msg.of(DEFAULT_PLUGIN_NAME_KEY);
}
