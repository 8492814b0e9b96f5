/*
 * Serves the plugin's admin settings and its dark feature flags. Admin settings are read fresh
 * from the global SAL plugin settings on every call and parsed leniently, with a fallback when a
 * value is missing or has the wrong type. Dark feature flags come from a cached DarkFeaturesConfig
 * snapshot, which the loader in the constructor builds in one pass over the site-enabled dark
 * features. Spring calls afterPropertiesSet to register this bean with the event publisher and
 * destroy to unregister it. While it is registered, a feature event whose key starts with the dark
 * feature prefix resets the cache, so the next getter rebuilds the snapshot.
 */
package com.ixderix.rf.config.app;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CachedReference;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.FeatureEvent;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Helper for JIRA plugin administration settings.
 */
@JiraComponent
@Profile("jira")
public final class PluginConfigHelper implements InitializingBean, DisposableBean {
    // Admin settings keys

    public static final String FILTER_CREATORS_GROUP_KEY = "com.qotilabs.jira.rich-filters-plugin:filter-creators-group";

    /**
     * The stored value only counts when it is a String that parses to an int in the accepted
     * range; otherwise getMaximumSmartFilterClauses falls back to DEFAULT_MAX_CLAUSES.
     */
    public static final String MAX_SMART_FILTER_CLAUSES_KEY = "com.qotilabs.jira.rich-filters-plugin:max-smart-filter-clauses";

    /**
     * Issue actions count as disabled only when the stored object equals the String "true"; a
     * missing value, any other text or a Boolean reads as false.
     */
    public static final String ISSUE_ACTIONS_DISABLED_KEY = "com.qotilabs.jira.rich-filters-plugin:issue-actions-disabled";

    /**
     * This and the next two labs keys use the same rule: the feature is on only when the stored
     * value equals the String "true", so a Boolean TRUE still reads as off.
     */
    public static final String LABS_QUICK_FILTER_MODES_ENABLED_KEY = "com.qotilabs.jira.rich-filters-plugin:quick-filter-modes";

    public static final String LABS_DEFERRED_DROPDOWNS_ENABLED_KEY = "com.qotilabs.jira.rich-filters-plugin:deferred-dropdowns";

    public static final String LABS_CURRENT_TAB_ENABLED_KEY = "com.qotilabs.jira.rich-filters-plugin:current-tab";

    // Logging

    private static final Logger log = Utils.getLogger(PluginConfigHelper.class);

    // Administration

    /** Maximum maximum-clause selector value. */
    public static final int MAX_MAX_CLAUSES = 15;

    /**
     * Returned when the clause setting is missing, not a String, unparsable or outside
     * 2..MAX_MAX_CLAUSES; it is auto-unboxed to int on return.
     */
    public static final Integer DEFAULT_MAX_CLAUSES = 10;

    /**
     * The getters read this key and the next one back as plain text via toString, with no parsing
     * or validation; a missing key yields null.
     */
    public static final String SERVER_MIGRATE_RF_INCLUSION_MODE = "com.qotilabs.jira.rich-filters-plugin:server-migration.rf-inclusion-mode";

    public static final String SERVER_MIGRATE_SELECTED_RFS = "com.qotilabs.jira.rich-filters-plugin:server-migrate.rf-inclusion-mode";

    // DarkFeaturesConfig

    private static final String DARK_FEATURE_KEY_PREFIX = "com.qotilabs.jira.rf.";

    /**
     * Each dark feature key below is tested by exact membership in the site-enabled feature set;
     * all share DARK_FEATURE_KEY_PREFIX, which is what lets onFeatureEvent recognise changes that
     * should reset the cache.
     */
    private static final String DF_GADGET_REFRESH_MENU_OPTION = DARK_FEATURE_KEY_PREFIX + "gadget-refresh-menu-option";

    /**
     * Not a single flag but a prefix: every enabled feature that starts with it contributes the
     * remaining suffix as a migration app key, e.g. the prefix followed by "abc" adds "abc".
     */
    private static final String DF_CLOUD_MIGRATE_APP_KEY_PREFIX = DARK_FEATURE_KEY_PREFIX + "cloud-migration-app-key.";

    private static final String DF_CLOUD_MIGRATE_IGNORE_EXISTING = DARK_FEATURE_KEY_PREFIX + "cloud-migrate.ignore-existing-filters";

    private static final String DF_CLOUD_MIGRATE_SKIP_DELETED = DARK_FEATURE_KEY_PREFIX + "cloud-migrate.skip-deleted-filters";

    private static final String DF_CLOUD_MIGRATE_NO_DASHBOARDS = DARK_FEATURE_KEY_PREFIX + "cloud-migrate.no-dashboards";

    private static final String DF_CLOUD_MIGRATE_NO_RICH_FILTERS = DARK_FEATURE_KEY_PREFIX + "cloud-migrate.no-rich-filters";

    private static final String DF_DEBUG_ENDPOINTS_CLOUD_MIGRATION = DARK_FEATURE_KEY_PREFIX + "dashboard-migration-debug-endpoints";

    private static final String DF_DEBUG_REDUCED_AXIS_LIMITS = DARK_FEATURE_KEY_PREFIX + "debug.reduced-axis-limits";

    private static final String DF_DEFER_OPTIONS_ALWAYS = DARK_FEATURE_KEY_PREFIX + "defer-dynamic-options.always";

    /**
     * Inverted flag: enabling this feature turns count-based option deferral off, so by default
     * (feature absent) deferral by count is on.
     */
    private static final String DF_DEFER_OPTIONS_NO_COUNT = DARK_FEATURE_KEY_PREFIX + "defer-dynamic-options.by-count.disabled";

    private static final String DF_DEBUG_REDUCED_OPTIONS_COUNT = DARK_FEATURE_KEY_PREFIX + "debug.reduced-dynamic-options-count";

    /**
     * Unlike the count flag, time-based deferral is off by default and turns on only when this
     * feature is enabled.
     */
    private static final String DF_DEFER_OPTIONS_YES_TIME = DARK_FEATURE_KEY_PREFIX + "defer-dynamic-options.by-time.enabled";

    private static final String DF_DEBUG_REDUCED_OPTIONS_TIME = DARK_FEATURE_KEY_PREFIX + "debug.reduced-dynamic-options-time";

    private static final String DF_DEBUG_CONFLUENCE_APP_VERSION = DARK_FEATURE_KEY_PREFIX + "debug.confluence-app-version";

    private static final String DF_DEBUG_JIRA_APP_VERSION = DARK_FEATURE_KEY_PREFIX + "debug.jira-app-version";

    /**
     * Resolves the stored filter-creator group names to Group objects.
     */
    private final GroupManager groupManager;

    /**
     * Global settings are created from this factory on each admin-setting read, so those reads
     * always see the current stored values.
     */
    private final PluginSettingsFactory pluginSettingsFactory;

    /**
     * Used only to register and unregister this bean for FeatureEvent delivery.
     */
    private final EventPublisher eventPublisher;

    /**
     * Holds the derived dark feature snapshot; the loader is supplied in the constructor, and
     * onFeatureEvent resets it so that changed flags are picked up.
     */
    private final CachedReference<DarkFeaturesConfig> darkFeaturesCache;

    /**
     * Holds every dark-feature-derived value computed in one loader run, so each public flag
     * getter reads a final field instead of querying FeatureManager itself.
     */
    private static final class DarkFeaturesConfig {

        /**
         * @see #isGadgetRefreshMenuOptionEnabled()
         */
        public final boolean gadgetRefreshMenuOption;

        /**
         * @see #getCloudMigrateAppKeys()
         */
        public final Set<String> cloudMigrateAppKeys;

        /**
         * @see #isMigrationIgnoreExistingFiltersEnabled()
         */
        public final boolean migrateIgnoreExistingFilters;

        /**
         * @see #isMigrationSkipDeletedFiltersEnabled()
         */
        public final boolean migrateSkipDeletedFilters;

        /**
         * @see #isMigrationOfDashboardsDisabled()
         */
        public final boolean migrateNoDashboards;

        /**
         * @see #isMigrationOfRichFiltersDisabled()
         */
        public final boolean migrateNoRichFilters;

        /**
         * @see #isDebugEndpointsCloudMigrationEnabled()
         */
        public final boolean debugEndpointsCloudMigration;

        /**
         * @see #isDebugReducedAxisLimitsEnabled()
         */
        public final boolean debugReducedAxisLimits;

        /**
         * @see #isAlwaysDeferDynamicOptionsEnabled()
         */
        public final boolean alwaysDeferDynamicOptions;

        /**
         * @see #isDeferOptionsByCountEnabled()
         */
        public final boolean deferOptionsByCount;

        /**
         * @see #isDebugReducedOptionsCountEnabled()
         */
        public final boolean debugReducedOptionsCount;

        /**
         * @see #isDeferOptionsByTimeEnabled()
         */
        public final boolean deferOptionsByTime;

        /**
         * @see #isDebugReducedOptionsTimeEnabled()
         */
        public final boolean debugReducedOptionsTime;

        /**
         * @see #isDebugConfluenceAppVersionEnabled()
         */
        public final boolean debugConfluenceAppVersion;

        /**
         * @see #isDebugJiraAppVersionEnabled()
         */
        public final boolean debugJiraAppVersion;

        /**
         * Private and positional: only the Builder calls it, and the order of the many boolean
         * arguments must match the field order exactly, or flags would silently swap.
         */
        private DarkFeaturesConfig(boolean gadgetRefreshMenuOption, Set<String> cloudMigrateAppKeys,
                                   boolean migrateIgnoreExistingFilters, boolean migrateSkipDeletedFilters,
                                   boolean migrateNoDashboards, boolean migrateNoRichFilters,
                                   boolean debugEndpointsCloudMigration, boolean debugReducedAxisLimits,
                                   boolean alwaysDeferDynamicOptions, boolean deferOptionsByCount,
                                   boolean debugReducedOptionsCount, boolean deferOptionsByTime,
                                   boolean debugReducedOptionsTime, boolean debugConfluenceAppVersion,
                                   boolean debugJiraAppVersion) {
            this.gadgetRefreshMenuOption = gadgetRefreshMenuOption;
            this.cloudMigrateAppKeys = cloudMigrateAppKeys;
            this.migrateIgnoreExistingFilters = migrateIgnoreExistingFilters;
            this.migrateSkipDeletedFilters = migrateSkipDeletedFilters;
            this.migrateNoDashboards = migrateNoDashboards;
            this.migrateNoRichFilters = migrateNoRichFilters;
            this.debugEndpointsCloudMigration = debugEndpointsCloudMigration;
            this.debugReducedAxisLimits = debugReducedAxisLimits;
            this.alwaysDeferDynamicOptions = alwaysDeferDynamicOptions;
            this.deferOptionsByCount = deferOptionsByCount;
            this.debugReducedOptionsCount = debugReducedOptionsCount;
            this.deferOptionsByTime = deferOptionsByTime;
            this.debugReducedOptionsTime = debugReducedOptionsTime;
            this.debugConfluenceAppVersion = debugConfluenceAppVersion;
            this.debugJiraAppVersion = debugJiraAppVersion;
        }

        /**
         * Named setters guard against the argument-order risk of the positional constructor; a
         * flag that is never set keeps the Java default of false.
         */
        private static final class Builder {
            private boolean gadgetRefreshMenuOption;
            /**
             * Defaults to an empty set, so a config built without app keys never holds a null set.
             */
            private Set<String> cloudMigrateAppKeys = Immutable.immutableSet();
            private boolean migrateIgnoreExistingFilters;
            private boolean migrateSkipDeletedFilters;
            private boolean migrateNoDashboards;
            private boolean migrateNoRichFilters;
            private boolean debugEndpointsCloudMigration;
            private boolean debugReducedAxisLimits;
            private boolean alwaysDeferDynamicOptions;
            private boolean deferOptionsByCount;
            private boolean debugReducedOptionsCount;
            private boolean deferOptionsByTime;
            private boolean debugReducedOptionsTime;
            private boolean debugConfluenceAppVersion;
            private boolean debugJiraAppVersion;

            public Builder withGadgetRefreshMenuOption(boolean gadgetRefreshMenuOption) {
                this.gadgetRefreshMenuOption = gadgetRefreshMenuOption;
                return this;
            }

            /**
             * Stores the given set reference as is; the loader passes the set collected from the
             * feature stream.
             */
            public Builder withCloudMigrateAppKeys(Set<String> cloudMigrateAppKeys) {
                this.cloudMigrateAppKeys = cloudMigrateAppKeys;
                return this;
            }

            public Builder withMigrateIgnoreExistingFilters(boolean migrateIgnoreExistingFilters) {
                this.migrateIgnoreExistingFilters = migrateIgnoreExistingFilters;
                return this;
            }

            public Builder withMigrateSkipDeletedFilters(boolean migrateSkipDeletedFilters) {
                this.migrateSkipDeletedFilters = migrateSkipDeletedFilters;
                return this;
            }

            public Builder withMigrateNoDashboards(boolean migrateNoDashboards) {
                this.migrateNoDashboards = migrateNoDashboards;
                return this;
            }

            public Builder withMigrateNoRichFilters(boolean migrateNoRichFilters) {
                this.migrateNoRichFilters = migrateNoRichFilters;
                return this;
            }

            public Builder withDebugEndpointsCloudMigration(boolean debugEndpointsCloudMigration) {
                this.debugEndpointsCloudMigration = debugEndpointsCloudMigration;
                return this;
            }

            public Builder withDebugReducedAxisLimits(boolean debugReducedAxisLimits) {
                this.debugReducedAxisLimits = debugReducedAxisLimits;
                return this;
            }

            public Builder withAlwaysDeferDynamicOptions(boolean alwaysDeferDynamicOptions) {
                this.alwaysDeferDynamicOptions = alwaysDeferDynamicOptions;
                return this;
            }

            public Builder withDeferOptionsByCount(boolean deferOptionsByCount) {
                this.deferOptionsByCount = deferOptionsByCount;
                return this;
            }

            public Builder withDebugReducedOptionsCount(boolean debugReducedOptionsCount) {
                this.debugReducedOptionsCount = debugReducedOptionsCount;
                return this;
            }

            public Builder withDeferOptionsByTime(boolean deferOptionsByTime) {
                this.deferOptionsByTime = deferOptionsByTime;
                return this;
            }

            public Builder withDebugReducedOptionsTime(boolean debugReducedOptionsTime) {
                this.debugReducedOptionsTime = debugReducedOptionsTime;
                return this;
            }

            public Builder withDebugConfluenceAppVersion(boolean debugConfluenceAppVersion) {
                this.debugConfluenceAppVersion = debugConfluenceAppVersion;
                return this;
            }

            public Builder withDebugJiraAppVersion(boolean debugJiraAppVersion) {
                this.debugJiraAppVersion = debugJiraAppVersion;
                return this;
            }

            /**
             * Passes the fields in the same positional order as the DarkFeaturesConfig constructor
             * parameters.
             */
            public DarkFeaturesConfig build() {
                return new DarkFeaturesConfig(gadgetRefreshMenuOption, cloudMigrateAppKeys, migrateIgnoreExistingFilters,
                        migrateSkipDeletedFilters, migrateNoDashboards, migrateNoRichFilters,
                        debugEndpointsCloudMigration, debugReducedAxisLimits, alwaysDeferDynamicOptions,
                        deferOptionsByCount, debugReducedOptionsCount, deferOptionsByTime, debugReducedOptionsTime,
                        debugConfluenceAppVersion, debugJiraAppVersion);
            }
        }
    }

    /**
     * Only stores the collaborators and defines the cache loader here; event registration waits
     * for afterPropertiesSet.
     */
    @Autowired
    public PluginConfigHelper(@JiraImport PluginSettingsFactory pluginSettingsFactory,
                              @JiraImport GroupManager groupManager,
                              @JiraImport EventPublisher eventPublisher,
                              @JiraImport FeatureManager featureManager,
                              @JiraImport CacheManager cacheManager) {
        this.groupManager = groupManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.eventPublisher = eventPublisher;

        // The named cached reference comes from CacheManager; the lambda is the loader that
        // CachedReference runs when get() finds no value, for example on first use or after
        // reset().
        this.darkFeaturesCache = cacheManager.getCachedReference("com.qotilabs.jira.rich-filters-plugin:dark-features",
                () -> {
                    // The element type allows null, which is why the app-key stream below filters
                    // out nulls before calling startsWith.
                    Set<? extends @Nullable String> features = featureManager.getDarkFeatures().getSiteEnabledFeatures();

                    // calculate all dark feature flags here once per cache miss

                    boolean gadgetRefreshMenuOption = features.contains(DF_GADGET_REFRESH_MENU_OPTION);

                    // Collects the suffix of every enabled feature carrying the app-key prefix,
                    // e.g. two such features ending in "a" and "b" give {"a", "b"}.
                    Set<String> cloudMigrateAppKeys = features.stream()
                            .filter(str -> str != null && str.startsWith(DF_CLOUD_MIGRATE_APP_KEY_PREFIX))
                            .map(str -> str.substring(DF_CLOUD_MIGRATE_APP_KEY_PREFIX.length()))
                            .collect(Utils.toImmutableSet());

                    // The simple flags below are plain presence checks against the enabled set,
                    // taken from the same snapshot of features.
                    boolean migrateIgnoreExistingFilters = features.contains(DF_CLOUD_MIGRATE_IGNORE_EXISTING);
                    boolean migrateSkipDeletedFilters = features.contains(DF_CLOUD_MIGRATE_SKIP_DELETED);
                    boolean migrateNoDashboards = features.contains(DF_CLOUD_MIGRATE_NO_DASHBOARDS);
                    boolean migrateNoRichFilters = features.contains(DF_CLOUD_MIGRATE_NO_RICH_FILTERS);
                    boolean debugEndpointsCloudMigration = features.contains(DF_DEBUG_ENDPOINTS_CLOUD_MIGRATION);
                    boolean debugReducedAxisLimits = features.contains(DF_DEBUG_REDUCED_AXIS_LIMITS);
                    boolean alwaysDeferOptions = features.contains(DF_DEFER_OPTIONS_ALWAYS);
                    // Stored under a negative name; the builder receives its negation, so enabling
                    // the feature yields deferOptionsByCount false.
                    boolean disabledControllerOptionCount = features.contains(DF_DEFER_OPTIONS_NO_COUNT);
                    boolean enabledControllerOptionTime = features.contains(DF_DEFER_OPTIONS_YES_TIME);
                    boolean debugReducedOptionsCount = features.contains(DF_DEBUG_REDUCED_OPTIONS_COUNT);
                    boolean debugReducedOptionsTime = features.contains(DF_DEBUG_REDUCED_OPTIONS_TIME);
                    boolean debugConfluenceAppVersion = features.contains(DF_DEBUG_CONFLUENCE_APP_VERSION);
                    boolean debugJiraAppVersion = features.contains(DF_DEBUG_JIRA_APP_VERSION);

                    // Every builder setter is called explicitly here, so no flag relies on the
                    // builder's false default.
                    DarkFeaturesConfig config = new DarkFeaturesConfig.Builder()
                            .withGadgetRefreshMenuOption(gadgetRefreshMenuOption)
                            .withCloudMigrateAppKeys(cloudMigrateAppKeys)
                            .withMigrateIgnoreExistingFilters(migrateIgnoreExistingFilters)
                            .withMigrateSkipDeletedFilters(migrateSkipDeletedFilters)
                            .withMigrateNoDashboards(migrateNoDashboards)
                            .withMigrateNoRichFilters(migrateNoRichFilters)
                            .withDebugEndpointsCloudMigration(debugEndpointsCloudMigration)
                            .withDebugReducedAxisLimits(debugReducedAxisLimits)
                            .withAlwaysDeferDynamicOptions(alwaysDeferOptions)
                            .withDeferOptionsByCount(!disabledControllerOptionCount)
                            .withDebugReducedOptionsCount(debugReducedOptionsCount)
                            .withDeferOptionsByTime(enabledControllerOptionTime)
                            .withDebugReducedOptionsTime(debugReducedOptionsTime)
                            .withDebugConfluenceAppVersion(debugConfluenceAppVersion)
                            .withDebugJiraAppVersion(debugJiraAppVersion)
                            .build();

                    // Logged once per loader run, so the frequency of this message shows how often
                    // the snapshot is rebuilt.
                    log.debug("Caching new dark features config: {}", config);

                    return config;
                });
    }

    @Override
    public void afterPropertiesSet() {
        // Without this registration onFeatureEvent never receives events, and a changed dark
        // feature would not reset the cached snapshot.
        this.eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        // Unregisters so the publisher stops delivering events to this bean once it is destroyed.
        this.eventPublisher.unregister(this);
    }

    /**
     * Only events whose feature key carries the dark feature prefix reset the cache, whether the
     * change enables or disables the feature; other features leave it untouched.
     */
    @EventListener
    public void onFeatureEvent(FeatureEvent event) {
        if (event.feature().startsWith(DARK_FEATURE_KEY_PREFIX)) {
            log.debug("Indexing flag event: {}", ReflectionToString.toString(event));
            // Discards the whole snapshot rather than updating one flag; the next getter call
            // reruns the loader and reads all site-enabled features again.
            darkFeaturesCache.reset();
        }
    }

    /**
     * Accepts the setting either as one String, wrapped into a one-element list, or as a List; any
     * other non-null type is logged and treated like a missing setting, giving null.
     */
    private @Nullable List<String> getFilterCreatorsString() {
        PluginSettings pluginSettings = this.pluginSettingsFactory.createGlobalSettings();
        Object groupSetting = pluginSettings.get(FILTER_CREATORS_GROUP_KEY);

        if (groupSetting instanceof String) {
            return Collections.singletonList((String) groupSetting);
        }
        else if (groupSetting instanceof List<?>) {
            // The cast is unchecked: the list's element types are not verified here, so a
            // non-String element would surface later, when the element is used as a String.
            @SuppressWarnings("unchecked")
            List<String> vals = (List<String>) groupSetting;
            return vals;
        }
        else if (null != groupSetting && log.isWarnEnabled()) {
            log.warn("Ignoring bad 'Filter Creators' setting: should be a string, was a {}: {}",
                    groupSetting.getClass(),
                    groupSetting);
        }
        return null;
    }

    /**
     * Returns the filter creator groups stored in the plugin settings,
     * if any, keeping only names that resolve to an existing group.
     *
     * @return the filter creator groups, or {@code null}
     */
    public @Nullable List<Group> getFilterCreatorsGroups() {
        // Null here means no usable setting, as opposed to a setting whose names resolve to no
        // groups.
        List<String> groupStrings = getFilterCreatorsString();

        if (null == groupStrings) {
            return null;
        }

        // Names with no matching group are dropped, e.g. ["dev", "gone"] with only "dev" existing
        // yields one group; if none resolve, the result is an empty list, not null.
        return groupStrings.stream()
                .map(groupManager::getGroup)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()); // observe possibility of filtered out nulls
    }

    /**
     * Returns null both when the setting is absent and when no stored name resolved to a group, so
     * callers cannot tell those two cases apart.
     */
    public @Nullable List<String> getFilterCreatorsGroupName() {
        List<Group> group = getFilterCreatorsGroups();
        if (!CollectionUtils.isEmpty(group)) {
            return group.stream().map(Group::getName).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Reads the stored String on each call, e.g. "12" gives 12; "1", "20", "abc" or a stored
     * Integer all give DEFAULT_MAX_CLAUSES.
     */
    public int getMaximumSmartFilterClauses() {
        PluginSettings pluginSettings = this.pluginSettingsFactory.createGlobalSettings();
        Object maxClausesSetting = pluginSettings.get(MAX_SMART_FILTER_CLAUSES_KEY);

        if (maxClausesSetting instanceof String) {
            String maxClausesStr = (String) maxClausesSetting;
            try {
                int maxClauses = Integer.parseInt(maxClausesStr);

                // The lower bound is exclusive, so the smallest accepted value is 2; the upper
                // bound MAX_MAX_CLAUSES (15) is inclusive.
                if (maxClauses > 1 && maxClauses <= MAX_MAX_CLAUSES) {
                    return maxClauses;
                }
            }
            catch (NumberFormatException ignored) {
                // use default
            }
        }

        return DEFAULT_MAX_CLAUSES;
    }

    /**
     * Looks up the setting on every call; nothing is cached here.
     */
    public boolean isIssueActionsDisabled() {
        PluginSettings pluginSettings = this.pluginSettingsFactory.createGlobalSettings();
        Object setting = pluginSettings.get(ISSUE_ACTIONS_DISABLED_KEY);

        return "true".equals(setting);
    }

    /**
     * Like the other labs toggles, the setting is read on each call and must be exactly the String
     * "true" to count as enabled.
     */
    public boolean isQuickFilterModesEnabled() {
        PluginSettings pluginSettings = this.pluginSettingsFactory.createGlobalSettings();
        Object setting = pluginSettings.get(LABS_QUICK_FILTER_MODES_ENABLED_KEY);

        return "true".equals(setting);
    }

    /**
     * Off by default: a missing key reads as false.
     */
    public boolean isDeferredDropdownsEnabled() {
        PluginSettings pluginSettings = this.pluginSettingsFactory.createGlobalSettings();
        Object setting = pluginSettings.get(LABS_DEFERRED_DROPDOWNS_ENABLED_KEY);

        return "true".equals(setting);
    }

    /**
     * Off by default: a missing key reads as false.
     */
    public boolean isOpenLinksInCurrentTabEnabled() {
        PluginSettings pluginSettings = this.pluginSettingsFactory.createGlobalSettings();
        Object setting = pluginSettings.get(LABS_CURRENT_TAB_ENABLED_KEY);

        return "true".equals(setting);
    }

    /**
     * This labs flag is disabled and cannot be enabled.
     *
     * @return always false
     */
    public boolean isSigmaTimeSeriesEnabled() {
        return false;
    }

    /**
     * Returns true if the "Refresh" menu option is enabled for
     * dashboard items.
     *
     * @return true if enabled
     */
    public boolean isGadgetRefreshMenuOptionEnabled() {
        // Every dark feature getter calls get(), which runs the loader only on a cache miss and
        // otherwise returns the current snapshot.
        return darkFeaturesCache.get().gadgetRefreshMenuOption;
    }

    /**
     * Returns a list of additional app keys that can be accepted
     * for migration.
     *
     * @return any additional accepted app keys
     */
    public Set<String> getCloudMigrateAppKeys() {
        // Returns the snapshot's set instance, so callers see the same set until the next reset
        // triggers a reload.
        return darkFeaturesCache.get().cloudMigrateAppKeys;
    }

    /**
     * @return if true, existing filters can be reused during migration
     */
    public boolean isMigrationIgnoreExistingFiltersEnabled() {
        return darkFeaturesCache.get().migrateIgnoreExistingFilters;
    }

    /**
     * If true, deleted filters will be skipped during migration.
     *
     * @return if true, deleted filters will be ignored
     */
    public boolean isMigrationSkipDeletedFiltersEnabled() {
        return darkFeaturesCache.get().migrateSkipDeletedFilters;
    }

    /**
     * Causes RF discrete chart axes to have smaller limits.
     *
     * @return if true, debug-sized axis limits are enabled
     */
    public boolean isDebugReducedAxisLimitsEnabled() {
        return darkFeaturesCache.get().debugReducedAxisLimits;
    }

    /**
     * True only while the "always defer" dark feature is enabled for the site.
     */
    public boolean isAlwaysDeferDynamicOptionsEnabled() {
        return darkFeaturesCache.get().alwaysDeferDynamicOptions;
    }

    /**
     * True unless the count-deferral disabling feature is enabled, because the loader stores the
     * inverse of that feature.
     */
    public boolean isDeferOptionsByCountEnabled() {
        return darkFeaturesCache.get().deferOptionsByCount;
    }

    /**
     * True only while the reduced options count debug feature is enabled.
     */
    public boolean isDebugReducedOptionsCountEnabled() {
        return darkFeaturesCache.get().debugReducedOptionsCount;
    }

    /**
     * True only while the time-based deferral feature is enabled; the default is false.
     */
    public boolean isDeferOptionsByTimeEnabled() {
        return darkFeaturesCache.get().deferOptionsByTime;
    }

    /**
     * True only while the reduced options time debug feature is enabled.
     */
    public boolean isDebugReducedOptionsTimeEnabled() {
        return darkFeaturesCache.get().debugReducedOptionsTime;
    }

    /**
     * Reads the cached flag; it follows a dark feature change only after onFeatureEvent has reset
     * the snapshot.
     */
    public boolean isDebugConfluenceAppVersionEnabled() {
        return darkFeaturesCache.get().debugConfluenceAppVersion;
    }

    /**
     * Reads the cached flag; it follows a dark feature change only after onFeatureEvent has reset
     * the snapshot.
     */
    public boolean isDebugJiraAppVersionEnabled() {
        return darkFeaturesCache.get().debugJiraAppVersion;
    }

    /**
     * @return the stored RF inclusion mode for server migration, or null
     */
    public @Nullable String getServerMigrateRfInclusionMode() {
        // Any stored object is turned into text with toString, so a non-String value yields its
        // string form rather than null.
        PluginSettings pluginSettings = this.pluginSettingsFactory.createGlobalSettings();
        Object setting = pluginSettings.get(SERVER_MIGRATE_RF_INCLUSION_MODE);

        return setting != null ? setting.toString() : null;
    }

    /**
     * @return the stored selected RFs for server migration, or null
     */
    public @Nullable String getServerMigrateSelectedRfs() {
        // Reads its own settings key, with the same toString conversion and null when the key is
        // missing.
        PluginSettings pluginSettings = this.pluginSettingsFactory.createGlobalSettings();
        Object setting = pluginSettings.get(SERVER_MIGRATE_SELECTED_RFS);

        return setting != null ? setting.toString() : null;
    }

    /**
     * @return true if import of dashboards is disabled
     */
    public boolean isMigrationOfDashboardsDisabled() {
        return darkFeaturesCache.get().migrateNoDashboards;
    }

    /**
     * @return true if import of rich filters is disabled
     * @see #isMigrationOfDashboardsDisabled()
     */
    public boolean isMigrationOfRichFiltersDisabled() {
        return darkFeaturesCache.get().migrateNoRichFilters;
    }

    /**
     * True only while the debug endpoints feature is enabled in the cached snapshot.
     */
    public boolean isDebugEndpointsCloudMigrationEnabled() {
        return darkFeaturesCache.get().debugEndpointsCloudMigration;
    }
}
