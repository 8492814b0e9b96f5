/*
 * Starts a host, creates a rich filter with one of each kind of part through REST calls as admin,
 * then drives the configuration-manager handlers through export and import in restore and merge
 * modes. The first test checks the migration scope settings, the exported references, how id
 * mappings carry over between imports, and that validation failures are gathered into one
 * exception after the import. The second checks that dashboard gadget preferences naming a rich
 * filter and stat values are exported and rewritten for the imported objects. Each test signs in
 * before building the ConfigurationManager and keeps the host open for the whole run.
 */
package com.ixderix.rf.migrate.botron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.gadgets.dashboard.Color;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.botronsoft.cmj.spi.configuration.ImportMode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.stats.vals.FormulaKey;
import com.ixderix.rf.stats.vals.StatValKey;
import io.atlassian.fugue.Option;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import standin.ConfigurationManager;
import standin.Host;
import standin.TestHost;
import standin.jira.Dashboards;

/** The configuration-manager app finds the plug-in's handlers and drives their export and import as the signed-in user. */
class ConfigurationManagerHandlersTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The key under which the global handler's JSON appears in a snapshot's configurations.
     */
    private static final String GLOBAL = GlobalConfigurationHandlerImpl.class.getName();

    @Test
    void exportsRichFiltersAndImportsThemByRestoreAndMerge() throws Exception {
        try (TestHost host = TestHost.start(false)) {
            // The new rich filter is built on jira filter 10000, and its id is read from the
            // response body.
            long rf = JSON.readTree(host.call("POST", "/rich-filters", "admin",
                    "{\"name\":\"Web\",\"description\":\"\",\"jiraFilter\":10000}").body()).get("id").asLong();
            // Two admins are set here, which is why the imported copy must list exactly two.
            host.call("PUT", "/rich-filters/" + rf, "admin", "{\"admins\":[\"admin\",\"bob\"]}");
            // The static filter's id keys both its exported query reference and its stf mapping
            // after import.
            int sf = JSON.readTree(host.call("POST", "/rich-filters/" + rf + "/static-filters", "admin",
                    "{\"label\":\"Bobs\",\"color\":\"#ff0000\",\"jql\":\"assignee = bob\"}").body()).get("id").asInt();
            // the custom value and ratio are the only users of customfield_10103
            String[][] parts = {{"dynamic-filters", "{\"key\":\"customfield_10100\"}"},
                    {"smart-filters", "{\"name\":\"Kinds\",\"labels\":true}"},
                    {"smart-filters/1/clauses", "{\"label\":\"Bugs\",\"color\":\"#ff0000\",\"jql\":\"issuetype = Bug\"}"},
                    {"custom-values", "{\"label\":\"Points\",\"baseValue\":\"issue:field:customfield_10103\",\"totalType\":\"total-sum\"}"},
                    {"custom-ratios", "{\"label\":\"Share\",\"numeratorBaseValue\":\"issue:field:customfield_10103\",\"numeratorJql\":\"\","
                            + "\"denomBaseValue\":\"same:numerator\",\"denomJql\":\"\",\"displayFormat\":\"percentage\"}"},
                    {"rich-views", "{\"name\":\"Main\"}"},
                    {"rich-views/1/columns", "{\"fieldId\":\"summary\"}"},
                    {"rich-views/1/columns", "{\"customValueId\":1}"},
                    {"rich-views/1/columns", "{\"smartFilterId\":1}"},
                    {"rich-queues", "{\"name\":\"Q\",\"jql\":\"priority = High\",\"cssColor\":\"#0000ff\",\"viewIds\":[1]}"},
                    {"time-series", "{\"label\":\"Created\",\"color\":\"#00ff00\",\"series\":\"created\",\"value\":\"count\",\"jql\":\"\"}"}};
            // Each part must answer 201, with its path as the failure message; the paths
            // containing /1/ rely on the smart filter and view created just before them getting id
            // 1 on a fresh host.
            for (String[] part : parts) {
                assertEquals(201, host.call("POST", "/rich-filters/" + rf + "/" + part[0], "admin", part[1]).statusCode(), part[0]);
            }
            Host.signIn("admin");
            ConfigurationManager cmj = new ConfigurationManager();

            // the rich filters to export are chosen in the migration scope settings
            PluginSettings settings = Host.pluginContext().getBean(PluginSettingsFactory.class).createGlobalSettings();
            // With mode except and this filter the only one listed, the export holds zero rich
            // filters; switching to selected then exports exactly this one.
            settings.put(PluginConfigHelper.SERVER_MIGRATE_RF_INCLUSION_MODE, "except");
            settings.put(PluginConfigHelper.SERVER_MIGRATE_SELECTED_RFS, "" + rf);
            assertEquals(0, JSON.readTree(cmj.export().configurations.get(GLOBAL)).get("richFilters").size());
            settings.put(PluginConfigHelper.SERVER_MIGRATE_RF_INCLUSION_MODE, "selected");
            ConfigurationManager.Snapshot source = cmj.export();
            String json = source.configurations.get(GLOBAL);
            // The first exported rich filter, used later to compare part counts and to read the
            // source ids of its parts.
            JsonNode original = JSON.readTree(json).at("/richFilters/0");
            assertEquals(rf, original.get("id").asLong());
            // The references must cover the jira filter, both admins, the static filter's query
            // and the custom field shared by the value and ratio; the key set is printed on
            // failure.
            assertTrue(source.references.keySet().containsAll(Set.of("filter:10000", "user:admin", "user:bob", "query:" + sf,
                    "field:customfield_10103")), source.references.keySet().toString());
            // queries are keyed by their object's id alone: the queue's comes last
            assertEquals("priority = High",
                    ((Query) source.references.get("query:" + original.at("/richQueues/0/id").asInt())).getQueryString());

            // RESTORE replaces every rich filter by the imported ones
            ConfigurationManager.Imported restore = cmj.importSnapshot(source, ImportMode.RESTORE);
            // Mappings are keyed by a kind prefix and the source id, and give the id of the
            // imported object.
            String copy = restore.mappings.get("rf:" + rf);
            // After RESTORE the source rich filter is gone, so its old id answers 404.
            assertEquals(404, host.call("GET", "/rich-filters/" + rf, "admin", null).statusCode());
            JsonNode created = JSON.readTree(host.call("GET", "/rich-filters/" + copy, "admin", null).body());
            assertEquals("Web", created.get("name").asText());
            assertEquals(10000, created.at("/jiraFilter/id").asInt());
            assertEquals(2, created.get("admins").size());
            assertEquals("assignee = bob", created.at("/staticFilters/0/jql/value").asText());
            // Each kind of part must have as many entries in the copy as in the export.
            for (String kind : new String[] {"dynamicFilters", "smartFilters", "customValues", "customRatios", "richViews", "richQueues", "timeSeries"}) {
                assertEquals(original.get(kind).size(), created.get(kind).size(), kind);
            }
            // The three columns are the summary field, the custom value and the smart filter added
            // earlier.
            assertEquals(3, created.at("/richViews/0/columns").size());
            // The queue's view must point at the imported view, not the source one.
            assertEquals(created.at("/richViews/0/id"), created.at("/richQueues/0/queueViews/0/richView/value/id"));

            // MERGE skips a rich filter imported before from the same source and hands on its mappings
            ConfigurationManager.Imported merge = cmj.importSnapshot(source, ImportMode.MERGE);
            // MERGE hands back the same rich filter id as RESTORE made, and the same ids for its
            // static filter and custom ratio.
            assertEquals(copy, merge.mappings.get("rf:" + rf));
            assertEquals(restore.mappings.get("stf:" + sf), merge.mappings.get("stf:" + sf));
            String cr = "cr:" + original.at("/customRatios/0/id").asInt();
            assertEquals(restore.mappings.get(cr), merge.mappings.get(cr));
            // Storage still holds just one rich filter, so MERGE created no second copy.
            assertEquals(1, richFilterCount());

            // objects failing validation are skipped and reported together after the import
            source.configurations.put(GLOBAL, json.replace("\"label\":\"Bobs\"", "\"label\":\"\""));
            RuntimeException e = assertThrows(RuntimeException.class, () -> cmj.importSnapshot(source, ImportMode.RESTORE));
            // The message names the static filter by its source id, and the rich filter count
            // stays at one afterwards.
            assertTrue(e.getMessage().contains("Could not create Static Filter with ID " + sf), e.getMessage());
            assertEquals(1, richFilterCount());
        }
    }

    @Test
    void gadgetPrefsCollectFieldsOnExportAndAreRemappedOnImport() throws Exception {
        try (TestHost host = TestHost.start(false)) {
            String rf = JSON.readTree(host.call("POST", "/rich-filters", "admin",
                    "{\"name\":\"Web\",\"description\":\"\",\"jiraFilter\":10000}").body()).get("id").asText();
            // Stat values are joined with a hyphen: the count key and a sum formula over
            // customfield_10103.
            String values = StatValKey.COUNT.keyString + "-" + StatValKey.formula(FormulaKey.SUM,
                    (NavigableField) ComponentAccessor.getComponent(FieldManager.class).getField("customfield_10103")).keyString;
            Map<String, String> prefs = Map.of("rf", rf, "statValues", values);
            // Two gadgets on one dashboard: the first names the real rich filter, the second an
            // id, 999, that was never created.
            ComponentAccessor.getComponent(Dashboards.class).add(dashboard(),
                    List.of(counter(1, prefs), counter(2, Map.of("rf", "999", "statValues", values))));
            Host.signIn("admin");
            ConfigurationManager cmj = new ConfigurationManager();
            ConfigurationManager.Snapshot source = cmj.export();
            // Exported preferences are keyed by gadget id and must equal those stored on gadget 1.
            assertEquals(prefs, source.gadgetPrefs.get(1L));
            assertTrue(source.references.containsKey("field:customfield_10103"));

            ConfigurationManager.Imported merge = cmj.importSnapshot(source, ImportMode.MERGE);
            String copy = merge.mappings.get("rf:" + rf);
            // The rf preference is rewritten to the imported copy's id, while statValues stays as
            // exported.
            assertEquals(Map.of("rf", copy, "statValues", values), merge.gadgetPrefs.get(1L));
            // a rich filter that was not imported clears all, a stat value whose field the target lacks is dropped
            assertEquals(Map.of(), merge.gadgetPrefs.get(2L));
            // Without the field reference the target lacks the field, so the sum formula is
            // dropped and only the count key remains.
            source.references.remove("field:customfield_10103");
            assertEquals(Map.of("rf", copy, "statValues", StatValKey.COUNT.keyString),
                    cmj.importSnapshot(source, ImportMode.MERGE).gadgetPrefs.get(1L));
        }
    }

    private static int richFilterCount() {
        List<Object> all = new ArrayList<>();
        // Counts through a callback over every rich filter, ignoring permissions.
        Host.pluginContext().getBean(RichFiltersStorageComponent.class).forEachRichFilterIgnorePermissions(all::add);
        return all.size();
    }

    private static PortalPage dashboard() {
        // Dashboard 20000 with no owner and no share permissions.
        return new PortalPage() {
            public Long getId() { return 20000L; }
            public ApplicationUser getOwner() { return null; }
            public Iterable<SharePermission> getPermissions() { return List.of(); }
            public String getName() { return "Team"; }
            public String getDescription() { return null; }
        };
    }

    private static PortletConfiguration counter(long id, Map<String, String> prefs) {
        // Both gadgets report the same spec URI, so they differ only in id, row and preferences;
        // the column is 0 for each.
        return new PortletConfiguration() {
            public Long getId() { return id; }
            public int getColumn() { return 0; }
            public int getRow() { return (int) id; }
            public Color getColor() { return Color.color1; }
            public Option<URI> getOpenSocialSpecUri() {
                return Option.some(URI.create("rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:"
                        + "qrf-counter-gadget/gadgets/qrf/rich-filter-counter-gadget.xml"));
            }
            public Map<String, String> getUserPrefs() { return prefs; }
        };
    }
}
