/*
 * Describes every way the time tracking dashboards plugin can be unusable, each instance built by
 * a factory that fixes its error key: a constant for not installed, not enabled, unavailable and
 * version too old, or the key supplied by the plugin for a license error. valid always returns
 * empty, and validate always throws, choosing the exception type from the error key. Only the
 * not-installed case lacks a version and plugin state.
 */
package com.ixderix.rf.plugin.rfttd;

import com.atlassian.plugin.PluginState;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.plugin.RichPluginLicenceException;
import com.ixderix.rf.util.PluginUtils;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Represents an state of the time tracking dashboards plugin when it is unavailable, either because it's
 * not installed, not enabled, or there's some other problem such as license problems or an unsupported version.
 */
final class TimeTrackingDashboardsUnavailable extends ReflectionToString implements TimeTrackingDashboardsState {

  private final Msg pluginName;
  /**
   * Either a constant set by a factory or a license key received from the plugin; validate relies
   * on the "license.error." prefix and the exact "plugin-version.too-old" value to pick its
   * exception.
   */
  private final String errorKey;
  private final Optional<String> pluginVersion;
  private final Optional<PluginState> pluginState;
  private final @Nullable String error;

  private TimeTrackingDashboardsUnavailable(Msg pluginName, String errorKey,
      @Nullable String pluginVersion, @Nullable PluginState pluginState, @Nullable String error) {
    this.pluginName = pluginName;
    this.errorKey = errorKey;
    this.pluginVersion = Optional.ofNullable(pluginVersion);
    this.pluginState = Optional.ofNullable(pluginState);
    this.error = error;
    // Guards the rule validate depends on: a too-old state always has a version, so its
    // orElseThrow never fires; checked only with assertions enabled.
    assert !errorKey.equals("plugin-version.too-old") || pluginVersion != null : this;
  }

  public static TimeTrackingDashboardsUnavailable notInstalled() {
    return new TimeTrackingDashboardsUnavailable(TimeTrackingDashboardsState.DEFAULT_PLUGIN_NAME, "plugin.not-installed", null, null, null);
  }

  public static TimeTrackingDashboardsUnavailable notEnabled(Msg pluginName,
      String pluginVersion, PluginState pluginState) {
    return new TimeTrackingDashboardsUnavailable(pluginName, "plugin.not-enabled", pluginVersion, pluginState, null);
  }

  public static TimeTrackingDashboardsUnavailable unavailable(Msg pluginName,
      String pluginVersion, PluginState pluginState, String error) {
    return new TimeTrackingDashboardsUnavailable(pluginName, "plugin.unavailable", pluginVersion, pluginState, error);
  }

  public static TimeTrackingDashboardsState licenseError(Msg pluginName, String licenseErrorKey,
      String pluginVersion, PluginState pluginState) {
    // The plugin's key becomes the error key itself, so validate treats it as a license problem
    // only if it starts with "license.error."; other values fall through to a plain
    // RichPluginException.
    return new TimeTrackingDashboardsUnavailable(pluginName, licenseErrorKey, pluginVersion, pluginState, null);
  }

  public static TimeTrackingDashboardsState versionTooOld(Msg pluginName,
      String pluginVersion, PluginState pluginState, String error) {
    return new TimeTrackingDashboardsUnavailable(pluginName, "plugin-version.too-old", pluginVersion, pluginState, error);
  }

  @Override
  public Msg getPluginName() {
    return this.pluginName;
  }

  @Override
  public Optional<String> getPluginVersion() {
    return this.pluginVersion;
  }

  @Override
  public Optional<PluginState> getPluginState() {
    return this.pluginState;
  }

  @Override
  public Optional<TimeTrackingDashboards> valid() {
    // Unavailable states never offer a usable plugin; callers wanting an explanation use validate
    // instead.
    return Optional.empty();
  }

  @Override
  public TimeTrackingDashboards validate()
      throws RichPluginException {
    if (this.errorKey.startsWith("license.error.")) {
      throw new RichPluginLicenceException(this.errorKey, this.getPluginName());
    }
    if (this.errorKey.equals("plugin-version.too-old")) {
      // The message names the installed version and the minimum "2.0.0", matching the version
      // check in the bridge.
      throw new RichPluginException(PluginUtils.versionNotSupported(this.getPluginName(),
          this.pluginVersion.orElseThrow(AssertionError::new), "2.0.0"));
    }
    // Reached for not installed, not enabled, unavailable, and license keys without the expected
    // prefix.
    throw new RichPluginException(this.errorKey, this.getPluginName());
  }

}
