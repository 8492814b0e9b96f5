/*
 * Checks the front-end data that the plug-in's data providers put on the rich filter list page for
 * a given user. Each provider's data sits in the page as a JSON string literal under
 * ":qrf-data.<key>"; data() finds it, unquotes it and parses the JSON inside. The tests change
 * plugin settings, dark features and application properties on the host shared by the class,
 * publish the event a provider listens for, and then reload the page to see the new data.
 */
package com.ixderix.rf.web.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.FeatureEvent;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.event.config.ApplicationPropertyChangeEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixderix.rf.config.app.PluginConfigHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.TestHost;
import standin.jira.AppProperties;

/** The front-end data of the registered web resource, as the page of each user carries it. */
class DataProvidersTest {
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(false);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /** The provider's data as the page of the rich filter list carries it for the user. */
    private static JsonNode data(String key, String user) throws Exception {
        // The page is fetched on every call, so the data reflects the settings at that moment.
        String page = host.page("GET", "/secure/RichFiltersAdmin!listFilters.jspa", user, null).body();
        // Captures the quoted literal up to the last ";" on the same line; "." stops at a line
        // break.
        Matcher data = Pattern.compile(Pattern.quote(":qrf-data." + key + "\"]=") + "(\".*\");").matcher(page);
        assertTrue(data.find(), page);
        ObjectMapper json = new ObjectMapper();
        // Two steps: readValue turns the JSON string literal into its text, which readTree then
        // parses; for example the literal "{\"a\":1}" becomes the object {"a":1}.
        return json.readTree(json.readValue(data.group(1), String.class));
    }

    private static <T> T bean(Class<T> type) {
        return Host.pluginContext().getBean(type);
    }

    /** dave is in "support", bob in "developers"; the dark-feature snapshot changes only on a FeatureEvent. */
    @Test
    void configFollowsTheSettingsAndTheDarkFeatures() throws Exception {
        // With no creator group set, any signed-in user may create rich filters.
        JsonNode before = data("config", "dave");
        assertTrue(before.get("userMayCreateRichFilters").asBoolean());
        assertEquals(PluginConfigHelper.DEFAULT_MAX_CLAUSES, before.get("maximumSmartClauses").asInt());
        assertFalse(before.has("darkFeatures"));

        PluginSettings settings = bean(PluginSettingsFactory.class).createGlobalSettings();
        // Limits creators to the developers group, which dave is not in.
        settings.put(PluginConfigHelper.FILTER_CREATORS_GROUP_KEY, "developers");
        settings.put(PluginConfigHelper.MAX_SMART_FILTER_CLAUSES_KEY, "7");
        String feature = "com.qotilabs.jira.rf.gadget-refresh-menu-option";
        // The feature is added to the site set directly, so no event fires yet.
        bean(FeatureManager.class).getDarkFeatures().getSiteEnabledFeatures().add(feature);
        assertFalse(data("config", "dave").has("darkFeatures"));
        // Only this event makes the provider take a new dark-feature snapshot.
        bean(EventPublisher.class).publish(new FeatureEvent(feature));

        JsonNode dave = data("config", "dave");
        assertFalse(dave.get("userMayCreateRichFilters").asBoolean());
        assertEquals("[\"developers\"]", dave.get("filterCreatorsGroups").toString());
        assertEquals(7, dave.get("maximumSmartClauses").asInt());
        // The feature appears under its key without the dotted prefix,
        // "gadget-refresh-menu-option".
        assertTrue(dave.get("darkFeatures").get("gadget-refresh-menu-option").asBoolean());
        assertTrue(data("config", "bob").get("userMayCreateRichFilters").asBoolean());
    }

    /** No PDF without licence and PDF plug-in; the unlimited group shows to signed-in users, membership to members. */
    @Test
    void exportTellsTheLimitsAndTheUnlimitedGroup() throws Exception {
        AppProperties properties = bean(AppProperties.class);
        properties.set("jira.search.views.max.limit", "1000");
        properties.set("jira.search.views.default.max", "200");
        properties.set("jira.search.views.max.unlimited.group", "developers");
        // Without this event the provider would not re-read the search view properties.
        bean(EventPublisher.class).publish(new ApplicationPropertyChangeEvent()); // as the host does on a change
        // The string is compared whole, so field order and omitted fields both count; pdf is false
        // on this unlicensed host.
        assertEquals("{\"pdf\":false,\"absoluteLimit\":1000,\"unlimitedGroup\":\"developers\",\"unlimitedAllowed\":true,"
                + "\"defaultLimit\":200}", data("export", "bob").toString());
        // For a non-member the field is left out, not set to false.
        assertFalse(data("export", "dave").has("unlimitedAllowed"));
        // With no user, even the group name is left out.
        assertFalse(data("export", null).has("unlimitedGroup"));
    }

    @Test
    void jqlEditorDataListsTheFields() throws Exception {
        // The field list is checked only for containing summary.
        assertTrue(data("jql-autocomplete", "bob").get("jqlFieldNames").toString().contains("summary"));
    }
}
