package com.ixderix.rf.plugin.rfttd;

import com.ixderix.rf.plugin.RichPluginState;
import com.ixderix.rf.util.i18n.Msg;

/**
 * This interface represents the state of the time tracking dashboards plugin.
 */
public interface TimeTrackingDashboardsState extends RichPluginState<TimeTrackingDashboards> {

  String DEFAULT_PLUGIN_NAME_KEY = "com.ixderix.qrf.plugin.rfttd.name";

  /**
   * Used as the name when the plugin is not installed, and passed as the fallback to
   * RichPluginsService.getPluginNameMsg.
   */
  Msg DEFAULT_PLUGIN_NAME = Msg.of(DEFAULT_PLUGIN_NAME_KEY);

}
