/*
 * Checks that the PDF exports of the counter, 1-D statistics and table gadgets carry the same text
 * that their load endpoints return. It builds the expected rows from each load and then looks for
 * them in the text PDFBox extracts from the export. A second test starts an unlicensed host and
 * expects its licence error instead of a PDF. Each test opens its own host and closes it with
 * try-with-resources.
 */
package com.ixderix.rf.web.rest.resource;

import static com.ixderix.rf.web.rest.resource.GadgetCalls.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import standin.TestHost;

/** Gadget PDF exports through the stand-in of the PDF reports sibling, on project WEB of the sample. */
class GadgetPdfExportTest {

    /** Each PDF's text holds the gadget's title and, row by row, the labels and values its load returns. */
    @Test
    void pdfsHoldTheTitleAndWhatTheLoadReturns() throws Exception {
        // One host serves the whole test; the same fields go to each load and to its export, so
        // both work from identical settings.
        try (GadgetCalls calls = new GadgetCalls(true)) {
            String counter = "\"gadgetTitle\":\"Web counter\",\"statValues\":\"count-sum:customfield_10103\"";
            JsonNode load = calls.load("counter/load-counter", counter);
            // Expected rows start with the title, then hold one row per value: the stat name and
            // its formatted text, joined by a single space to match the collapsed PDF text.
            List<String> rows = new ArrayList<>(List.of("Web counter"));
            for (int i = 0; i < load.get("values").size(); i++) {
                // statVals and values are paired by index, and the loop is bounded by the size of
                // values alone.
                rows.add(load.at("/statVals/" + i + "/name").asText() + " " + load.at("/values/" + i + "/text").asText());
            }
            assertHolds(pdfText(calls, "counter/export-counter", counter), rows);

            String stats = "\"gadgetTitle\":\"Web priorities\",\"statType\":\"priorities\",\"statValues\":\"count-sum:customfield_10103\"";
            load = calls.load("one-d-stats/load-1d-statistics", stats);
            rows = new ArrayList<>(List.of("Web priorities"));
            for (int i = 0; i < load.get("values").size(); i++) {
                // Each row is the priority label followed by the text of every cell in that row,
                // in order, separated by spaces.
                StringBuilder row = new StringBuilder(load.at("/statAxis/items/" + i + "/labelText").asText());
                load.get("values").get(i).forEach(cell -> row.append(' ').append(cell.get("text").asText()));
                rows.add(row.toString());
            }
            assertHolds(pdfText(calls, "one-d-stats/export-1d-statistics", stats), rows);

            // Adds a view with only the issue key column; the column post and the loads below
            // address it as view 1, so it must be the first view on this filter.
            assertEquals(201, calls.host.call("POST", "/rich-filters/" + calls.rf + "/rich-views", "admin", "{\"name\":\"Keys\"}").statusCode());
            assertEquals(201, calls.host.call("POST", "/rich-filters/" + calls.rf + "/rich-views/1/columns", "admin",
                    "{\"fieldId\":\"issuekey\"}").statusCode());
            // Loads up to 50 rows of that view to collect the issue keys in load order.
            List<String> keys = calls.load("table/load-table", "\"tableMode\":\"views\",\"richViews\":[1],\"maximumRows\":50")
                    .get("issueRows").findValuesAsText("key");
            // The table PDF must show its title and the keys in the same order as the load,
            // separated by single spaces once white space is collapsed.
            assertHolds(pdfText(calls, "table/export-pdf-table", "\"tableMode\":\"views\",\"richViewId\":1"),
                    List.of("Web: Issue Table", String.join(" ", keys)));
        }
    }

    /** The run's licence manager answers unlicensed, so the sibling refuses with its licence error. */
    @Test
    void unlicensedSiblingAnswersItsLicenceError() throws Exception {
        try (TestHost host = TestHost.start(false)) {
            // The request is only the empty object, yet the answer is still the licence error
            // rather than a settings error.
            HttpResponse<String> pdf = host.call("GET", "/gadgets/counter/export-counter?req=%7B%7D", "admin", null);
            assertEquals("403 {\"errorMessages\":[\"" + text("com.ixderix.qrf.license.error.unlicensed", "Rich Filters PDF Reports")
                    + "\"]}", pdf.statusCode() + " " + pdf.body());
        }
    }

    /** GETs the export of the request as admin; answers the PDF's text, white space made single spaces. */
    private static String pdfText(GadgetCalls calls, String path, String fields) throws Exception {
        // A byte-array body handler is used because the PDF is binary; host.call answers only
        // String bodies in these tests.
        HttpResponse<byte[]> pdf = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(calls.host.rest + "/gadgets/"
                + path + "?req=" + URLEncoder.encode(calls.request(fields), StandardCharsets.UTF_8)))
                .header("Authorization", "Basic YWRtaW46eA==").build(), HttpResponse.BodyHandlers.ofByteArray()); // admin:x
        // A missing Content-Type becomes an empty string, so the assertion fails with a readable
        // message instead of throwing.
        assertEquals("200 application/pdf", pdf.statusCode() + " " + pdf.headers().firstValue("Content-Type").orElse(""));
        try (PDDocument document = Loader.loadPDF(pdf.body())) {
            // Collapsing every run of white space, line breaks included, lets the expected rows
            // match however the PDF breaks its lines.
            return new PDFTextStripper().getText(document).replaceAll("\\s+", " ");
        }
    }

    /**
     * Each part only has to appear somewhere in the text, in any order and possibly overlapping;
     * the message prints the whole text so the missing part can be found.
     */
    private static void assertHolds(String text, List<String> parts) {
        parts.forEach(part -> assertTrue(text.contains(part), part + " not in: " + text));
    }
}
