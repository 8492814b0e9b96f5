/*
 * Checks that the plug-in reacts to host events. One host runs for the whole class; each test
 * changes state through the REST resources or directly in storage, publishes an event through the
 * plug-in's event publisher, and then reads the state back. Reads made before the event must still
 * show the old cached values, and reads made after it must show the new ones.
 */
package com.ixderix.rf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.event.config.ApplicationPropertyChangeEvent;
import com.atlassian.jira.event.issue.field.CustomFieldDeletedEvent;
import com.atlassian.jira.event.issue.field.CustomFieldDetails;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixderix.rf.collect.export.ExportLimitsService;
import com.ixderix.rf.config.app.PluginConfigUpdatedEvent;
import com.ixderix.rf.config.store.ao.entities.RichFilterEntity;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.TestHost;
import standin.jira.AppProperties;

/** The plug-in's listeners, sent the host's events through its event publisher. */
class EventsTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Started once before all tests and closed after them, so rich filters created by one test
     * stay visible to the others.
     */
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(false);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Prefixes the rich-filters resource path and calls it as admin; a null body is used for GET.
     * Any status of 300 or more fails the test, with the method, path and response body in the
     * message.
     */
    private static JsonNode call(String method, String path, String body) throws Exception {
        HttpResponse<String> response = host.call(method, "/rich-filters" + path, "admin", body);
        assertTrue(response.statusCode() < 300, method + " " + path + ": " + response.body());
        return JSON.readTree(response.body());
    }

    /**
     * The assertions that follow each call rely on the listeners having finished by the time
     * publish returns.
     */
    private static void publish(Object event) {
        Host.pluginContext().getBean(EventPublisher.class).publish(event);
    }

    /** The cached rich filter is read from storage again after a cache clear and after a configuration update. */
    @Test
    void richFilterCacheIsReloaded() throws Exception {
        long id = call("POST", "", "{\"name\":\"Before\",\"jiraFilter\":10000}").get("id").asLong();
        assertEquals("Before", call("GET", "/" + id, null).get("name").asText());
        // Storage changes behind the cache, so the next GET must still return the old name.
        rename(id, "Cleared");
        assertEquals("Before", call("GET", "/" + id, null).get("name").asText());
        publish(new ClearCacheEvent());
        assertEquals("Cleared", call("GET", "/" + id, null).get("name").asText());
        rename(id, "Updated");
        publish(new PluginConfigUpdatedEvent());
        assertEquals("Updated", call("GET", "/" + id, null).get("name").asText());
    }

    /**
     * Writes to storage directly, so no cache is told about the change.
     */
    private static void rename(long id, String name) {
        RichFilterEntity entity = Host.activeObjects().get(RichFilterEntity.class, id);
        entity.setName(name);
        entity.save();
    }

    @Test
    void deletedCustomFieldTakesItsDynamicFiltersAndViewColumns() throws Exception {
        String rf = "/" + call("POST", "", "{\"name\":\"Fields\",\"jiraFilter\":10000}").get("id").asText();
        call("POST", rf + "/dynamic-filters", "{\"key\":\"customfield_10100\"}");
        call("POST", rf + "/dynamic-filters", "{\"key\":\"priority\"}");
        String view = rf + "/rich-views/" + call("POST", rf + "/rich-views", "{\"name\":\"V\"}").get("id").asText();
        call("POST", view + "/columns", "{\"fieldId\":\"customfield_10100\"}");
        call("POST", view + "/columns", "{\"fieldId\":\"summary\"}");

        // Only the name and field type are given; the event is keyed by the field id.
        publish(new CustomFieldDeletedEvent("customfield_10100", new CustomFieldDetails() {
            public String getUntranslatedName() { return "Severity"; }
            public String getFieldTypeName() { return "Select List"; }
        }));

        // The filter and the column on the deleted field are gone, while those on other fields
        // remain.
        assertEquals(List.of("priority"), texts(call("GET", rf + "/quick-filters", null).get("dynamicFilters"), "/key"));
        assertEquals(List.of("summary"), texts(call("GET", view + "/columns", null), "/field/input"));
    }

    /**
     * Collects the text at a JSON pointer from each array element, keeping the array's order.
     */
    private static List<String> texts(JsonNode array, String field) {
        List<String> out = new ArrayList<>();
        array.forEach(n -> out.add(n.at(field).asText()));
        return out;
    }

    /** The limits are read once and again after an application property changes. */
    @Test
    void exportLimitsAreReadAgainAfterAPropertyChange() {
        ExportLimitsService limits = Host.pluginContext().getBean(ExportLimitsService.class);
        // 1000 is the value when neither property is set.
        assertEquals(1000, limits.getExportLimit((Integer) null, null).getAsInt());
        AppProperties properties = Host.pluginContext().getBean(AppProperties.class);
        properties.set("jira.search.views.max.limit", "500");
        properties.set("jira.search.views.default.max", "200");
        // The properties are read once and cached, so setting them changes nothing until the event
        // is published.
        assertEquals(1000, limits.getExportLimit((Integer) null, null).getAsInt());
        publish(new ApplicationPropertyChangeEvent());
        // After the event, the 200 of the default max is returned rather than the 500 of the max
        // limit.
        assertEquals(200, limits.getExportLimit((Integer) null, null).getAsInt());
    }
}
