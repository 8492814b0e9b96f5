/*
 * Exercises the controller, counter, smart counters, gauge and smart gauges gadget endpoints on
 * one host shared by all tests. The before-all hook creates rich filter 1 and its smart filter 1
 * with clauses Bug and Story in that order, then static filter 1 "Unresolved" and a dynamic filter
 * on status. Every request hardcodes these ids, which hold only because the host starts empty. The
 * tests first run the config validators, including JQL validation, and then load quick filters,
 * counters and gauges. Each expected number follows from the sample data in the class comment and
 * is traced at its assertion.
 */
package com.ixderix.rf.web.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

/**
 * The controller, counter, smart counters, gauge and smart gauges gadgets over a rich filter on the sample's saved
 * filter 10000 ("project = WEB": 14 issues, 7 resolved, all in done statuses; 5 Bugs, 4 resolved; 4 Stories with 34
 * Story Points, 1 resolved; 5 others), with a static filter "Unresolved", a dynamic filter on status and a smart
 * filter tagging Bugs and Stories.
 */
class GadgetCountersResourceTest {
    /**
     * Shared by all tests; nothing here changes the filters after setup, so test order does not
     * matter.
     */
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(true);
        // The first rich filter on a fresh host, hence id 1 in every later path.
        post("/rich-filters", "{\"name\":\"Shop\",\"jiraFilter\":10000}");
        // Smart filter 1 with labels and colors turned on.
        post("/rich-filters/1/smart-filters", "{\"name\":\"Type\",\"labels\":true,\"colors\":true}");
        // Clause order fixes the order of the smart axis: Bug first, then Story.
        post("/rich-filters/1/smart-filters/1/clauses", "{\"label\":\"Bug\",\"color\":\"#ff0000\",\"jql\":\"issuetype = Bug\"}");
        post("/rich-filters/1/smart-filters/1/clauses", "{\"label\":\"Story\",\"color\":\"#00ff00\",\"jql\":\"issuetype = Story\"}");
        // Static filter 1, the one activated in the quick filter loads.
        post("/rich-filters/1/static-filters", "{\"label\":\"Unresolved\",\"color\":\"#ff0000\",\"jql\":\"resolution is EMPTY\"}");
        // Dynamic filter on status, whose options the quick filter load lists.
        post("/rich-filters/1/dynamic-filters", "{\"key\":\"status\"}");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Every setup call must create something, so anything but 201 fails the setup with the
     * response body.
     */
    private static void post(String path, String body) throws Exception {
        HttpResponse<String> response = host.call("POST", path, "admin", body);
        assertEquals(201, response.statusCode(), response.body());
    }

    /** POSTs a gadget load request and answers its JSON result. */
    private static JsonNode load(String path, String request) throws Exception {
        HttpResponse<String> response = host.call("POST", path, "admin", request);
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    /**
     * Reads each cell's value in order; unlike GadgetCalls.table it expects every cell to have a
     * value.
     */
    private static List<Double> values(JsonNode cells) {
        List<Double> values = new ArrayList<>();
        cells.forEach(cell -> values.add(cell.get("value").asDouble()));
        return values;
    }

    @Test
    void validatesConfigs() throws Exception {
        // Each case holds a URL, the expected status and the errors field it must name, or null
        // for none.
        String[][] cases = {
            {"/gadgets/controller/validate/config?rf=1&qfs=all", "200", null},
            {"/gadgets/controller/validate/config?rf=1&qfs=section:ff0000:" + "x".repeat(51), "400", "qfs"},
            {"/gadgets/counter/validate/config?rf=1&statValues=count-sum:customfield_10103", "200", null},
            {"/gadgets/counter/validate/config?rf=2&statValues=count", "400", "rf"},
            {"/gadgets/smart-counters/validate/config?rf=1&smartFilter=9&statValues=count", "400", "smartFilter"},
            {"/gadgets/gauge/validate/config?rf=1&gauges=resolved", "400", "gauges"},
            {"/gadgets/smart-gauges/validate/config?rf=1&smartFilter=1&mode=rel&gauge=resolved&statValues=count", "200", null},
        };
        // Runs every case and reports the failing URL and body.
        for (String[] c : cases) {
            HttpResponse<String> response = host.call("GET", c[0], "admin", null);
            assertEquals(Integer.parseInt(c[1]), response.statusCode(), c[0] + " " + response.body());
            // A case with a field name passes only if the errors object has that field.
            assertTrue(null == c[2] || new ObjectMapper().readTree(response.body()).get("errors").has(c[2]), response.body());
        }
        // The encoded JQL "project =" is incomplete, so the answer carries the parser's error
        // text.
        JsonNode bad = new ObjectMapper().readTree(host.call("GET", "/gadgets/controller/validate-jql?jql=project%20%3D", "admin", null).body());
        assertTrue(bad.get("error").asText().startsWith("Error in the JQL Query"), bad.toString());
        // "project = WEB" parses, so error is present but null.
        assertTrue(new ObjectMapper().readTree(host.call("GET", "/gadgets/controller/validate-jql?jql=project%20%3D%20WEB", "admin", null)
                .body()).get("error").isNull());
    }

    @Test
    void loadsQuickFilters() throws Exception {
        // Activates static filter 1, so only unresolved issues match.
        JsonNode result = load("/gadgets/controller/load-quick-filters",
                "{\"richFilterId\":\"1\",\"wantedFilters\":\"all\",\"activeFilters\":{\"static\":[1]}}");
        // The items come back as static, dynamic, smart, an order that differs from the order of
        // creation.
        assertEquals(List.of("static", "dynamic", "smart"), List.of(result.at("/orderedItems/0/itemType").asText(),
                result.at("/orderedItems/1/itemType").asText(), result.at("/orderedItems/2/itemType").asText()));
        List<String> statuses = new ArrayList<>();
        // The status options listed under /dynamicFilterOptions/1, compared in their returned
        // order.
        result.at("/dynamicFilterOptions/1").forEach(option -> statuses.add(option.get("label").asText()));
        assertEquals(List.of("Open", "To Do", "In Progress", "In Review", "Resolved", "Done"), statuses);
        // 14 issues minus the 7 resolved leave 7 filtered; the 7 resolved ones are counted as
        // hidden.
        assertEquals(7, result.at("/hitCounts/filtered").asInt());
        assertEquals(7, result.at("/hitCounts/hidden").asInt());
    }

    @Test
    void loadsQuickFiltersWithoutDynamicFiltersOnTheFilteredQuery() throws Exception {
        JsonNode result = load("/gadgets/controller/load-quick-filters",
                "{\"richFilterId\":\"1\",\"wantedFilters\":\"static\",\"activeFilters\":{\"static\":[1]}}");
        // Asking only for static filters still gives 7: the dynamic filters do not change the
        // filtered count.
        assertEquals(7, result.at("/hitCounts/filtered").asInt());
        // With a quick filter active, the query no longer matches the rich filter's base filter.
        assertFalse(result.at("/query/matchesFilter").asBoolean(), result.get("query").toString());
    }

    @Test
    void loadsCounters() throws Exception {
        // The counter endpoint takes its request as URL-encoded JSON in the req parameter of a
        // GET.
        String req = URLEncoder.encode("{\"richFilterId\":\"1\",\"statValues\":\"count-sum:customfield_10103\"}", StandardCharsets.UTF_8);
        HttpResponse<String> counter = host.call("GET", "/gadgets/counter/load-counter?req=" + req, "admin", null);
        assertEquals(200, counter.statusCode(), counter.body());
        // count gives all 14 issues and sum:customfield_10103 the 34 Story Points, all on Stories.
        assertEquals(List.of(14.0, 34.0), values(new ObjectMapper().readTree(counter.body()).get("values")));
        // loadNone adds a bucket for issues no clause matches.
        JsonNode smart = load("/gadgets/smart-counters/load-smart-counters",
                "{\"richFilterId\":\"1\",\"smartFilterId\":\"1\",\"statValues\":\"count\",\"loadNone\":\"true\"}");
        // Bugs 5, Stories 4, and 14 - 5 - 4 = 5 issues that are neither.
        assertEquals(List.of(5.0, 4.0, 5.0), values(smart.get("values")));
        assertEquals("none", smart.at("/statAxis/items/2/type").asText());
    }

    @Test
    void loadsGauges() throws Exception {
        // Two gauge specs joined by "--": resolved count, and unresolved sum of customfield_10103.
        JsonNode gauge = load("/gadgets/gauge/load-gauge", "{\"richFilterId\":\"1\",\"gauges\":\"resolved-count--unresolved-sum:customfield_10103\"}");
        // Each gauge row is part, total and ratio: 7 resolved of 14 gives 0.5.
        assertEquals(List.of(7.0, 14.0, 0.5), values(gauge.at("/values/0")));
        // Unresolved Stories: WEB-6 (5), WEB-11 (13) and WEB-13 (8) points.
        List<Double> unresolved = values(gauge.at("/values/1"));
        // Part 26 of the 34 points.
        assertEquals(List.of(26.0, 34.0), unresolved.subList(0, 2));
        // 26 / 34 is about 0.765, compared with a tolerance because it is not exact in binary.
        assertEquals(26 / 34.0, unresolved.get(2), 1e-3);
        // Relative mode gives one resolved gauge per smart clause, in clause order.
        JsonNode smart = load("/gadgets/smart-gauges/load-smart-gauges",
                "{\"richFilterId\":\"1\",\"smartFilterId\":\"1\",\"mode\":\"rel\",\"gauge\":\"resolved\",\"statValues\":\"count\"}");
        // Bugs: 4 of 5 resolved gives 0.8.
        assertEquals(List.of(4.0, 5.0, 0.8), values(smart.at("/values/0")));
        // Stories: 1 of 4 resolved gives 0.25.
        assertEquals(List.of(1.0, 4.0, 0.25), values(smart.at("/values/1")));
    }
}
