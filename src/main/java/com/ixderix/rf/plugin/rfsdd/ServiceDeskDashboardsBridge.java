/*
 * Keeps a cached snapshot of whether the plugin with key RFSDD_PLUGIN_KEY is installed, enabled,
 * licensed and able to serve data, and hands it out through getServiceDeskDashboardsState. The
 * cached reference does no work until its first get; at that point makeServiceDeskDashboardsState
 * checks the plugin, then its index field type module, then the parameter map that field type
 * returns. The result is either an available state that carries those parameters or an unavailable
 * state that carries an error key. afterPropertiesSet registers the event handlers, and each of
 * them only resets the cache, so the next get builds the state again.
 */
package com.ixderix.rf.plugin.rfsdd;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CachedReference;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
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
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.api.RichPluginRefreshEvent;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class ServiceDeskDashboardsBridge implements InitializingBean, DisposableBean {
    private static final Logger log = Utils.getLogger(ServiceDeskDashboardsBridge.class);

    /**
     * Plugin key used for the plugin lookup and for filtering plugin, module and refresh events.
     */
    public static final String RFSDD_PLUGIN_KEY = "com.qotilabs.jira.rich-filters-service-desk-dashboards";
    public static final String INDEX_FIELD_TYPE_KEY = "sla-index-cf-type";
    /**
     * Complete module key in "pluginKey:moduleKey" form, joining the plugin key and the index
     * field type key with a colon.
     */
    public static final String INDEX_FIELD_TYPE_COMPLETE_KEY = RFSDD_PLUGIN_KEY + ":" + INDEX_FIELD_TYPE_KEY;

    private final EventPublisher eventPublisher;
    private final PluginAccessor pluginAccessor;

    /**
     * Lazily built state. reset() discards the value, so the next get() runs
     * makeServiceDeskDashboardsState again.
     */
    private final CachedReference<ServiceDeskDashboardsState> cachedServiceDeskDashboardsState;

    @Autowired
    public ServiceDeskDashboardsBridge(final @JiraImport EventPublisher eventPublisher,
                                       final @JiraImport PluginAccessor pluginAccessor,
                                       final @JiraImport CacheManager cacheManager) {
        this.eventPublisher = eventPublisher;
        this.pluginAccessor = pluginAccessor;

        // Only the cache name, loader and settings are set up here. The loader first runs on the
        // first get, not during construction.
        cachedServiceDeskDashboardsState = cacheManager.getCachedReference("com.qotilabs.jira.rich-filters-plugin:serviceDeskState",
                this::makeServiceDeskDashboardsState, Utils.CACHED_REF_SETTINGS_AW_1H);
    }

    // DI Lifecycle Methods.

    @Override
    public void afterPropertiesSet() {
        // The reset after registering discards any value already held under this cache name, so
        // the first read reflects the current plugin state.
        eventPublisher.register(this);
        resetCachedServiceDeskDashboardsState();
    }

    @Override
    public void destroy() {
        // Resetting on shutdown keeps a stale state from outliving this component in the cache.
        eventPublisher.unregister(this);
        resetCachedServiceDeskDashboardsState();
    }

    // Event handlers.

    @EventListener
    public void onPluginEvent(final PluginEvent event) {
        // Events for any other plugin are ignored, because they cannot change this state.
        if (RFSDD_PLUGIN_KEY.equals(event.getPlugin().getKey())) {
            log.debug("RFSDD plugin event, resetting accessor: {}", event);
            resetCachedServiceDeskDashboardsState();
        }
    }

    @EventListener
    public void onPluginModuleEvent(final PluginModuleEvent event) {
        if (RFSDD_PLUGIN_KEY.equals(event.getModule().getPluginKey())) {
            log.debug("RFSDD plugin module event, resetting accessor: {}", event);
            resetCachedServiceDeskDashboardsState();
        }
    }

    @EventListener
    public void onRichPluginRefreshEvent(final RichPluginRefreshEvent event) {
        if (RFSDD_PLUGIN_KEY.equals(event.getRichPluginKey())) {
            log.debug("Rich plugin refresh event, resetting accessor: {}", event);
            resetCachedServiceDeskDashboardsState();
        }
    }

    /**
     * There is no key filter here, so every license change forces the bridge plugin's license
     * check to run again.
     */
    @EventListener
    public void onLicenseChangedEvent(final LicenseChangedEvent event) {
        log.debug("Jira license changed event, resetting accessor: {}", event);
        resetCachedServiceDeskDashboardsState();
    }

    @EventListener
    public void onPluginConfigUpdatedEvent(final PluginConfigUpdatedEvent event) {
        log.debug("Plugin configuration updated event, resetting accessor: {}", event);
        resetCachedServiceDeskDashboardsState();
    }

    @EventListener
    public void onClearCacheEvent(final ClearCacheEvent event) {
        log.debug("Jira clear cache event, resetting accessor: {}", event);
        resetCachedServiceDeskDashboardsState();
    }

    // Implementation.

    public ServiceDeskDashboardsState getServiceDeskDashboardsState() {
        // Runs the loader if the cache was reset or never filled; otherwise returns the cached
        // state.
        return cachedServiceDeskDashboardsState.get();
    }

    /**
     * Checks run in order and stop at the first failure: not installed, not enabled, index field
     * type missing or failing, empty parameters, license error, and no service desk. For example,
     * an installed but disabled plugin yields notEnabled with its name, version and state.
     */
    private ServiceDeskDashboardsState makeServiceDeskDashboardsState() {
        final Plugin plugin = pluginAccessor.getPlugin(RFSDD_PLUGIN_KEY);
        if (null == plugin) return ServiceDeskDashboardsUnavailable.notInstalled();
        // Falls back to DEFAULT_PLUGIN_NAME for the display name.
        final Msg name = RichPluginsService.getPluginNameMsg(plugin, ServiceDeskDashboardsState.DEFAULT_PLUGIN_NAME);
        final String version = Utils.nn(plugin.getPluginInformation().getVersion());
        final PluginState state = Utils.nn(plugin.getPluginState());
        // Any state other than ENABLED counts as not enabled.
        if (PluginState.ENABLED != state) return ServiceDeskDashboardsUnavailable.notEnabled(name, version, state);

        final CustomFieldType<?, ?> indexFieldType;
        try {
            // A missing descriptor, or one that is not a custom field type descriptor, collapses
            // to null and gives the "not available" result below.
            indexFieldType = Optional.ofNullable(plugin.getModuleDescriptor(INDEX_FIELD_TYPE_KEY))
                    .filter(CustomFieldTypeModuleDescriptor.class::isInstance)
                    .map(CustomFieldTypeModuleDescriptor.class::cast)
                    .map(ModuleDescriptor::getModule)
                    .orElse(null);
        } catch (final Exception e) {
            log.warn("Unexpected exception", e);
            return ServiceDeskDashboardsUnavailable.unavailable(name, version, state, "Index field type access error: " + e.getMessage());
        }
        if (null == indexFieldType) return ServiceDeskDashboardsUnavailable.unavailable(name, version, state, "Index field type not available");

        try {
            // The bridge plugin hands its parameters over through the index field type's velocity parameters.
            final Map<String, ?> parameters = indexFieldType.getVelocityParameters(null, null, null);

            log.debug("Received parameters map from bridge plugin: {}", parameters);
            // A null map and an empty map both count as receiving no parameters.
            if (MapUtils.isEmpty(parameters)) return ServiceDeskDashboardsUnavailable.unavailable(name, version, state, "No bridge parameters received.");

            // A value that is not a String throws ClassCastException here, and the catch below
            // turns it into an unavailable state.
            final String licenseErrorKey = (String) parameters.get("license-error-key");
            // A license error wins over the service desk flag.
            if (null != licenseErrorKey) return ServiceDeskDashboardsUnavailable.licenseError(name, licenseErrorKey, version, state);

            final Object serviceDeskAvailable = parameters.get("service-desk-available");
            // Only Boolean.TRUE counts. A missing key, false, or the string "true" all lead to
            // noServiceDesk. The whole parameter map goes to the available state.
            if (Boolean.TRUE.equals(serviceDeskAvailable)) return new ServiceDeskDashboardsAvailable(name, version, parameters);
            return ServiceDeskDashboardsUnavailable.noServiceDesk(name, version, state);
        } catch (final Exception e) {
            log.warn("Unexpected exception", e);
            return ServiceDeskDashboardsUnavailable.unavailable(name, version, state, "Bridge parameters access error: " + e.getMessage());
        }
    }

    protected void resetCachedServiceDeskDashboardsState() {
        cachedServiceDeskDashboardsState.reset();
    }
}
