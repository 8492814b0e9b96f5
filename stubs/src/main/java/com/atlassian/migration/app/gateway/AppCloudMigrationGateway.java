// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.migration.app.gateway;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

public interface AppCloudMigrationGateway {
    OutputStream createAppData(String transferId, String label);

    Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids);
}
