/*
 * Exports this app's rich filter definitions to the Jira Cloud migration platform when an app
 * migration starts. The class is exported as a DiscoverableListener service, which gives the
 * migration framework the server and cloud app keys, the data access scopes and
 * onStartAppMigration. That method writes through the gateway in a fixed order: one JSON file per
 * rich filter, then a migration-data JSON with migration details, exported filter ids and timings,
 * then a format marker file. A failure at any stage logs and returns, so a later file exists only
 * if every earlier stage succeeded.
 */
package com.ixderix.rf.migrate;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.Func;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
@ExportAsService(DiscoverableListener.class)
public class CloudAppMigrationListener implements DiscoverableListener {
    private static final Logger log = Utils.getLogger(CloudAppMigrationListener.class);

    /**
     * Written as UTF-8 bytes into the format file, which is the last file written, so its presence
     * means the filter and data files completed.
     */
    private static final String MIGRATION_DATA_FORMAT = "json v0";
    /**
     * Returned unchanged by getDataAccessScopes.
     */
    private static final Set<AccessScope> DATA_ACCESS_SCOPES = Immutable.immutableSet(
            AccessScope.APP_DATA_UGC,
            AccessScope.MIGRATION_TRACING_IDENTITY,
            AccessScope.MIGRATION_TRACING_PRODUCT
    );

    private static final String MIGRATION_FORMAT_FILENAME = "migration-format.txt";
    private static final String MIGRATION_DATA_FILENAME = "migration-data.json";
    /**
     * Formatted with Locale.ROOT so the id stays in ASCII digits whatever the default locale, e.g.
     * id 42 gives "rich-filter-42.json".
     */
    private static final String RF_DATA_FILENAME_PATTERN = "rich-filter-%d.json";

    private final PluginConfigHelper configHelper;

    private final RichFiltersStorageComponent richFiltersStorage;

    private final ApplicationProperties appProperties;

    @Autowired
    public CloudAppMigrationListener(
            final PluginConfigHelper configHelper,
            final RichFiltersStorageComponent richFiltersStorage,
            final ApplicationProperties appProperties
    ) {
        this.richFiltersStorage = richFiltersStorage;
        this.appProperties = appProperties;
        this.configHelper = configHelper;
    }

    @Override
    public String getServerAppKey() {
        return "com.qotilabs.jira.rich-filters-plugin";
    }

    @Override
    public String getCloudAppKey() {
        final Set<String> appKeys = this.configHelper.getCloudMigrateAppKeys();
        // Two or more configured keys fail the call instead of letting findAny pick one
        // arbitrarily.
        if (appKeys.size() > 1) {
            throw new RuntimeException("Multiple Cloud migration app keys declared via dark features: " + appKeys);
        }

        // With no configured key the cloud key falls back to the server key; with exactly one,
        // that key is used.
        final String cloudKey = appKeys.stream()
                .findAny()
                .orElse(getServerAppKey());

        log.debug("getCloudAppKey returning {}", cloudKey);
        return cloudKey;
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        return DATA_ACCESS_SCOPES;
    }

    @Override
    public void onStartAppMigration(
            final AppCloudMigrationGateway gateway,
            final String transferId,
            final MigrationDetailsV1 migrationDetails
    ) {
        // The guard avoids building the reflective dump of the migration details when debug
        // logging is off.
        if (log.isDebugEnabled()) {
            log.debug("onStartAppMigration({}, {}, {})", gateway, transferId, ReflectionToString.toString(migrationDetails));
        }

        // One mapper serialises every filter file and the migration-data file.
        final ObjectMapper mapper = new ObjectMapper();

        // export rich filters defs
        final List<Long> exportedRichFilterIds = Collections.synchronizedList(new ArrayList<>());
        final long exportStartedAt = System.currentTimeMillis();
        try {
            // Any exception escaping the iteration, including one from a single filter's write,
            // lands in the catch below and abandons the whole export, so no migration-data or
            // format file is written.
            Func.<IOException>run(wrap -> this.richFiltersStorage.forEachRichFilterIgnorePermissions(richFilterDef -> {
                final Long rfId = richFilterDef.getId();
                log.debug("Attempting to export rich filter {}", rfId);

                wrap.run(() -> {
                    // Try-with-resources closes each filter's gateway stream before the next
                    // filter is processed.
                    try (final OutputStream richFilterStream = gateway.createAppData(transferId, String.format(Locale.ROOT, RF_DATA_FILENAME_PATTERN, rfId))) {
                        mapper.writeValue(richFilterStream, richFilterDef);
                    }
                });

                // An id is recorded only after its file was written and closed without error, so
                // the list names exactly the fully written filter files.
                exportedRichFilterIds.add(rfId);

                log.debug("Successfully exported rich filter {}", rfId);
            }));
        } catch (final Exception e) {
            log.error("Error exporting rich filters for the migration", e);
            // Returning here skips the migration-data and format files.
            return;
        } finally {
            log.debug("Exporting of rich filters ended");
        }
        final long exportEndedAt = System.currentTimeMillis();
        log.debug("Successfully exported {} rich filters in {} ms", exportedRichFilterIds.size(), exportEndedAt - exportStartedAt);

        // The base URL is read after the filter export and stored in the migration-data file.
        final String jiraBaseUrl = Utils.nn(this.appProperties.getString(APKeys.JIRA_BASEURL));

        // export migration data
        try (final OutputStream stream = gateway.createAppData(transferId, MIGRATION_DATA_FILENAME)) {
            // The two option flags are passed as true or null, never false; with NON_NULL
            // inclusion a disabled option is left out of the JSON instead of being written as
            // false.
            final MigrationData migrationData = new MigrationData(
                    migrationDetails,
                    jiraBaseUrl,
                    exportedRichFilterIds,
                    exportStartedAt,
                    exportEndedAt,
                    this.configHelper.isMigrationIgnoreExistingFiltersEnabled() ? true : null,
                    this.configHelper.isMigrationSkipDeletedFiltersEnabled() ? true : null
            );

            mapper.writeValue(stream, migrationData);

        } catch (final Exception e) {
            log.error("Error exporting data for the migration", e);
            // Returning here leaves the format file unwritten.
            return;
        } finally {
            log.debug("onStartAppMigration: exporting of migration data ended");
        }

        // export migration format
        try (final OutputStream stream = gateway.createAppData(transferId, MIGRATION_FORMAT_FILENAME)) {
            stream.write(MIGRATION_DATA_FORMAT.getBytes(StandardCharsets.UTF_8));
        } catch (final Exception e) {
            log.error("Error exporting migration format", e);
            return;
        }

        log.debug("onStartAppMigration: migration completed successfully");
    }

    /**
     * Jackson serialises the public final fields, so each field name becomes a key in
     * migration-data.json.
     */
    private static final class MigrationData {

        public final String migrationName;
        public final String migrationId;
        public final String migrationScopeId;
        /**
         * Timestamps are boxed Longs, so a null from the migration details is kept as null rather
         * than failing on unboxing.
         */
        public final Long migrationCreatedAt;
        public final String jiraClientKey;
        public final String cloudUrl;
        public final String jiraBaseUrl;
        public final List<Long> richFilterIds;
        public final Long exportStartedAt;
        public final Long exportEndedAt;
        /**
         * Omitted from the JSON when null, which is how a disabled option is represented.
         */
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @Nullable
        public final Boolean ignoreExistingFilters;
        @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
        @Nullable
        public final Boolean skipDeletedFilters;

        private MigrationData(
                final MigrationDetailsV1 migration,
                final String jiraBaseUrl,
                final List<Long> richFilterIds,
                final Long exportStartedAt,
                final Long exportEndedAt,
                @Nullable final Boolean ignoreExistingFilters,
                @Nullable final Boolean skipDeletedFilters
        ) {
            // The first six fields are copied straight from the migration details at construction,
            // so the JSON reflects them as they were when the export finished.
            this.migrationName = migration.getName();
            this.migrationId = migration.getMigrationId();
            this.migrationScopeId = migration.getMigrationScopeId();
            this.migrationCreatedAt = migration.getCreatedAt();
            this.jiraClientKey = migration.getJiraClientKey();
            this.cloudUrl = migration.getCloudUrl();
            this.jiraBaseUrl = jiraBaseUrl;
            // Holds the same list the export callback filled, after iteration has finished.
            this.richFilterIds = richFilterIds;
            this.exportStartedAt = exportStartedAt;
            this.exportEndedAt = exportEndedAt;
            this.ignoreExistingFilters = ignoreExistingFilters;
            this.skipDeletedFilters = skipDeletedFilters;
        }
    }

}
