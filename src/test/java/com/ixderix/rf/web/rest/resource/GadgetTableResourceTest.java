/*
 * Checks the issue table gadget end to end. On first use, host builds a licensed host holding one
 * rich filter with a smart filter, a view and a queue, and every later test reuses it. The tests
 * validate config, load a queue, load a view-less filter as another user, and export the view to
 * XLSX, reading the cells out of the unpacked workbook. The last test stops the shared host before
 * starting an unlicensed one, so a later call to host would rebuild the setup. stop does nothing
 * when no host is running.
 */
package com.ixderix.rf.web.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.TestHost;

/**
 * The issue table gadget over a rich filter on the sample's saved filter 10000 ("project = WEB ORDER BY priority
 * DESC": 14 issues, WEB-5 the only Highest, then the High ones WEB-13, WEB-10, WEB-8, WEB-2, WEB-1 by key
 * descending; Bugs and Stories are WEB-1, 2, 5, 6, 8, 9, 11, 12 and 13) with a view of key, summary, created,
 * Story Points, time spent, fix versions and a smart column tagging Bugs (clause 1) and Stories (clause 2), and a
 * queue of Bugs and Stories showing that view.
 */
class GadgetTableResourceTest {
    /**
     * Null until host() first runs, and null again after stop; only those two assign it.
     */
    private static TestHost host;

    /** The licensed host with the rich filter, started at first use (the stand-in host is one per JVM at a time). */
    private static TestHost host() throws Exception {
        // Setup runs once; later calls return the same host with its data already posted.
        if (null != host) {
            return host;
        }
        // Assigned before the posts below, because post reads this field directly.
        host = TestHost.start(true);
        // Tests address the rich filter, smart filter, view and queue as id 1, so each is taken to
        // be the first of its kind on a fresh host; any post that does not get 201 fails.
        post("/rich-filters", "{\"name\":\"Shop\",\"jiraFilter\":10000}");
        post("/rich-filters/1/smart-filters", "{\"name\":\"Type\",\"labels\":true,\"colors\":true}");
        // Clause order matters: Bug is clause 1 and Story is clause 2, which is why WEB-2 later
        // shows [2] in smart column 1.
        post("/rich-filters/1/smart-filters/1/clauses", "{\"label\":\"Bug\",\"color\":\"#ff0000\",\"jql\":\"issuetype = Bug\"}");
        post("/rich-filters/1/smart-filters/1/clauses", "{\"label\":\"Story\",\"color\":\"#00ff00\",\"jql\":\"issuetype = Story\"}");
        post("/rich-filters/1/rich-views", "{\"name\":\"Main\"}");
        // This column order gives the XLSX header A to F; the smart column added next becomes G.
        for (String field : new String[] {"issuekey", "summary", "created", "customfield_10103", "timespent", "fixVersions"}) {
            post("/rich-filters/1/rich-views/1/columns", "{\"fieldId\":\"" + field + "\"}");
        }
        post("/rich-filters/1/rich-views/1/columns", "{\"smartFilterId\":1}");
        post("/rich-filters/1/rich-queues", "{\"name\":\"Bugs and Stories\",\"jql\":\"issuetype in (Bug, Story)\",\"cssColor\":\"#ff0000\",\"viewIds\":[1]}");
        return host;
    }

    @AfterAll
    static void stop() {
        // The null check lets stop run both from the last test and again after all tests.
        if (null != host) {
            host.close();
            host = null;
        }
    }

    /**
     * Needs host already set, so it is only called from within host().
     */
    private static void post(String path, String body) throws Exception {
        HttpResponse<String> response = host.call("POST", path, "admin", body);
        assertEquals(201, response.statusCode(), response.body());
    }

    @Test
    void validatesConfig() throws Exception {
        // num 50 is accepted; 51 fails below with the message checked.
        assertEquals(200, host().call("GET", "/gadgets/table/validate/config?rf=1&num=50&tableMode=views", "admin", null).statusCode());
        HttpResponse<String> bad = host().call("GET", "/gadgets/table/validate/config?rf=1&num=51&tableMode=x", "admin", null);
        assertEquals(400, bad.statusCode());
        JsonNode errors = new ObjectMapper().readTree(bad.body()).get("errors");
        assertEquals("The number must not be greater than 50.", errors.get("num").asText());
        // Only the presence of the tableMode error is checked, not its wording.
        assertTrue(errors.has("tableMode"), bad.body());
    }

    @Test
    void loadsTableOfQueue() throws Exception {
        // Up to 20 rows are allowed, enough for the 9 Bugs and Stories.
        HttpResponse<String> response = host().call("POST", "/gadgets/table/load-table", "admin",
                "{\"richFilterId\":\"1\",\"tableMode\":\"queues\",\"richQueues\":[1],\"activeQueueId\":1,\"maximumRows\":20}");
        assertEquals(200, response.statusCode(), response.body());
        JsonNode result = new ObjectMapper().readTree(response.body());
        assertEquals(9, result.at("/richQueues/0/hitCount/filtered").asInt());
        JsonNode rows = result.get("issueRows");
        List<String> keys = new ArrayList<>();
        rows.forEach(row -> keys.add(row.get("key").asText()));
        // The order is priority descending: WEB-5 (Highest); the High ones 13, 8, 2 and 1 by key
        // descending, with WEB-10 dropped as neither Bug nor Story; the Medium ones 12, 11 and 6;
        // then 9 (Lowest).
        assertEquals(List.of("WEB-5", "WEB-13", "WEB-8", "WEB-2", "WEB-1", "WEB-12", "WEB-11", "WEB-6", "WEB-9"), keys);
        // Index 3 of the list above is WEB-2.
        JsonNode web2 = rows.get(3);
        assertEquals("Guest checkout", web2.at("/fields/summary").asText());
        assertEquals(8, web2.at("/values/customfield_10103/value").asInt());
        // Time spent comes back in seconds: 36 hours is 36 × 3600 = 129600.
        assertEquals((16 + 20) * 3600, web2.at("/values/timespent/value").asInt());
        // Smart column 1 lists the matching clause numbers, and WEB-2, a Story, matches only
        // clause 2.
        assertEquals("[2]", web2.at("/smart/1").toString());
    }

    /** A rich filter without views shows the user's navigator columns (carol's are named in the sample data). */
    @Test
    void loadsTableOfUsersColumnsWithoutViews() throws Exception {
        // Created as carol, so the load below uses carol's columns; the id is read from the
        // response rather than assumed.
        HttpResponse<String> created = host().call("POST", "/rich-filters", "carol", "{\"name\":\"Plain\",\"jiraFilter\":10000}");
        String id = new ObjectMapper().readTree(created.body()).get("id").asText();
        // maximumRows 1 is enough, since the columns do not depend on the rows.
        HttpResponse<String> response = host().call("POST", "/gadgets/table/load-table", "carol",
                "{\"richFilterId\":\"" + id + "\",\"tableMode\":\"views\",\"maximumRows\":1}");
        assertEquals(200, response.statusCode(), response.body());
        List<String> columns = new ArrayList<>();
        new ObjectMapper().readTree(response.body()).at("/richViews/0/columns").forEach(c -> columns.add(c.get("fieldId").asText()));
        assertEquals(List.of("issuekey", "summary", "assignee", "status"), columns);
    }

    @Test
    void exportsXlsx() throws Exception {
        // The export is a GET with the request JSON URL-encoded into req, built here by hand.
        String req = URLEncoder.encode("{\"richFilterId\":\"1\",\"tableMode\":\"views\",\"richViewId\":1}", StandardCharsets.UTF_8);
        // The body is read as bytes because an XLSX file is a zip archive.
        HttpResponse<byte[]> xlsx = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(host().rest + "/gadgets/table/export?req=" + req))
                        .header("Authorization", "Basic YWRtaW46eA==").build(), // admin:x
                HttpResponse.BodyHandlers.ofByteArray());
        // On failure the body is decoded as text so that an error message can be read.
        assertEquals(200, xlsx.statusCode(), new String(xlsx.body(), StandardCharsets.UTF_8));
        // Only the shape of the file name is checked, two groups of six digits, so its digits may
        // differ from run to run.
        assertTrue(xlsx.headers().firstValue("Content-Disposition").orElseThrow()
                .matches("attachment; filename=\"rich-filter-results-\\d{6}-\\d{6}\\.xlsx\""));

        Map<String, Document> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx.body()))) {
            // getNextEntry answers null after the last entry, and readAllBytes reads only the
            // current entry, so each part is parsed on its own.
            for (ZipEntry entry; null != (entry = zip.getNextEntry()); ) {
                parts.put(entry.getName(), DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(zip.readAllBytes())));
            }
        }
        // Exactly 7 parts are expected, and every one must parse as XML or the loop above throws.
        assertEquals(7, parts.size(), parts.keySet().toString());
        Map<String, String> cells = new HashMap<>();
        // Keys each cell of the first sheet by its r reference, such as A1, with its text content
        // as the value.
        NodeList list = parts.get("xl/worksheets/sheet1.xml").getElementsByTagName("c");
        for (int i = 0; i < list.getLength(); ++i) {
            cells.put(((Element) list.item(i)).getAttribute("r"), list.item(i).getTextContent());
        }
        assertEquals(List.of("Key", "Summary", "Created", "Story Points", "Time Spent", "Fix Version/s", "T"),
                List.of(cells.get("A1"), cells.get("B1"), cells.get("C1"), cells.get("D1"), cells.get("E1"), cells.get("F1"), cells.get("G1")));
        // The header plus 14 issues ends at row 15; the absence of A16 shows that no extra row was
        // written.
        assertTrue(cells.containsKey("A15") && !cells.containsKey("A16"), cells.keySet().toString());
        // Row 6 is WEB-2: created 2026-01-08 11:00 (local time), 8 points, 36 h logged, fixed in 1.0, a Story.
        double created = ChronoUnit.DAYS.between(LocalDate.of(1899, 12, 30), LocalDate.of(2026, 1, 8)) + 11 / 24.0;
        // C6 is compared with the serial date built above: the days from 1899-12-30 to the created
        // day, plus 11/24 ≈ 0.458 for 11:00.
        assertEquals("WEB-2", cells.get("A6"));
        assertEquals("Guest checkout", cells.get("B6"));
        assertEquals(created, Double.parseDouble(cells.get("C6")), 1e-6);
        assertEquals(8, Double.parseDouble(cells.get("D6")));
        // Time spent is stored in days: 36 hours is 36 / 24 = 1.5.
        assertEquals(36 / 24.0, Double.parseDouble(cells.get("E6")), 1e-9);
        assertEquals("1.0", cells.get("F6"));
        assertEquals("Story", cells.get("G6"));
        // Row 2 is WEB-5, a Bug without Story Points.
        assertEquals("Bug", cells.get("G2"));
        // A missing Story Points value leaves no D2 cell at all rather than an empty one.
        assertFalse(cells.containsKey("D2"));
    }

    @Test
    void unlicensedExportAndMissingPdfPlugInAreRefused() throws Exception {
        // Stops the shared host before another host starts; host() would rebuild it if a later
        // test needed it.
        stop();
        // Started unlicensed and with the empty second argument, which gives both refusals checked
        // below.
        try (TestHost unlicensed = TestHost.start(false, "")) {
            String req = URLEncoder.encode("{\"richFilterId\":\"1\",\"tableMode\":\"views\",\"richViewId\":1}", StandardCharsets.UTF_8);
            HttpResponse<String> export = unlicensed.call("GET", "/gadgets/table/export?req=" + req, "admin", null);
            assertEquals(403, export.statusCode());
            assertEquals("{\"errorMessages\":[\"" + GadgetCalls.text("com.ixderix.qrf.license.error.license-missing",
                    GadgetCalls.text("com.ixderix.qrf.app.name")) + "\"]}", export.body());
            HttpResponse<String> pdf = unlicensed.call("GET", "/gadgets/table/export-pdf-table?req=" + req, "admin", null);
            assertEquals(403, pdf.statusCode());
            // The PDF export answers that the plug-in is not installed, instead of the licence
            // error the XLSX export gives.
            assertEquals("{\"errorMessages\":[\"" + GadgetCalls.text("com.ixderix.qrf.plugin.not-installed",
                    GadgetCalls.text("com.ixderix.qrf.plugin.rfpdf.name")) + "\"]}", pdf.body());
        }
    }
}
