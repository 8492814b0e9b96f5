/*
 * Checks the remaining REST resources against the sample data: option lists under fields-info, the
 * issue picker, issue summaries and the support endpoints. Setup first shows, on a short-lived
 * unlicensed host, that the picker reports the licence error. It then starts a licensed host and
 * creates one rich filter over saved filter 10000, whose id the tests build their URLs from. The
 * call helper asserts the status and returns the body, and json and keys turn that body into nodes
 * or issue keys.
 */
package com.ixderix.rf.web.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

/** Option lists, issue picker and summaries, support data; over the sample data (filter 10000: project = WEB). */
class OtherResourcesTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static TestHost host;
    private static long richFilterId;

    /** Unlicensed, the picker ends in the plug-in's licence error; the other tests run licensed. */
    @BeforeAll
    static void start() throws Exception {
        // Try-with-resources closes the unlicensed host before the licensed one is started below.
        try (TestHost unlicensed = TestHost.start(false)) {
            HttpResponse<String> picker = unlicensed.call("GET", "/issues/picker?rfid=1&q=x", "bob", null);
            assertEquals(403, picker.statusCode());
            // The expected message is the licence-missing text with the application name filled
            // in.
            assertTrue(picker.body().contains(GadgetCalls.text("com.ixderix.qrf.license.error.license-missing",
                    GadgetCalls.text("com.ixderix.qrf.app.name"))), picker.body());
        }
        host = TestHost.start(true, "");
        // Creation must answer 201, and the id is read from the returned JSON.
        richFilterId = json(call("POST", "/rich-filters", "admin", "{\"name\":\"Web\",\"jiraFilter\":10000}", 201)).get("id").asLong();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static String call(String method, String path, String user, String body, int status) throws Exception {
        HttpResponse<String> response = host.call(method, path, user, body);
        // On a wrong status, the failure message shows the method, the path and the response body.
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        return response.body();
    }

    private static JsonNode json(String body) throws Exception {
        return JSON.readTree(body);
    }

    /**
     * Expects a JSON array of issues and collects each element's "key" in response order.
     */
    private static List<String> keys(String body) throws Exception {
        List<String> keys = new ArrayList<>();
        json(body).forEach(issue -> keys.add(issue.get("key").asText()));
        return keys;
    }

    @Test
    void fieldsInfoListsOptionsWithoutTheAbsentSiblingPlugins() throws Exception {
        for (String list : List.of("base-values", "dynamic-filters", "statistic-values", "statistic-types", "gauge-types",
                "split-types", "date-mappers", "series-values", "navigable-fields", "total-types", "value-displays")) {
            // Each option list must be non-empty, and the list name serves as the failure message.
            assertTrue(json(call("GET", "/fields-info/" + list, "bob", null, 200)).size() > 0, list);
        }
        assertTrue(call("GET", "/fields-info/dynamic-filters", "bob", null, 200).contains("\"description\""));
        // The list stays an empty array because the sibling plugin that provides SLA fields is
        // absent here.
        assertEquals("[]", call("GET", "/fields-info/sla-fields", "bob", null, 200));
        assertEquals(1, json(call("GET", "/fields-info/special-columns", "bob", null, 200)).size());
    }

    /** The picker searches the rich filter's issues by key or summary word, in key order; a bad id is a 400. */
    @Test
    void issuePickerSearchesTheRichFilterIssues() throws Exception {
        List<String> expected = new ArrayList<>();
        // The match ignores case and is anchored only at the start of a word, so "Checkout" and
        // longer words such as "checkouts" also count.
        Pattern word = Pattern.compile("(?i)\\bcheckout");
        // Expected keys come in the sample file's order, so the assertion also needs that order to
        // equal the picker's key order.
        for (JsonNode issue : JSON.readTree(getClass().getResource("/standin/sample-data.json")).get("issues")) {
            if (issue.get("key").asText().startsWith("WEB-") && word.matcher(issue.get("summary").asText()).find()) {
                expected.add(issue.get("key").asText());
            }
        }
        assertEquals(expected, keys(call("GET", "/issues/picker?rfid=" + richFilterId + "&q=checkout", "bob", null, 200)));
        // A key as the query finds only that issue.
        assertEquals(List.of("WEB-12"), keys(call("GET", "/issues/picker?rfid=" + richFilterId + "&q=WEB-12", "bob", null, 200)));
        // Rich filter 999 does not exist, so the error object names the rfid parameter.
        assertTrue(json(call("GET", "/issues/picker?rfid=999&q=x", "bob", null, 400)).get("errors").has("rfid"));
    }

    /** Keys the user cannot see or that do not exist are left out; anonymous users browse nothing here. */
    @Test
    void issueSummariesByKey() throws Exception {
        // Of the two keys joined by a dot, NOPE-9 matches no issue and is dropped.
        assertEquals(List.of("WEB-1"), keys(call("GET", "/issues/summaries?keys=WEB-1.NOPE-9", "bob", null, 200)));
        // A null user calls anonymously and gets an empty array with status 200 rather than an
        // error.
        assertEquals("[]", call("GET", "/issues/summaries?keys=WEB-1", null, null, 200));
    }

    @Test
    void supportJsonExportsTheRichFiltersAndFields() throws Exception {
        // The unknown id 999 does not fail the export; it gets its own entry carrying an error.
        HttpResponse<String> response = host.call("POST", "/support/create-support-json", "bob",
                "{\"richFilterIds\":[" + richFilterId + ",999],\"statValKeys\":[\"sum:customfield_10103\"]}");
        assertEquals(200, response.statusCode(), response.body());
        // orElse("") turns a missing header into a failed match instead of an exception. The name
        // must be "rf-support-" followed by two six-digit groups.
        assertTrue(response.headers().firstValue("X-QRF-Export-File-Name").orElse("").matches("rf-support-\\d{6}-\\d{6}\\.txt"));
        JsonNode body = json(response.body());
        assertEquals("Web", body.get("richFilters").get(Long.toString(richFilterId)).get("name").asText());
        assertTrue(body.get("richFilters").get("999").has("error"));
        JsonNode storyPoints = body.get("statValInfos").get("sum:customfield_10103");
        assertEquals("Story Points", storyPoints.get("displayName").asText());
        assertEquals("10.0.0", storyPoints.get("fieldInfo").get("pluginVersion").asText());
    }

    /** Project WEB has 14 issues; the working query narrows them; an unknown filter or a broken query is refused. */
    @Test
    void supportIssueCountCountsTheRichFilterIssues() throws Exception {
        // An empty working query leaves all 14 WEB issues.
        assertEquals(14, json(call("POST", "/support/issue-count", "bob",
                "{\"richFilterId\":\"" + richFilterId + "\",\"workingQuery\":\"\"}", 200)).get("issueCount").asInt());
        assertEquals(1, json(call("POST", "/support/issue-count", "bob",
                "{\"richFilterId\":\"" + richFilterId + "\",\"workingQuery\":\"key = WEB-3\"}", 200)).get("issueCount").asInt());
        // An unknown rich filter id is reported under richFilterId, and the broken query "priority
        // =" under workingQuery, both with status 400.
        assertTrue(json(call("POST", "/support/issue-count", "bob",
                "{\"richFilterId\":\"999\",\"workingQuery\":\"\"}", 400)).at("/errors").has("richFilterId"));
        assertTrue(json(call("POST", "/support/issue-count", "bob",
                "{\"richFilterId\":\"" + richFilterId + "\",\"workingQuery\":\"priority =\"}", 400)).at("/errors").has("workingQuery"));
    }
}
