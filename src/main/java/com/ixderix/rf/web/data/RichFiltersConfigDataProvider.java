/*
 * Collects the plugin's client-side configuration into one map and hands it to the page as JSON.
 * get() reads everything at call time: configuration flags, the user's create permission,
 * time-tracking settings, optional dark features, and a "plugins" map. The returned Jsonable only
 * serializes that fixed map with a shared mapper. The "plugins" map combines the cached own-plugin
 * version with the states of related plugins and the host application versions. It also carries a
 * time-tracking flag.
 */
package com.ixderix.rf.web.data;

import com.atlassian.application.api.ApplicationManager;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.json.marshal.Jsonable;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.helpers.RequestContextHelper;
import com.ixderix.rf.plugin.RichPluginState;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.TempoPluginConstants;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.json.ObjectMapperFactory;
import com.ixderix.rf.util.json.QotiObjectMapper;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;

public class RichFiltersConfigDataProvider implements WebResourceDataProvider {

    private final PermissionsHelper permissionsHelper;
    private final RichPluginsService pluginsService;
    private final PluginConfigHelper configHelper;
    private final ApplicationManager applicationManager;
    private final TimeTrackingConfiguration timeTrackingConfig;
    private final PluginAccessor pluginAccessor;
    private final RequestContextHelper requestHelper;
    private final QotiObjectMapper mapper;

    @Autowired
    public RichFiltersConfigDataProvider(final @JiraImport PluginAccessor pluginAccessor,
                                         final @JiraImport ApplicationManager applicationManager,
                                         final @JiraImport TimeTrackingConfiguration timeTrackingConfig,
                                         final RichPluginsService pluginsService,
                                         final PluginConfigHelper configHelper,
                                         final PermissionsHelper permissionsHelper,
                                         final RequestContextHelper requestHelper) {
        this.pluginAccessor = pluginAccessor;
        this.permissionsHelper = permissionsHelper;
        this.pluginsService = pluginsService;
        this.configHelper = configHelper;
        this.applicationManager = applicationManager;
        this.timeTrackingConfig = timeTrackingConfig;
        this.requestHelper = requestHelper;

        // The supplier resolves this plugin's version through the plugin accessor and wraps the
        // lookup in Func.memoize. A missing plugin, missing plugin information or a
        // RuntimeException each yield an empty Optional, so "rf" is then left out of the plugins
        // map.
        this.richFiltersVersion = Func.memoize(()->
            {
                try {
                    return Optional.ofNullable(this.pluginAccessor.getPlugin("com.qotilabs.jira.rich-filters-plugin"))
                            .map(Plugin::getPluginInformation).map(PluginInformation::getVersion);
                } catch (RuntimeException e) {
                    return Optional.empty();
                }
            }
        );

        mapper = ObjectMapperFactory.getObjectMapper();
        mapper.withAutoCloseTargetFalse();
    }

    @Override
    public Jsonable get() {

        // Unlike the other providers, values are gathered here when get() is called, not when the
        // writer runs. The map is a HashMap, so top-level key order in the JSON is not fixed.
        final Map<String, Object> result = new HashMap<>();

        final ApplicationUser user = requestHelper.getAuthCtx().getLoggedInUser();

        // makePluginsVersionMap always returns a present map, so "plugins" is always set.
        // "darkFeatures" appears only when makeDarkFeaturesMap finds an enabled feature.
        makePluginsVersionMap().ifPresent(map -> result.put("plugins",map));
        makeDarkFeaturesMap().ifPresent(map -> result.put("darkFeatures", map));
        result.put("maximumSmartClauses", configHelper.getMaximumSmartFilterClauses());
        result.put("userMayCreateRichFilters", permissionsHelper.mayCreateRichFilters(user));
        result.put("quickFilterModesEnabled", configHelper.isQuickFilterModesEnabled());
        result.put("issueActionsDisabled", configHelper.isIssueActionsDisabled());
        result.put("deferredFilteringEnabled", configHelper.isDeferredDropdownsEnabled());
        result.put("openLinksInCurrentTabEnabled", configHelper.isOpenLinksInCurrentTabEnabled());
        // A null group setting becomes an empty list, so the client receives [] rather than null.
        result.put("filterCreatorsGroups", Optional.ofNullable(configHelper.getFilterCreatorsGroupName()).orElse(Collections.emptyList()));

        result.put("timeTrackingConfig", getTimeTrackingConfig());

        return writer -> {
            mapper.writeValue(writer, result);
        };
    }

    /**
     * Returns a fresh nested map for "timeTrackingConfig"; "defaultUnit" is always the fixed
     * string "minutes", whatever Jira's settings are.
     */
    private Map<String, Object> getTimeTrackingConfig(){

        Map<String, Object> serializedTimeTrackingConfig = new HashMap<>();
        serializedTimeTrackingConfig.put("workingHoursPerDay", timeTrackingConfig.getHoursPerDay());
        serializedTimeTrackingConfig.put("workingDaysPerWeek", timeTrackingConfig.getDaysPerWeek());
        // enum constant name
        serializedTimeTrackingConfig.put("timeFormat", timeTrackingConfig.getTimeFormat().name());
        serializedTimeTrackingConfig.put("defaultUnit", "minutes");

        return serializedTimeTrackingConfig;
    }

    /**
     * A LinkedHashMap keeps keys in insertion order. That order is "rf", the three prefixed
     * groups, the Tempo plugin keys, one "version-<key>" per application, then
     * "time-tracking-enabled".
     */
    private Optional<Map<String, Object>> makePluginsVersionMap() {

        final Map<String, Object> result = new LinkedHashMap<>();

        richFiltersVersion.get().ifPresent(v -> result.put("rf", v));

        // One request context is built and shared by the three calls below, which use it to
        // resolve each plugin's display name.
        final RequestCtx ctx = requestHelper.makeRequest();

        addRichPluginInfo("rfsdd", pluginsService.getServiceDeskDashboardsState(), result, ctx);
        addRichPluginInfo("rfttd", pluginsService.getTimeTrackingDashboardsState(), result, ctx);
        addRichPluginInfo("rfpdf", pluginsService.getPdfReportsExportState(), result, ctx);

        TempoPluginConstants.tempoPluginKeys.forEach(key -> addPluginInfo(key, result));

        applicationManager.getApplications().forEach(application ->
                result.put("version-" + application.getKey(), Utils.nn(application.getVersion())));

        result.put("time-tracking-enabled", timeTrackingConfig.enabled());

        return Optional.of(result);
    }

    /**
     * Adds up to three keys under the given prefix, e.g. "rfpdf-version", "rfpdf-state" and
     * "rfpdf-name". Version and state are added only when present; the name is always added.
     */
    private static void addRichPluginInfo(final String prefix, final RichPluginState<?> plugin, final Map<String, Object> map, final RequestCtx ctx) {
        plugin.getPluginVersion().ifPresent(version -> map.put(prefix + "-version", version));
        plugin.getPluginState().ifPresent(state -> map.put(prefix + "-state", state));
        map.put(prefix + "-name", plugin.getPluginName().get(ctx));
    }


    /**
     * A key for which the accessor returns null adds nothing. Otherwise the state is stored as its
     * enum constant name, next to the plugin version.
     */
    private void addPluginInfo(final String pluginKey, final Map<String, Object> map) {
        Optional.ofNullable(pluginAccessor.getPlugin(pluginKey)).ifPresent(plugin -> {
            map.put(pluginKey + "-state", plugin.getPluginState().name());
            map.put(pluginKey + "-version", plugin.getPluginInformation().getVersion());
        });
    }

    /**
     * Returns a one-entry map when the gadget refresh menu option is enabled; otherwise empty,
     * which makes get() omit "darkFeatures".
     */
    private Optional<Map<String, Object>> makeDarkFeaturesMap() {
        final boolean refresh = configHelper.isGadgetRefreshMenuOptionEnabled();

        if (refresh) {
            return Optional.of(Immutable.immutableMap(
                    "gadget-refresh-menu-option", true));
        }

        return Optional.empty();
    }

    // private data

    private final Supplier<Optional<String>> richFiltersVersion;

}
