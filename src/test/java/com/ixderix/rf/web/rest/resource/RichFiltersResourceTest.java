/*
 * Drives the rich filter REST resources on one unlicensed host shared by all tests. It covers the
 * saved filter search, the rich filter lifecycle and permissions, and the quick filters, views,
 * columns, queues, custom values, ratios and time series that hang under a rich filter. Most tests
 * create their own rich filter through create and then work on child paths built from the returned
 * id. The call helper prefixes "/rich-filters", checks the status and parses the body. Who may see
 * or change things follows from how the underlying saved filter is shared.
 */
package com.ixderix.rf.web.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixderix.rf.config.app.PluginConfigHelper;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;

/**
 * Rich filter configuration and the saved filter picker, on the unlicensed host (no licence gate here). Sample
 * saved filters: 10000 "Web shop issues" (admin, global), 10001 "Open bugs" (bob, group developers: bob and carol),
 * 10002 "Mobile app releases" (carol, signed-in users), 10003 "My support work" (dave, private).
 */
class RichFiltersResourceTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        // The false argument starts the host unlicensed, which is why the lifecycle test expects
        // "license-missing".
        host = TestHost.start(false);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static JsonNode call(String method, String path, String user, String body, int status) throws Exception {
        // Paths are relative to /rich-filters, and an empty path addresses the collection itself.
        HttpResponse<String> response = host.call(method, "/rich-filters" + path, user, body);
        assertEquals(status, response.statusCode(), method + " " + path + ": " + response.body());
        // Replies such as 204 have an empty body, so the helper returns null and callers must not
        // read from those.
        return response.body().isEmpty() ? null : JSON.readTree(response.body());
    }

    private static String create(String path, String user, String body) throws Exception {
        // Only a 201 reply passes. The new id comes back as text so it can be joined into child
        // paths.
        return call("POST", path, user, body, 201).get("id").asText();
    }

    private static List<String> texts(JsonNode array, String field) {
        List<String> out = new ArrayList<>();
        // Each element is read through a JSON Pointer such as "/name/value". A missing path gives
        // an empty string rather than failing.
        array.forEach(n -> out.add(n.at(field).asText()));
        return out;
    }

    @Test
    void savedFiltersAreThoseSharedWithTheUserSortedByName() throws Exception {
        // Bob sees the global filter, Open bugs through the developers group, and the signed-in
        // share, but not Dave's private filter. The results come sorted by name.
        JsonNode bob = JSON.readTree(host.call("GET", "/saved-filters/search", "bob", null).body());
        assertEquals(List.of("Mobile app releases", "Open bugs", "Web shop issues"), texts(bob.get("filters"), "/name"));
        // Dave is not in the developers group, so Open bugs is missing and his private filter
        // appears instead.
        JsonNode dave = JSON.readTree(host.call("GET", "/saved-filters/search", "dave", null).body());
        assertEquals(List.of("Mobile app releases", "My support work", "Web shop issues"), texts(dave.get("filters"), "/name"));
        // Anonymous callers get only the globally shared filter.
        JsonNode anonymous = JSON.readTree(host.call("GET", "/saved-filters/search", null, null).body());
        assertEquals(List.of("Web shop issues"), texts(anonymous.get("filters"), "/name"));
        // "bug" is no whole word of a name; the word-prefix search that follows the exact one finds "Open bugs".
        JsonNode bug = JSON.readTree(host.call("GET", "/saved-filters/search?query=bug", "bob", null).body());
        assertEquals(List.of("Open bugs"), texts(bug.get("filters"), "/name"));
        JsonNode page2 = JSON.readTree(host.call("GET", "/saved-filters/search?page=2", "bob", null).body());
        assertEquals(0, page2.get("filters").size());
    }

    @Test
    void richFilterLifecycleAndPermissions() throws Exception {
        // Anonymous callers may read the licence status, and on this host it reports the missing
        // licence.
        assertEquals("license-missing", call("GET", "/license-status", null, null, 200).get("key").asText());
        // A broken clause still answers 200, with the problem in an "error" field.
        assertTrue(call("GET", "/validate-jql-clause?jql=priority%20%3D", "bob", null, 200).has("error"));
        assertFalse(call("GET", "/validate-jql-query?jql=priority%20%3D%20High", "bob", null, 200).has("error"));
        // Creating a rich filter needs a signed-in user.
        call("POST", "", null, "{\"name\":\"X\",\"jiraFilter\":10001}", 401);
        // A blank name and the unknown saved filter 99 are reported together, each under its own
        // field.
        assertEquals(Set.of("name", "jiraFilter"), fieldNames(call("POST", "", "bob", "{\"name\":\" \",\"jiraFilter\":99}", 400)));
        // Bob owns saved filter 10001, and the later edits show he administers the new rich
        // filter.
        String id = create("", "bob", "{\"name\":\"Team bugs\",\"jiraFilter\":10001}");

        call("GET", "/" + id, "dave", null, 404); // dave cannot see the Jira filter
        // Anonymous callers cannot see filter 10001 either, so they also get 404 rather than 403.
        call("GET", "/" + id, null, null, 404);
        // Carol, in the developers group, can view it, and the reply nests the saved filter's name
        // under jiraFilter.value.
        assertEquals("Open bugs", call("GET", "/search/" + id, "carol", null, 200).at("/jiraFilter/value/name").asText());
        // Dave cannot view the Team bugs rich filter, so his search for "team" finds nothing.
        assertEquals(0, call("GET", "/search?q=team", "dave", null, 200).get("results").size());
        call("PUT", "/" + id, "carol", "{\"name\":\"Mine\"}", 403); // views but no admin
        // An unknown user name is refused under "admins".
        assertEquals(Set.of("admins"), fieldNames(call("PUT", "/" + id, "bob", "{\"admins\":[\"nobody\"]}", 400)));
        // Listing bob keeps him an administrator next to Carol, and the delete by bob further down
        // relies on this.
        call("PUT", "/" + id, "bob", "{\"admins\":[\"bob\",\"carol\"]}", 202);
        // Now an administrator, Carol can rename the filter, and the reply carries the new name.
        assertEquals("Carol's", call("PUT", "/" + id, "carol", "{\"name\":\"Carol's\"}", 202).get("name").asText());

        // Bob, though he administers this rich filter, is refused the dashboard list, while the
        // admin user gets an empty list.
        call("GET", "/" + id + "/dashboards", "bob", null, 403);
        assertEquals(0, call("GET", "/" + id + "/dashboards", "admin", null, 200).get("dashboards").size());
        // Dave cannot see the filter, so he cannot copy it.
        call("POST", "/" + id + "/copy", "dave", "{\"name\":\"Copy\"}", 403);
        String copy = create("/" + id + "/copy", "carol", "{\"name\":\"Copy\"}");
        call("DELETE", "/" + copy, "bob", null, 403); // carol alone administers the copy
        // Bob can still delete the original, and afterwards it reads as not found.
        call("DELETE", "/" + id, "bob", null, 204);
        call("GET", "/" + id, "bob", null, 404);
    }

    private static Set<String> fieldNames(JsonNode error) {
        Set<String> names = new java.util.HashSet<>();
        // Collects the field names of the "errors" object, so tests compare which fields failed
        // rather than the messages.
        error.get("errors").fieldNames().forEachRemaining(names::add);
        return names;
    }

    @Test
    void quickFilters() throws Exception {
        String rf = "/" + create("", "admin", "{\"name\":\"Quick\",\"jiraFilter\":10000}");
        // An empty label is reported as "name", and a colour given by name is reported as
        // "cssColor".
        assertEquals(Set.of("name", "cssColor", "jql"), fieldNames(call("POST", rf + "/static-filters", "admin",
                "{\"label\":\"\",\"color\":\"red\",\"jql\":\"priority =\"}", 400)));
        String bugs = create(rf + "/static-filters", "admin", "{\"label\":\"Bugs\",\"color\":\"#d04437\",\"jql\":\"issuetype = Bug\"}");
        String high = create(rf + "/static-filters", "admin", "{\"label\":\"High\",\"color\":\"#f15c75\",\"jql\":\"priority = High\"}");
        // Bob does not administer this rich filter, so adding a quick filter is forbidden.
        call("POST", rf + "/static-filters", "bob", "{\"label\":\"B\",\"color\":\"#000\",\"jql\":\"votes = 1\"}", 403);
        // Moving High first puts it before Bugs, which the quick-filter list at the end checks.
        call("POST", rf + "/static-filters/" + high + "/move", "admin", "{\"position\":\"First\"}", 202);
        // The "after" reference points into another rich filter, so the move is refused.
        call("POST", rf + "/static-filters/" + bugs + "/move", "admin", "{\"after\":\"/rich-filters/0/static-filters/1\"}", 400);
        // Only the label is sent, and the later listing shows the new label.
        call("PUT", rf + "/static-filters/" + bugs, "admin", "{\"label\":\"All bugs\"}", 202);

        // An unknown field key is refused.
        call("POST", rf + "/dynamic-filters", "admin", "{\"key\":\"nonsense\"}", 400);
        assertEquals("Issue Type", call("POST", rf + "/dynamic-filters", "admin", "{\"key\":\"issuetype\"}", 201).get("displayName").asText());
        call("POST", rf + "/dynamic-filters", "admin", "{\"key\":\"issuetype\"}", 400); // one per field

        // A smart filter must show colours, labels or both.
        call("POST", rf + "/smart-filters", "admin", "{\"name\":\"None\",\"colors\":false,\"labels\":false}", 400);
        String smart = rf + "/smart-filters/" + create(rf + "/smart-filters", "admin", "{\"name\":\"Severity\",\"colors\":true,\"labels\":true}");
        // Lowers the clause limit to 2 in the global plugin settings. The finally block clears it
        // again because the host and its settings are shared with the other tests.
        ComponentAccessor.getComponent(PluginSettingsFactory.class).createGlobalSettings().put(PluginConfigHelper.MAX_SMART_FILTER_CLAUSES_KEY, "2");
        try {
            String critical = create(smart + "/clauses", "admin", "{\"label\":\"Critical\",\"color\":\"#ff0000\",\"jql\":\"Severity = Critical\"}");
            String major = create(smart + "/clauses", "admin", "{\"label\":\"Major\",\"color\":\"#ff8800\",\"jql\":\"Severity = Major\"}");
            // With two clauses already present, a third exceeds the limit.
            call("POST", smart + "/clauses", "admin", "{\"label\":\"Minor\",\"color\":\"#ffff00\",\"jql\":\"Severity = Minor\"}", 400);
            call("POST", smart + "/clauses/" + major + "/move", "admin", "{\"position\":\"First\"}", 202);
            // After the move and this delete, only Major is left.
            call("DELETE", smart + "/clauses/" + critical, "admin", null, 204);
        } finally {
            ComponentAccessor.getComponent(PluginSettingsFactory.class).createGlobalSettings().put(PluginConfigHelper.MAX_SMART_FILTER_CLAUSES_KEY, null);
        }
        // The copy takes the remaining clause along, so it also lists only Major.
        JsonNode copy = call("POST", smart + "/copy", "admin", "{\"name\":\"Severity 2\",\"labels\":true}", 201);
        assertEquals(List.of("Major"), texts(copy.get("clauses"), "/label/value"));

        JsonNode quick = call("GET", rf + "/quick-filters", null, null, 200); // filter 10000 is shared with anyone
        // High was moved first, and Bugs was renamed to All bugs.
        assertEquals(List.of("High", "All bugs"), texts(quick.get("staticFilters"), "/label/value"));
        assertEquals(List.of("issuetype"), texts(quick.get("dynamicFilters"), "/key"));
        // The smart filter copy sits in the same rich filter, next to the original.
        assertEquals(List.of("Severity", "Severity 2"), texts(quick.get("smartFilters"), "/name/value"));
    }

    @Test
    void viewsAndColumns() throws Exception {
        String rf = "/" + create("", "admin", "{\"name\":\"Views\",\"jiraFilter\":10000}");
        JsonNode example = call("POST", rf + "/rich-views/example", "admin", "{\"name\":\"Example\"}", 201);
        // The example view comes with seven default columns in this order.
        assertEquals(List.of("issuetype", "issuekey", "priority", "summary", "assignee", "status", "resolution"),
                texts(example.get("columns"), "/field/input"));
        call("POST", rf + "/rich-views", "admin", "{\"name\":\"Example\"}", 400); // names are unique
        String view = rf + "/rich-views/" + create(rf + "/rich-views", "admin", "{\"name\":\"Plain\",\"showTotalsRow\":true}");
        // Colours alone suffice, unlike the refused smart filter that had neither colours nor
        // labels.
        String smart = create(rf + "/smart-filters", "admin", "{\"name\":\"S\",\"colors\":true}");

        // A column needs exactly one source: both the empty body and a body naming a field and a
        // smart filter are refused.
        call("POST", view + "/columns", "admin", "{}", 400);
        call("POST", view + "/columns", "admin", "{\"fieldId\":\"summary\",\"smartFilterId\":" + smart + "}", 400);
        // An unknown field id is reported under "fieldId".
        assertTrue(fieldNames(call("POST", view + "/columns", "admin", "{\"fieldId\":\"nosuchfield\"}", 400)).contains("fieldId"));
        String summary = create(view + "/columns", "admin", "{\"fieldId\":\"summary\"}");
        String tags = create(view + "/columns", "admin", "{\"smartFilterId\":" + smart + "}");
        create(view + "/columns", "admin", "{\"specialColumnTypeId\":\"lastcomment\"}");
        // The plain column PUT rejects an empty body, and the heading is changed through the
        // options sub-resource instead.
        call("PUT", view + "/columns/" + summary, "admin", "{}", 400);
        assertEquals("Title", call("PUT", view + "/columns/" + summary + "/options", "admin", "{\"heading\":\"Title\"}", 202).get("heading").asText());
        // The columns were summary, smart filter, last comment. Moving summary after the smart
        // filter column yields the order checked below.
        call("POST", view + "/columns/" + summary + "/move", "admin", "{\"after\":\"/rich-filters" + view + "/columns/" + tags + "\"}", 202);
        assertEquals(List.of("smart-filter", "navigable-field", "special-column"),
                texts(call("GET", view + "/columns", "bob", null, 200), "/type/value"));

        call("PUT", view, "admin", "{\"name\":\"Plain 2\",\"showTotalsRow\":false}", 202);
        JsonNode copy = call("POST", view + "/copy", "admin", "{\"name\":\"Plain 3\"}", 201);
        // The copy keeps all three columns.
        assertEquals(3, copy.get("columns").size());
        call("DELETE", view, "bob", null, 403);
        call("DELETE", view, "admin", null, 204);
        // Plain 2 is deleted, leaving the example view and the copy.
        assertEquals(List.of("Example", "Plain 3"), texts(call("GET", rf + "/rich-views", "admin", null, 200), "/name/value"));
    }

    @Test
    void queuesAndTheirViews() throws Exception {
        // The rich filter is built on Bob's saved filter 10001, so Carol, in the developers group,
        // can read it but not change it.
        String rf = "/" + create("", "bob", "{\"name\":\"Queues\",\"jiraFilter\":10001}");
        String v1 = create(rf + "/rich-views", "bob", "{\"name\":\"V1\"}");
        String v2 = create(rf + "/rich-views", "bob", "{\"name\":\"V2\"}");
        // An empty name, a broken query and a malformed colour are each reported under their own
        // field.
        assertEquals(Set.of("name", "jql", "cssColor"), fieldNames(call("POST", rf + "/rich-queues", "bob",
                "{\"name\":\"\",\"jql\":\"status =\",\"cssColor\":\"x\"}", 400)));
        // The queue is created with links to both views, kept in queueViews in the given order.
        JsonNode open = call("POST", rf + "/rich-queues", "bob",
                "{\"name\":\"Open\",\"jql\":\"status = Open ORDER BY key\",\"cssColor\":\"#00ff00\",\"viewIds\":[" + v1 + "," + v2 + "]}", 201);
        String queue = rf + "/rich-queues/" + open.get("id").asText();
        String done = create(rf + "/rich-queues", "bob", "{\"name\":\"Done\",\"jql\":\"statusCategory = done\",\"cssColor\":\"#0000ff\"}");
        // The second link, to V2, is moved first and then removed. The DELETE on /views then
        // clears the remaining link, and V2 is linked again on its own.
        String secondLink = open.at("/queueViews/1/id").asText();
        call("POST", queue + "/views/" + secondLink + "/move", "bob", "{\"position\":\"First\"}", 202);
        call("DELETE", queue + "/views/" + secondLink, "bob", null, 204);
        call("DELETE", queue + "/views", "bob", null, 204);
        call("POST", queue + "/views", "bob", "{\"viewId\":" + v2 + "}", 201);
        // An unknown view id in an update is refused with 400.
        call("PUT", rf + "/rich-queues/" + done, "bob", "{\"viewIds\":[999]}", 400);
        call("PUT", rf + "/rich-queues/" + done, "carol", "{\"name\":\"Closed\"}", 403);
        // Moving Done first gives the order Done, Open, Open again, which is checked below.
        call("POST", rf + "/rich-queues/" + done + "/move", "bob", "{\"position\":\"First\"}", 202);
        create(queue + "/copy", "bob", "{\"name\":\"Open again\",\"jql\":\"status = Open\"}");
        JsonNode queues = call("GET", rf + "/rich-queues", "carol", null, 200);
        assertEquals(List.of("Done", "Open", "Open again"), texts(queues, "/name/value"));
        // Index 1 is the Open queue, whose only view after the relinking is V2.
        assertEquals(List.of("V2"), texts(queues.get(1).get("queueViews"), "/richView/value/name"));
        call("DELETE", rf + "/rich-queues/" + done, "bob", null, 204);
    }

    /** Each call of the storage is one transaction: a request refused half-way keeps none of its writes. */
    @Test
    void refusedQueueRequestsLeaveNothingBehind() throws Exception {
        String rf = "/" + create("", "bob", "{\"name\":\"Undone\",\"jiraFilter\":10001}");
        String v1 = create(rf + "/rich-views", "bob", "{\"name\":\"V1\"}");
        String v2 = create(rf + "/rich-views", "bob", "{\"name\":\"V2\"}");
        // The first view exists but 999 does not. The 404 must leave no half-made queue, and the
        // empty list on the next line checks this.
        call("POST", rf + "/rich-queues", "bob", "{\"name\":\"Lost\",\"cssColor\":\"#00ff00\",\"viewIds\":[" + v1 + ",999]}", 404);
        assertEquals(0, call("GET", rf + "/rich-queues", "bob", null, 200).size());
        String queue = create(rf + "/rich-queues", "bob", "{\"name\":\"Kept\",\"cssColor\":\"#00ff00\",\"viewIds\":[" + v1 + "]}");
        // Replacing the links with V2 and the unknown 999 fails, and the queue still shows only
        // its earlier view V1.
        call("PUT", rf + "/rich-queues/" + queue, "bob", "{\"viewIds\":[" + v2 + ",999]}", 400);
        assertEquals(List.of("V1"), texts(call("GET", rf + "/rich-queues", "bob", null, 200).get(0).get("queueViews"), "/richView/value/name"));
    }

    @Test
    void customValuesRatiosAndTimeSeries() throws Exception {
        String rf = "/" + create("", "admin", "{\"name\":\"Values\",\"jiraFilter\":10000}");
        // Bob does not administer this rich filter.
        call("POST", rf + "/custom-values", "bob", "{\"label\":\"N\",\"baseValue\":\"issue:count\",\"totalType\":\"total-count\"}", 403);
        // The label passes. Each other bad input is named: a colour word with customColor set, an
        // unknown base value, an unknown total type and a broken query.
        assertEquals(Set.of("cssColor", "baseValue", "totalType", "jql"), fieldNames(call("POST", rf + "/custom-values", "admin",
                "{\"label\":\"Bad\",\"customColor\":\"true\",\"cssColor\":\"blue\",\"baseValue\":\"nope\",\"totalType\":\"x\",\"jql\":\"x =\"}", 400)));
        // A count base value combined with a sum total is refused.
        call("POST", rf + "/custom-values", "admin", "{\"label\":\"N\",\"baseValue\":\"issue:count\",\"totalType\":\"total-sum\"}", 400);
        JsonNode points = call("POST", rf + "/custom-values", "admin", "{\"label\":\"Points\",\"customColor\":\"true\",\"cssColor\":\"#123456\","
                + "\"baseValue\":\"issue:field:customfield_10103\",\"totalType\":\"total-sum\",\"decimalFormat\":\"1_fix\",\"jql\":\"issuetype = Story\"}", 201);
        assertEquals("#123456", points.get("cssColor").asText());
        String time = create(rf + "/custom-values", "admin", "{\"label\":\"Time\",\"baseValue\":\"issue:qrf.dynamic.time\",\"totalType\":\"issue-avg\",\"valueDisplay\":\"hours\",\"jql\":\"\"}");
        // The PUT carries the full definition, renaming the value to Hours and changing the total
        // type and display.
        call("PUT", rf + "/custom-values/" + time, "admin", "{\"label\":\"Hours\",\"baseValue\":\"issue:qrf.dynamic.time\",\"totalType\":\"total-sum\",\"valueDisplay\":\"days\",\"jql\":\"\"}", 202);
        call("POST", rf + "/custom-values/" + time + "/move", "admin", "{\"position\":\"First\"}", 202);
        // Time, now named Hours, was moved before Points.
        assertEquals(List.of("Hours", "Points"), texts(call("GET", rf + "/custom-values", "bob", null, 200), "/label"));

        // The template is filled with the label, the denominator base value and the denominator
        // constant. Every ratio built from it counts resolved issues in the numerator.
        String ratio = "{\"label\":\"%s\",\"numeratorBaseValue\":\"issue:count\",\"numeratorJql\":\"resolution is not EMPTY\",\"denomBaseValue\":\"%s\","
                + "\"denomConstant\":\"%s\",\"denomJql\":\"\",\"displayFormat\":\"percentage\"}";
        // A count numerator over the story points field, with no constant, is refused.
        call("POST", rf + "/custom-ratios", "admin", String.format(ratio, "Mixed", "issue:field:customfield_10103", ""), 400);
        // A non-numeric constant is reported under denomConstant.
        assertEquals(Set.of("denomConstant"), fieldNames(call("POST", rf + "/custom-ratios", "admin", String.format(ratio, "C", "constant", "abc"), 400)));
        // The denominator reuses the numerator's definition, so no constant is needed.
        String resolved = create(rf + "/custom-ratios", "admin", String.format(ratio, "Resolved", "same:numerator", ""));
        String perTen = create(rf + "/custom-ratios", "admin", String.format(ratio, "Per ten", "constant", "10"));
        // Dave may read the ratio because saved filter 10000 is global, and the constant comes
        // back as the number 10.
        assertEquals(10, call("GET", rf + "/custom-ratios/" + perTen, "dave", null, 200).get("denomConstant").asInt());
        call("PUT", rf + "/custom-ratios/" + resolved, "admin", String.format(ratio, "Resolved share", "same:numerator", ""), 202);
        call("POST", rf + "/custom-ratios/" + perTen + "/move", "admin", "{\"position\":\"First\"}", 202);
        call("DELETE", rf + "/custom-ratios/" + resolved, "admin", null, 204);

        // Each bad input is named in the errors, with the empty label reported as "name".
        assertEquals(Set.of("color", "name", "series", "value", "jql"), fieldNames(call("POST", rf + "/time-series", "admin",
                "{\"label\":\"\",\"color\":\"x\",\"series\":\"nodate\",\"value\":\"zzz\",\"jql\":\"a =\"}", 400)));
        String created = create(rf + "/time-series", "admin", "{\"label\":\"Created\",\"color\":\"#aa0000\",\"series\":\"created\",\"value\":\"count\",\"jql\":\"issuetype = Bug\"}");
        String resolvedPoints = create(rf + "/time-series", "admin", "{\"label\":\"Points\",\"color\":\"#00aa00\",\"series\":\"resolutiondate\",\"value\":\"sum:customfield_10103\",\"jql\":\"\"}");
        call("PUT", rf + "/time-series/" + created, "admin", "{\"label\":\"Created bugs\"}", 202);
        call("POST", rf + "/time-series/" + resolvedPoints + "/move", "admin", "{\"position\":\"First\"}", 202);
        // Carol reads the list: Points was moved before the renamed Created bugs.
        assertEquals(List.of("Points", "Created bugs"), texts(call("GET", rf + "/time-series", "carol", null, 200), "/label"));
        // Carol may read the time series but not delete them.
        call("DELETE", rf + "/time-series/" + created, "carol", null, 403);
        call("DELETE", rf + "/time-series/" + created, "admin", null, 204);
    }
}
