/*
 * Builds, caches and hands out a snapshot of whether the time tracking dashboards plugin can be
 * used, through a CacheManager cached reference whose supplier is makeTimeTrackingDashboardsState.
 * Callers read it with getTimeTrackingDashboardsState, and each listener below only drops the
 * cached value so the next read rebuilds it from the live plugin. The build checks, in order, that
 * the plugin is installed, is enabled, exposes the index custom field type, returns a non-empty
 * parameter map, reports no license error and is at least version 2.0.0. Any failed check or
 * caught exception yields an unavailable state instead of an exception. Listeners are registered
 * once Spring has injected the dependencies and unregistered on destroy.
 */
package com.ixderix.rf.plugin.rfttd;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CachedReference;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.license.LicenseChangedEvent;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.event.events.PluginEvent;
import com.atlassian.plugin.event.events.PluginModuleEvent;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.config.app.PluginConfigUpdatedEvent;
import com.ixderix.rf.plugin.PluginVersion;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.api.RichPluginRefreshEvent;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.MapUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This component caches the state of the time tracking dashboards plugin, and resets it on plugin, license,
 * configuration and cache clearing events.
 *
 */
@JiraComponent
@Profile("jira")
public final class TimeTrackingDashboardsBridge implements InitializingBean, DisposableBean {

  private static final Logger log = Utils.getLogger(TimeTrackingDashboardsBridge.class);

  public static final String RFTTD_PLUGIN_KEY = "com.qotilabs.jira.rich-filters-time-tracking-dashboards";
  public static final String INDEX_FIELD_TYPE_KEY = "worklog-index-cf-type";
  /**
   * Complete module key in the "pluginKey:moduleKey" form, that is RFTTD_PLUGIN_KEY followed by
   * ":worklog-index-cf-type".
   */
  public static final String INDEX_FIELD_TYPE_COMPLETE_KEY = RFTTD_PLUGIN_KEY + ':' + INDEX_FIELD_TYPE_KEY;
  /**
   * Entry in the parameter map that the dashboards plugin fills when it has a license problem; its
   * value becomes the error key of the unavailable state.
   */
  private static final String LICENSE_ERROR_KEY = "license-error-key";

  private final EventPublisher eventPublisher;
  private final PluginAccessor pluginAccessor;
  private final TimeTrackingConfiguration timeTrackingConfig;

  /**
   * The state of the time tracking plugin.
   */
  private final CachedReference<TimeTrackingDashboardsState> cachedTimeTrackingDashboardsState;

  @Autowired
  public TimeTrackingDashboardsBridge(
        @JiraImport EventPublisher eventPublisher,
        @JiraImport PluginAccessor pluginAccessor,
        @JiraImport TimeTrackingConfiguration timeTrackingConfig,
        @JiraImport CacheManager cacheManager) {
    this.eventPublisher = eventPublisher;
    this.pluginAccessor = pluginAccessor;
    this.timeTrackingConfig = timeTrackingConfig;
    // The supplier runs only on a get while nothing is cached, after creation, a reset or expiry
    // under the Utils settings, so building the state stays lazy.
    this.cachedTimeTrackingDashboardsState = cacheManager.getCachedReference(
        "com.qotilabs.jira.rich-filters-plugin:timeTrackingState", this::makeTimeTrackingDashboardsState,
        Utils.CACHED_REF_SETTINGS_AW_1H);
  }

  @Override
  public void afterPropertiesSet() {
    // Registration must happen here rather than in the constructor so the listener methods below
    // start receiving events only once the component is fully set up.
    this.eventPublisher.register(this);
    // Discards any value already held under this cache name so the first read reflects the plugin
    // as it is now.
    resetCachedRichFilterWorklogsState();
  }

  @Override
  public void destroy() {
    this.eventPublisher.unregister(this);
    // Leaves nothing cached under the shared name once this component is gone.
    resetCachedRichFilterWorklogsState();
  }

  @EventListener
  public void onPluginEvent(PluginEvent event) {
    // Handle time tracking dashboards plugin refresh event.
    if (RFTTD_PLUGIN_KEY.equals(event.getPlugin().getKey())) {
      log.debug("RFTTD plugin event, resetting accessor: {}", event);
      resetCachedRichFilterWorklogsState();
    }
  }

  @EventListener
  public void onPluginModuleEvent(PluginModuleEvent event) {
    // Handle time tracking dashboards plugin module refresh event.
    if (RFTTD_PLUGIN_KEY.equals(event.getModule().getPluginKey())) {
      log.debug("RFTTD plugin module event, resetting accessor: {}", event);
      resetCachedRichFilterWorklogsState();
    }
  }

  @EventListener
  public void onRichPluginRefreshEvent(RichPluginRefreshEvent event) {
    // Handle time tracking dashboards plugin refresh event.
    if (RFTTD_PLUGIN_KEY.equals(event.getRichPluginKey())) {
      log.debug("Rich plugin refresh event, resetting accessor: {}", event);
      resetCachedRichFilterWorklogsState();
    }
  }

  @EventListener
  public void onLicenseChangedEvent(LicenseChangedEvent event) {
    log.debug("Jira license changed event, resetting accessor: {}", event);
    // Not filtered by plugin: any license change resets the state, since the dashboards plugin may
    // now report a different license error.
    resetCachedRichFilterWorklogsState();
  }

  @EventListener
  public void onPluginConfigUpdatedEvent(PluginConfigUpdatedEvent event) {
    log.debug("Plugin configuration updated event, resetting accessor: {}", event);
    // Not filtered either; every configuration update rebuilds the state on the next read.
    resetCachedRichFilterWorklogsState();
  }

  @EventListener
  public void onClearCacheEvent(ClearCacheEvent event) {
    log.debug("Jira clear cache event, resetting accessor: {}", event);
    resetCachedRichFilterWorklogsState();
  }

  public TimeTrackingDashboardsState getTimeTrackingDashboardsState() {
    // Triggers makeTimeTrackingDashboardsState when nothing is cached; otherwise returns the
    // stored snapshot, which may lag behind changes not signalled by the events above.
    return this.cachedTimeTrackingDashboardsState.get();
  }

  private TimeTrackingDashboardsState makeTimeTrackingDashboardsState() {
    //
    // Get time tracking plugin and state.
    //
    final @Nullable Plugin plugin = this.pluginAccessor.getPlugin(RFTTD_PLUGIN_KEY);
    // A missing plugin gives the not-installed state with the default name and no version or
    // plugin state.
    if (null == plugin) {
      return TimeTrackingDashboardsUnavailable.notInstalled();
    }
    final Msg pluginName = RichPluginsService.getPluginNameMsg(plugin, TimeTrackingDashboardsState.DEFAULT_PLUGIN_NAME);
    final String pluginVersion = Utils.nn(plugin.getPluginInformation().getVersion());
    final PluginState state = Utils.nn(plugin.getPluginState());
    // Any state but ENABLED, such as DISABLED, gives notEnabled carrying the actual state.
    if (state != PluginState.ENABLED) {
      return TimeTrackingDashboardsUnavailable.notEnabled(pluginName, pluginVersion, state);
    }

    //
    // Get time tracking custom field type.
    //
    final CustomFieldType<?, ?> customFieldType;
    try {
      // A descriptor of another kind is filtered out and treated like a missing one, giving null;
      // getModule may throw, which the catch below turns into an unavailable state.
      customFieldType = (CustomFieldType<?, ?>) Optional.ofNullable(plugin.getModuleDescriptor(INDEX_FIELD_TYPE_KEY))
          .filter(CustomFieldTypeModuleDescriptor.class::isInstance).map(CustomFieldTypeModuleDescriptor.class::cast)
          .map(ModuleDescriptor::getModule).orElse(null);
    } catch (Exception e) {
      log.warn("Unexpected exception", e);
      return TimeTrackingDashboardsUnavailable.unavailable(pluginName, pluginVersion, state,
          "Index field type access error: " + e.getMessage());
    }
    if (null == customFieldType) {
      return TimeTrackingDashboardsUnavailable.unavailable(pluginName, pluginVersion, state,
          "Index field type not available");
    }

    //
    // Read parameters from time tracking dashboards
    //
    try {
      // The field type's velocity parameters are read with all-null arguments and used as the data
      // passed between the plugins; exceptions here land in the outer catch.
      final Map<String, ?> parameters = customFieldType.getVelocityParameters(null, null, null);
      log.debug("Received parameters map from bridge plugin: {}", parameters);
      // A null or empty map counts as no bridge data.
      if (MapUtils.isEmpty(parameters)) {
        return TimeTrackingDashboardsUnavailable.unavailable(pluginName, pluginVersion, state,
            "No bridge parameters received.");
      }

      // If there's a license problem, the time tracking plugin has set the error key parameter.
      final @Nullable String licenseErrorKey = (String) parameters.get(LICENSE_ERROR_KEY);
      // A non-String value makes the cast above throw, which the catch reports as a parameter
      // access error.
      if (null != licenseErrorKey) {
        return TimeTrackingDashboardsUnavailable.licenseError(pluginName, licenseErrorKey, pluginVersion, state);
      }

      // Check min plugin version.
      if (!isAtLeastMinVersionRFTT(pluginVersion)) {
        return TimeTrackingDashboardsUnavailable.versionTooOld(pluginName, pluginVersion, state,
            "Unsupported RFTT version");
      }

      // All checks passed: the full parameter map and Jira's time tracking configuration go into
      // the available state.
      return new TimeTrackingDashboardsAvailable(pluginName, pluginVersion, parameters, this.timeTrackingConfig);
    } catch (Exception e) {
      // Keeps exceptions from escaping the cache supplier; the message is kept in the unavailable
      // state.
      log.warn("Unexpected exception", e);
      return TimeTrackingDashboardsUnavailable.unavailable(pluginName, pluginVersion, state,
          "Bridge parameters access error: " + e.getMessage());
    }
  }

  protected void resetCachedRichFilterWorklogsState() {
    // The next get rebuilds the state from the current plugin.
    this.cachedTimeTrackingDashboardsState.reset();
  }

  private boolean isAtLeastMinVersionRFTT(String version) {
    // The "2.0.0" minimum is repeated in TimeTrackingDashboardsUnavailable.validate for its error
    // message, so both must change together.
    return PluginVersion.fromPluginInfo(version).atLeast("2.0.0");
  }
}
