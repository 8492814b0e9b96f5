/*
 * Exports rich filters and Rich Filters dashboards when an Atlassian cloud migration starts.
 * gatherAndMapData receives three callbacks. The first gathers items and accumulates their mapping
 * data, the second resolves user keys to cloud account ids in batches of 100 through the gateway,
 * and the third applies the mappings. Each transformed item is written as its own JSON app-data
 * file. Then migration-data.json with ids, timings and source data is written, and last
 * migration-format.txt naming the format. Any exception is logged and swallowed, so files written
 * before the failure remain.
 */
package com.ixderix.rf.migrate.cloud;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.filters.impl.StoredRichFilter;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.json.ObjectMapperFactory;
import com.ixderix.rf.util.json.QotiObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered only under the "jira" profile and exported as a DiscoverableListener service for the
 * migration framework to discover.
 */
@JiraComponent
@Profile("jira")
@ExportAsService(DiscoverableListener.class)
public class CloudAppMigrationListener implements DiscoverableListener {

    private static final Logger log = Utils.getLogger(CloudAppMigrationListener.class);

    /**
     * Written to the format file when dashboard export was disabled.
     */
    private static final String MIGRATION_DATA_FORMAT_V2 = "json v2";

    /**
     * Written when dashboard ids were exported, even if there are none.
     */
    private static final String MIGRATION_DATA_FORMAT_V3 = "json v3";

    private static final Set<AccessScope> DATA_ACCESS_SCOPES = Immutable.immutableSet(AccessScope.APP_DATA_UGC,
            AccessScope.MIGRATION_TRACING_IDENTITY, AccessScope.MIGRATION_TRACING_PRODUCT);

    private static final String MIGRATION_FORMAT_FILENAME = "migration-format.txt";

    private static final String MIGRATION_DATA_FILENAME = "migration-data.json";

    /**
     * Formatted with Locale.ROOT so the digits are not localized; id 42 gives
     * "rich-filter-42.json".
     */
    private static final String RF_DATA_FILENAME_PATTERN = "rich-filter-%d.json";
    private static final String DB_DATA_FILENAME_PATTERN = "rf-dashboard-%d.json";

    private final ApplicationProperties appProperties;

    private final PluginConfigHelper configHelper;
    private final SourceDataHelper sourceHelper;
    private final DataMappingHelper mappingHelper;
    private final DashboardMigrationHelper dashboardsHelper;
    private final RichFilterMigrationHelper richFiltersHelper;

    @Autowired
    public CloudAppMigrationListener(@JiraImport ApplicationProperties appProperties,
            PluginConfigHelper configHelper,
            SourceDataHelper sourceHelper,
            DataMappingHelper mappingHelper,
            DashboardMigrationHelper dashboardsHelper,
            RichFilterMigrationHelper richFiltersHelper) {
        this.appProperties = appProperties;
        this.configHelper = configHelper;
        this.sourceHelper = sourceHelper;
        this.mappingHelper = mappingHelper;
        this.dashboardsHelper = dashboardsHelper;
        this.richFiltersHelper = richFiltersHelper;
    }

    @Override
    public String getServerAppKey() {
        return "com.qotilabs.jira.rich-filters-plugin";
    }

    @Override
    public String getCloudAppKey() {
        Set<String> appKeys = configHelper.getCloudMigrateAppKeys();
        // More than one configured key is an error. With none it falls back to the server app key,
        // and with one that key is used.
        if (appKeys.size() > 1) {
            throw new RuntimeException("Multiple Cloud migration app keys declared via dark features: " + appKeys);
        }

        String cloudKey = appKeys.stream().findAny().orElse("com.qotilabs.jira.rich-filters-plugin");
        log.debug("getCloudAppKey returning {}", cloudKey);
        return cloudKey;
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        return DATA_ACCESS_SCOPES;
    }

    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId,
            MigrationDetailsV1 migrationDetails) {

        // Debug logs the gateway as well. Info logs the same migration details but leaves the
        // gateway out.
        if (log.isDebugEnabled()) {
            log.debug("onStartAppMigration({}, {}, {})", gateway, transferId, ReflectionToString.toString(migrationDetails));
        } else if (log.isInfoEnabled()) {
            log.info("Start app migration for {}, transfer ID: {}; {}", "com.qotilabs.jira.rich-filters-plugin", transferId,
                    ReflectionToString.toString(migrationDetails));
        }

        try {
            QotiObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

            long exportStartedAt = System.currentTimeMillis();

            /* Gather and transform rich filters and Rich Filters dashboards */

            var transformed = mappingHelper.gatherAndMapData(acc -> {
                // A disabled filter export gives an empty list, but a disabled dashboard export
                // gives null. That null is carried through as an empty Optional and finally
                // selects format v2.
                List<StoredRichFilter> richFilters = configHelper.isMigrationOfRichFiltersDisabled() ? Collections.emptyList() :
                        richFiltersHelper.findRichFilters();
                List<DashboardMigrationHelper.DashboardData> dashboards = configHelper.isMigrationOfDashboardsDisabled() ? null :
                        dashboardsHelper.findRichFilterDashboards();

                for (StoredRichFilter filter : richFilters) {
                    richFiltersHelper.accumulateMappingData(filter, acc);
                }
                if (dashboards != null) {
                    for (DashboardMigrationHelper.DashboardData dashboard : dashboards) {
                        dashboardsHelper.accumulateMappingData(dashboard, acc);
                    }
                }

                // The constructor wraps the dashboard list in an Optional, which the transform
                // callback relies on.
                return new GatheredData(richFilters, dashboards);
            }, userKeys -> mapUserKeys(userKeys, gateway, transferId), (data, mappings) -> {
                // transform all rich filters
                List<MigratedRichFilter> richFilters = data.richFilters.stream()
                        .map(rf -> richFiltersHelper.applyMappedData(rf, mappings))
                        .collect(Utils.toImmutableList());

                // When dashboards were not gathered, this stays null and the Optional in
                // TransformedItems is empty.
                List<MigratedDashboard> dashboards = data.dashboards.map(dd -> dd.stream()
                        .map(d -> dashboardsHelper.applyMappedData(d, mappings))
                        .collect(Utils.toImmutableList())).orElse(null);

                return new TransformedItems(richFilters, dashboards);
            });

            long transformedAt = System.currentTimeMillis();

            log.info("{} transformed {} rich filters and {} dashboards in {} ms", "com.qotilabs.jira.rich-filters-plugin",
                    transformed.richFilters.size(), transformed.dashboards.map(List::size).orElse(0),
                    transformedAt - exportStartedAt);

            /* Export rich filters */

            List<Long> exportedRichFilterIds = new ArrayList<>(transformed.richFilters.size());
            // Each stream is closed before the id is recorded. An IOException stops the loop and
            // jumps to the outer catch, so no migration data or format file is written.
            for (MigratedRichFilter rf : transformed.richFilters) {
                try (OutputStream richFilterStream = gateway.createAppData(transferId,
                        String.format(Locale.ROOT, RF_DATA_FILENAME_PATTERN, rf.richFilter.getId()))) {
                    mapper.writeValue(richFilterStream, rf);
                }
                exportedRichFilterIds.add(rf.richFilter.getId());
            }

            long exportedFiltersAt = System.currentTimeMillis();

            log.info("{} exported {} rich filters in {} ms", "com.qotilabs.jira.rich-filters-plugin", exportedRichFilterIds.size(),
                    exportedFiltersAt - transformedAt);

            /* Export dashboards */

            List<Long> exportedDashboardIds = Func.get(IOException.class, w ->
                    transformed.dashboards.map(w.func(dashboards -> {
                        // Runs only when dashboards were gathered; otherwise the ids are null.
                        List<Long> dashboardIds = new ArrayList<>();
                        for (MigratedDashboard db : dashboards) {
                            try (OutputStream dashboardStream = gateway.createAppData(transferId,
                                    String.format(Locale.ROOT, DB_DATA_FILENAME_PATTERN, db.dashboardId))) {
                                mapper.writeValue(dashboardStream, db);
                            }
                            dashboardIds.add(db.dashboardId);
                        }

                        // The time is measured from the end of the filter export, not from the
                        // start.
                        log.info("{} exported {} dashboards in {} ms", "com.qotilabs.jira.rich-filters-plugin", dashboardIds.size(),
                                System.currentTimeMillis() - exportedFiltersAt);

                        return dashboardIds;
                    }))).orElse(null);

            long exportEndedAt = System.currentTimeMillis();

            /* Export migration data */

            String jiraBaseUrl = Utils.nn(appProperties.getString("jira.baseurl"));

            // Written after all item files, so its id lists name files that already exist. The two
            // flags are true or null, never false.
            try (OutputStream dataStream = gateway.createAppData(transferId, MIGRATION_DATA_FILENAME)) {
                MigrationData data = new MigrationData(
                        migrationDetails,
                        jiraBaseUrl,
                        exportedRichFilterIds,
                        exportedDashboardIds,
                        exportStartedAt,
                        exportEndedAt,
                        sourceHelper.getMigrationSourceData(),
                        configHelper.isMigrationIgnoreExistingFiltersEnabled() ? true : null,
                        configHelper.isMigrationSkipDeletedFiltersEnabled() ? true : null
                );
                mapper.writeValue(dataStream, data);
                log.debug("onStartAppMigration: exported migration data");
            }

            // The choice rests on whether dashboard ids exist at all, not on how many there are.
            try (OutputStream formatStream = gateway.createAppData(transferId, MIGRATION_FORMAT_FILENAME)) {
                String format = exportedDashboardIds != null ? MIGRATION_DATA_FORMAT_V3 : MIGRATION_DATA_FORMAT_V2;
                formatStream.write(format.getBytes(StandardCharsets.UTF_8));
            }

            long migrationCompleteAt = System.currentTimeMillis();

            log.info("onStartAppMigration: migration completed after {} ms", migrationCompleteAt - exportStartedAt);
        } catch (Exception e) {
            log.error("Error exporting rich filters for Cloud migration", e);
        }
    }

    /**
     * Resolves user keys in batches of 100; for example, 250 keys make calls of 100, 100 and 50.
     * Each key gets the "jira.userkey/" prefix for the lookup, and the prefix is stripped in the
     * result. Keys the gateway does not return map to null.
     */
    private Map<String, @Nullable String> mapUserKeys(Set<String> userKeys, AppCloudMigrationGateway gateway,
            String transferId) {
        Map<String, @Nullable String> userKeyToAccountIds = new HashMap<>();
        String[] allUserKeys = userKeys.toArray(new String[0]);
        Set<String> keysSet = new HashSet<>(132);
        for (int p = 0; p < allUserKeys.length; p += 100) {
            int i = p;
            int n = Math.min(i + 100, allUserKeys.length);
            while (i < n) {
                keysSet.add("jira.userkey/" + allUserKeys[i]);
                i++;
            }
            Map<String, String> mapping = gateway.getMappingById(transferId, "identity:user", keysSet);
            for (String key : keysSet) {
                // map without the user key prefix
                userKeyToAccountIds.put(key.substring("jira.userkey/".length()), mapping.get(key));
            }
            // The set is cleared so the next batch does not resend earlier keys.
            keysSet.clear();
        }
        return userKeyToAccountIds;
    }

    /**
     * Keeps the disabled-dashboards case apart from an empty dashboard list by using an empty
     * Optional.
     */
    private static class GatheredData {
        public final List<StoredRichFilter> richFilters;
        public final Optional<List<DashboardMigrationHelper.DashboardData>> dashboards;

        public GatheredData(List<StoredRichFilter> richFilters,
                @Nullable List<DashboardMigrationHelper.DashboardData> dashboards) {
            this.richFilters = richFilters;
            this.dashboards = Optional.ofNullable(dashboards);
        }
    }

    /**
     * Transform result; an empty dashboards Optional means no dashboard ids and format v2.
     */
    private static class TransformedItems {
        private final List<MigratedRichFilter> richFilters;
        private final Optional<List<MigratedDashboard>> dashboards;

        public TransformedItems(List<MigratedRichFilter> richFilters, @Nullable List<MigratedDashboard> dashboards) {
            this.richFilters = richFilters;
            this.dashboards = Optional.ofNullable(dashboards);
        }
    }
}
