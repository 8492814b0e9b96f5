/*
 * Top-level record written for one cloud migration export. It holds identifiers copied from the
 * migration gateway's MigrationDetailsV1, the server base URL, the exported rich filter and
 * dashboard ids, the export start and end times, and details of the source installation. Fields
 * are public and final so Jackson serializes them directly, and the four annotated fields are
 * dropped from the JSON when null.
 */
package com.ixderix.rf.migrate.cloud;

import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.eclipse.jdt.annotation.Nullable;

final class MigrationData {

    public final String migrationName;
    public final String migrationId;
    public final String migrationScopeId;
    public final Long migrationCreatedAt;
    public final String jiraClientKey;
    public final String cloudUrl;

    public final String jiraBaseUrl;
    public final List<Long> richFilterIds;
    /**
     * Null leaves dashboards out of the record entirely, unlike an empty list, which is still
     * written as [].
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(JsonInclude.Include.NON_NULL) public final @Nullable List<Long> dashboardIds;

    public final Long exportStartedAt;
    public final Long exportEndedAt;

    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(JsonInclude.Include.NON_NULL) public final MigrationSourceData source;

    MigrationData(MigrationDetailsV1 migration, String jiraBaseUrl, List<Long> richFilterIds,
        @Nullable List<Long> dashboardIds, Long exportStartedAt, Long exportEndedAt, MigrationSourceData sourceData,
        @Nullable Boolean ignoreExistingFilters, @Nullable Boolean skipDeletedFilters) {

        this.migrationName = migration.getName();
        this.migrationId = migration.getMigrationId();
        this.migrationScopeId = migration.getMigrationScopeId();
        this.migrationCreatedAt = migration.getCreatedAt();
        this.jiraClientKey = migration.getJiraClientKey();
        this.cloudUrl = migration.getCloudUrl();
        this.jiraBaseUrl = jiraBaseUrl;
        this.richFilterIds = richFilterIds;
        this.dashboardIds = dashboardIds;
        this.exportStartedAt = exportStartedAt;
        this.exportEndedAt = exportEndedAt;
        this.source = sourceData;
        this.ignoreExistingFilters = ignoreExistingFilters;
        this.skipDeletedFilters = skipDeletedFilters;
    }

    /**
     * Declared after the constructor but assigned in it, as Java requires for final fields; null
     * means the option was not given, and the key is then omitted.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(JsonInclude.Include.NON_NULL) public final @Nullable Boolean ignoreExistingFilters;
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL) @JsonInclude(JsonInclude.Include.NON_NULL) public final @Nullable Boolean skipDeletedFilters;

}
