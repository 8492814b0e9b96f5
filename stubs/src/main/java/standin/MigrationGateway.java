// Stand-in host internals (not host API): written for the plug-in's calls.
package standin;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's app-migration framework and its cloud-migration gateway: a migration gives each app-migration
 * listener the plug-in exports a transfer of its own, and the app data files an app uploads are kept in memory by
 * transfer and label, and server ids are mapped to cloud ids through the mappings handed in
 * (namespace to server id to cloud id).
 */
public final class MigrationGateway implements AppCloudMigrationGateway {
    private final Map<String, Map<String, String>> mappings;
    private final Map<String, ByteArrayOutputStream> files = new ConcurrentHashMap<>();

    public MigrationGateway(Map<String, Map<String, String>> mappings) {
        this.mappings = mappings;
    }

    @Override
    public OutputStream createAppData(String transferId, String label) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        files.put(transferId + "/" + label, out);
        return out;
    }

    /**
     * Starts the app migration: each exported {@link DiscoverableListener} is handed a new transfer and exports
     * through this gateway. The result maps each listener's cloud app key to its transfer id.
     */
    public Map<String, String> startAppMigration(MigrationDetailsV1 details) {
        Map<String, String> transfers = new HashMap<>();
        for (DiscoverableListener listener : Host.exported(DiscoverableListener.class)) {
            String transferId = UUID.randomUUID().toString();
            transfers.put(listener.getCloudAppKey(), transferId);
            listener.onStartAppMigration(this, transferId, details);
        }
        return transfers;
    }

    /** The ids of the set that have a cloud id in the namespace, with their cloud ids. */
    @Override
    public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
        Map<String, String> known = mappings.getOrDefault(namespace, Map.of());
        Map<String, String> found = new HashMap<>();
        for (String id : ids) {
            if (known.containsKey(id)) {
                found.put(id, known.get(id));
            }
        }
        return found;
    }

    /** The content of an uploaded file as UTF-8 text, or null if the transfer has no such file. */
    public String file(String transferId, String label) {
        ByteArrayOutputStream out = files.get(transferId + "/" + label);
        return out == null ? null : new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
