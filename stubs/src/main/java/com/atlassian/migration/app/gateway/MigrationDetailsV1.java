// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.migration.app.gateway;

public interface MigrationDetailsV1 {
    String getMigrationId();

    String getMigrationScopeId();

    String getName();

    Long getCreatedAt();

    String getJiraClientKey();

    String getCloudUrl();
}
