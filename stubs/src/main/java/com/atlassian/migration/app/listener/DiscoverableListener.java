// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.migration.app.listener;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import java.util.Set;

public interface DiscoverableListener {
    String getServerAppKey();

    String getCloudAppKey();

    Set<AccessScope> getDataAccessScopes();

    void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails);
}
