package com.ixderix.rf.migrate.botron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.query.Query;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.botronsoft.cmj.spi.configuration.AppMappingContext;
import com.botronsoft.cmj.spi.configuration.ConfigurationReferenceCollector;
import com.botronsoft.cmj.spi.configuration.ConfigurationReferenceLookup;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.ImportMode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.stats.vals.FormulaKey;
import com.ixderix.rf.stats.vals.StatValKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.TestHost;
import standin.jira.Auth;

/** The configuration-manager app calls the plug-in's handler beans as the signed-in user. */
class ConfigurationManagerHandlersTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void exportsRichFiltersAndImportsThemByRestoreAndMerge() throws Exception {
        try (TestHost host = TestHost.start(false)) {
            long rf = JSON.readTree(host.call("POST", "/rich-filters", "admin",
                    "{\"name\":\"Web\",\"description\":\"\",\"jiraFilter\":10000}").body()).get("id").asLong();
            host.call("PUT", "/rich-filters/" + rf, "admin", "{\"admins\":[\"admin\",\"bob\"]}");
            int sf = JSON.readTree(host.call("POST", "/rich-filters/" + rf + "/static-filters", "admin",
                    "{\"label\":\"Bobs\",\"color\":\"#ff0000\",\"jql\":\"assignee = bob\"}").body()).get("id").asInt();
            String[][] parts = {{"dynamic-filters", "{\"key\":\"customfield_10100\"}"},
                    {"smart-filters", "{\"name\":\"Kinds\",\"labels\":true}"},
                    {"smart-filters/1/clauses", "{\"label\":\"Bugs\",\"color\":\"#ff0000\",\"jql\":\"issuetype = Bug\"}"},
                    {"custom-values", "{\"label\":\"Points\",\"baseValue\":\"issue:field:customfield_10103\",\"totalType\":\"total-sum\"}"},
                    {"rich-views", "{\"name\":\"Main\"}"},
                    {"rich-views/1/columns", "{\"fieldId\":\"customfield_10103\"}"},
                    {"rich-views/1/columns", "{\"customValueId\":1}"},
                    {"rich-views/1/columns", "{\"smartFilterId\":1}"},
                    {"rich-queues", "{\"name\":\"Q\",\"jql\":\"priority = High\",\"cssColor\":\"#0000ff\",\"viewIds\":[1]}"},
                    {"time-series", "{\"label\":\"Created\",\"color\":\"#00ff00\",\"series\":\"created\",\"value\":\"count\",\"jql\":\"\"}"}};
            for (String[] part : parts) {
                assertEquals(201, host.call("POST", "/rich-filters/" + rf + "/" + part[0], "admin", part[1]).statusCode(), part[0]);
            }
            signIn("admin");
            GlobalConfigurationHandlerImpl handler = Host.pluginContext().getBean(GlobalConfigurationHandlerImpl.class);

            // the rich filters to export are chosen in the migration scope settings
            PluginSettings settings = Host.pluginContext().getBean(PluginSettingsFactory.class).createGlobalSettings();
            settings.put(PluginConfigHelper.SERVER_MIGRATE_RF_INCLUSION_MODE, "except");
            settings.put(PluginConfigHelper.SERVER_MIGRATE_SELECTED_RFS, "" + rf);
            assertEquals(0, JSON.readTree(handler.exportConfiguration(new Cmj(null)).get()).get("richFilters").size());
            settings.put(PluginConfigHelper.SERVER_MIGRATE_RF_INCLUSION_MODE, "selected");
            Cmj source = new Cmj(null);
            String json = handler.exportConfiguration(source).get();
            assertEquals(rf, JSON.readTree(json).at("/richFilters/0/id").asLong());
            assertTrue(source.refs.keySet().containsAll(Set.of("filter:10000", "user:admin", "user:bob", "query:" + sf)),
                    source.refs.keySet().toString());

            // RESTORE replaces every rich filter by the imported ones
            Cmj restore = new Cmj(ImportMode.RESTORE, source.refs);
            handler.importConfiguration(json, restore);
            String copy = restore.mappings.get("rf:" + rf);
            assertEquals(404, host.call("GET", "/rich-filters/" + rf, "admin", null).statusCode());
            JsonNode created = JSON.readTree(host.call("GET", "/rich-filters/" + copy, "admin", null).body());
            assertEquals("Web", created.get("name").asText());
            assertEquals(10000, created.at("/jiraFilter/id").asInt());
            assertEquals(2, created.get("admins").size());
            assertEquals("assignee = bob", created.at("/staticFilters/0/jql/value").asText());
            JsonNode original = JSON.readTree(json).at("/richFilters/0");
            for (String kind : new String[] {"dynamicFilters", "smartFilters", "customValues", "richViews", "richQueues", "timeSeries"}) {
                assertEquals(original.get(kind).size(), created.get(kind).size(), kind);
            }
            assertEquals(3, created.at("/richViews/0/columns").size());
            assertEquals(created.at("/richViews/0/id"), created.at("/richQueues/0/queueViews/0/richView/value/id"));

            // MERGE skips a rich filter imported before from the same source and hands on its mappings
            Cmj merge = new Cmj(ImportMode.MERGE, source.refs);
            handler.importConfiguration(json, merge);
            assertEquals(copy, merge.mappings.get("rf:" + rf));
            assertEquals(restore.mappings.get("stf:" + sf), merge.mappings.get("stf:" + sf));
            assertEquals(1, richFilterCount());

            // objects failing validation are skipped and reported together after the import
            String nameless = json.replace("\"label\":\"Bobs\"", "\"label\":\"\"");
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> handler.importConfiguration(nameless, new Cmj(ImportMode.RESTORE, source.refs)));
            assertTrue(e.getMessage().contains("Could not create Static Filter with ID " + sf), e.getMessage());
            assertEquals(1, richFilterCount());
        }
    }

    @Test
    void gadgetPrefsCollectFieldsOnExportAndAreRemappedOnImport() throws Exception {
        try (TestHost host = TestHost.start(false)) {
            DashboardGadgetHandlerImpl handler = Host.pluginContext().getBean(DashboardGadgetHandlerImpl.class);
            String uri = "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:qrf-counter-gadget/gadgets/qrf/rich-filter-counter-gadget.xml";
            String values = StatValKey.COUNT.keyString + "-" + StatValKey.formula(FormulaKey.SUM,
                    (NavigableField) ComponentAccessor.getComponent(FieldManager.class).getField("customfield_10103")).keyString;
            Cmj cmj = new Cmj(ImportMode.MERGE);
            Map<String, String> prefs = Map.of("rf", "7", "statValues", values);
            assertEquals(prefs, handler.transformUserPreferencesForExport(uri, prefs, cmj));
            assertEquals(Set.of("field:customfield_10103"), cmj.refs.keySet());

            cmj.recordMapping("rf", "7", "9");
            assertEquals(Map.of("rf", "9", "statValues", values), handler.transformUserPreferencesForImport(uri, new HashMap<>(prefs), cmj));
            // a stat value whose field is missing on the target is dropped, a missing rich filter clears all
            assertEquals(Map.of("rf", "9", "statValues", StatValKey.COUNT.keyString),
                    handler.transformUserPreferencesForImport(uri, new HashMap<>(prefs), new Cmj(ImportMode.MERGE, Map.of(), cmj.mappings)));
            assertEquals(Map.of(), handler.transformUserPreferencesForImport(uri, new HashMap<>(prefs), new Cmj(ImportMode.MERGE)));
        }
    }

    private static void signIn(String name) {
        ((Auth) ComponentAccessor.getJiraAuthenticationContext())
                .setLoggedInUser(ComponentAccessor.getComponent(UserManager.class).getUserByName(name));
    }

    private static int richFilterCount() {
        List<Object> all = new ArrayList<>();
        Host.pluginContext().getBean(RichFiltersStorageComponent.class).forEachRichFilterIgnorePermissions(all::add);
        return all.size();
    }

    /** The configuration-manager app's side: references collected by kind and id, looked up the same way. */
    private static final class Cmj implements ExportContext, ImportContext, ConfigurationReferenceCollector,
            ConfigurationReferenceLookup, AppMappingContext {
        final Map<String, Object> refs;
        final Map<String, String> mappings;
        final ImportMode mode;

        Cmj(ImportMode mode) {
            this(mode, new HashMap<>(), new HashMap<>());
        }

        Cmj(ImportMode mode, Map<String, Object> refs) {
            this(mode, refs, new HashMap<>());
        }

        Cmj(ImportMode mode, Map<String, Object> refs, Map<String, String> mappings) {
            this.mode = mode;
            this.refs = refs;
            this.mappings = mappings;
        }

        public ConfigurationReferenceCollector getReferenceCollector() { return this; }
        public ImportMode getImportMode() { return mode; }
        public ConfigurationReferenceLookup getReferenceLookup() { return this; }
        public AppMappingContext getAppMappingContext() { return this; }
        public void collectField(String id, Field field) { refs.put("field:" + id, field); }
        public void collectQuery(String id, Query query) { refs.put("query:" + id, query); }
        public void collectSearchRequest(String id, SearchRequest filter) { refs.put("filter:" + id, filter); }
        public void collectUser(String id, ApplicationUser user) { refs.put("user:" + id, user); }
        public Optional<Field> lookupField(String id) { return Optional.ofNullable((Field) refs.get("field:" + id)); }
        public Optional<Query> lookupQuery(String id) { return Optional.ofNullable((Query) refs.get("query:" + id)); }
        public Optional<SearchRequest> lookupSearchRequest(String id) { return Optional.ofNullable((SearchRequest) refs.get("filter:" + id)); }
        public Optional<ApplicationUser> lookupUser(String id) { return Optional.ofNullable((ApplicationUser) refs.get("user:" + id)); }
        public Optional<String> lookupMapping(String type, String id) { return Optional.ofNullable(mappings.get(type + ":" + id)); }
        public void recordMapping(String type, String id, String targetId) { mappings.put(type + ":" + id, targetId); }
    }
}
