/*
 * Tests the cloud migration export end to end. The test sets up one rich filter through the REST
 * API, with two admins, a static filter and a custom ratio, and registers a dashboard that holds
 * two gadgets. It then starts an app migration whose user mapping knows only "admin". It reads
 * back the files uploaded to the single transfer and checks four things: user names in admins, JQL
 * and the dashboard owner became account ids or "unknown_user"; unmapped admins were counted; only
 * the counter gadget survived; and an index and a format file were written. The three private
 * helpers build the minimal dashboard, gadget and migration-details objects that the export reads.
 */
package com.ixderix.rf.migrate.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.gadgets.dashboard.Color;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.atlassian.fugue.Option;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import standin.MigrationGateway;
import standin.TestHost;
import standin.jira.Dashboards;

/** Cloud migration export: the host's migration framework hands the exported listener a transfer and reads back the files it uploaded. */
class CloudAppMigrationListenerTest {
    /**
     * One shared mapper parses every uploaded JSON file and REST response in the test.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void exportsRichFiltersAndDashboardsWithUserKeysMappedToAccountIds() throws Exception {
        // The try-with-resources closes the host even when an assertion fails.
        try (TestHost host = TestHost.start(false)) {
            // Creates the rich filter over Jira filter 10000; its id is read from the 201 body and
            // reused in later paths and in the expected file name.
            long rf = JSON.readTree(host.call("POST", "/rich-filters", "admin",
                    "{\"name\":\"Web\",\"description\":\"\",\"jiraFilter\":10000}").body()).get("id").asLong();
            // Sets two admins; only admin has a cloud account in the mapping below, so the export
            // must keep one and count one missing.
            host.call("PUT", "/rich-filters/" + rf, "admin", "{\"admins\":[\"admin\",\"bob\"]}");
            // The JQL names both users, so the export has to rewrite admin to acc-1 and bob to
            // unknown_user within the same clause.
            host.call("POST", "/rich-filters/" + rf + "/static-filters", "admin",
                    "{\"label\":\"Ours\",\"color\":\"#ff0000\",\"jql\":\"assignee in (admin, bob)\"}");
            // only the denominator names a user
            assertEquals(201, host.call("POST", "/rich-filters/" + rf + "/custom-ratios", "admin", "{\"label\":\"Mine\","
                    + "\"numeratorBaseValue\":\"issue:count\",\"numeratorJql\":\"priority = High\",\"denomBaseValue\":"
                    + "\"same:numerator\",\"denomJql\":\"assignee = admin\",\"displayFormat\":\"percentage\"}").statusCode());
            // The owner must be a real user known to the host so the export can map its user key
            // to an account id.
            ApplicationUser admin = ComponentAccessor.getComponent(UserManager.class).getUserByName("admin");
            // Registers dashboard 20000 with two gadgets; only the first points at the rich filter
            // counter gadget and carries the rf preference.
            ComponentAccessor.getComponent(Dashboards.class).add(dashboard(admin), List.of(
                    gadget(1, "qrf-counter-gadget/gadgets/qrf/rich-filter-counter-gadget.xml", Map.of("rf", "" + rf)),
                    gadget(2, "other-gadget.xml", Map.of())));
            // admin has a cloud account, bob has none
            MigrationGateway gateway = new MigrationGateway(Map.of("identity:user", Map.of("jira.userkey/admin", "acc-1")));
            // Answers a map from app key to transfer id, one entry per listening app.
            Map<String, String> transfers = gateway.startAppMigration(details());
            // one listener: the old migrate/CloudAppMigrationListener is no component
            assertEquals(Set.of("com.qotilabs.jira.rich-filters-plugin"), transfers.keySet());
            String t1 = transfers.get("com.qotilabs.jira.rich-filters-plugin");

            // Each exported rich filter gets its own file, named by its id.
            JsonNode filter = JSON.readTree(gateway.file(t1, "rich-filter-" + rf + ".json"));
            assertEquals("[{\"accountId\":\"acc-1\"}]", filter.get("admins").toString());
            // Holds the count 1: bob, the one admin without an account.
            assertEquals(1, filter.get("missingAdminAccountIds").asInt());
            assertEquals("assignee in (acc-1, unknown_user)", filter.at("/staticFilters/0/jql").asText());
            // The numerator JQL names no user and must pass through unchanged.
            assertEquals("priority = High", filter.at("/customRatios/0/numeratorJql").asText());
            // The request field denomJql comes out as denominatorJql, with admin mapped to acc-1.
            assertEquals("assignee = acc-1", filter.at("/customRatios/0/denominatorJql").asText());
            // Dashboards are exported one file each, named by dashboard id.
            JsonNode dashboard = JSON.readTree(gateway.file(t1, "rf-dashboard-20000.json"));
            assertEquals("acc-1", dashboard.get("owner").asText());
            // Both gadgets carry the plug-in key in their spec URI, so a count of 1 shows the
            // export tells gadgets apart by the spec path after the colon.
            assertEquals(1, dashboard.get("gadgets").size());
            assertEquals("" + rf, dashboard.at("/gadgets/0/props/rf").asText());
            // The index file lists the ids of every exported rich filter and dashboard.
            JsonNode data = JSON.readTree(gateway.file(t1, "migration-data.json"));
            assertEquals("[" + rf + "]", data.get("richFilterIds").toString());
            assertEquals("[20000]", data.get("dashboardIds").toString());
            assertEquals("json v3", gateway.file(t1, "migration-format.txt"));
        }
    }

    /**
     * Dashboard 20000 owned by the given user, with no share permissions and a null description.
     */
    private static PortalPage dashboard(ApplicationUser owner) {
        return new PortalPage() {
            public Long getId() { return 20000L; }
            public ApplicationUser getOwner() { return owner; }
            public Iterable<SharePermission> getPermissions() { return List.of(); }
            public String getName() { return "Team"; }
            public String getDescription() { return null; }
        };
    }

    /**
     * Row equals id, so the gadgets sit in rows 1 and 2 of column 0; the spec URI is the plug-in
     * key plus the given spec path.
     */
    private static PortletConfiguration gadget(long id, String spec, Map<String, String> prefs) {
        return new PortletConfiguration() {
            public Long getId() { return id; }
            public int getColumn() { return 0; }
            public int getRow() { return (int) id; }
            public Color getColor() { return Color.color1; }
            public Option<URI> getOpenSocialSpecUri() {
                return Option.some(URI.create("rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:" + spec));
            }
            public Map<String, String> getUserPrefs() { return prefs; }
        };
    }

    /**
     * Fixed migration details; the export under test reads them only through the gateway.
     */
    private static MigrationDetailsV1 details() {
        return new MigrationDetailsV1() {
            public String getMigrationId() { return "m1"; }
            public String getMigrationScopeId() { return "s1"; }
            public String getName() { return "To cloud"; }
            public Long getCreatedAt() { return 1L; }
            public String getJiraClientKey() { return "client"; }
            public String getCloudUrl() { return "https://example.test"; }
        };
    }
}
