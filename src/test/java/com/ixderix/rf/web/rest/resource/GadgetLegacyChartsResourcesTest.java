/*
 * Checks the legacy pie chart and date bar chart gadgets end to end over REST. One GadgetCalls is
 * opened before all tests and closed after them, and each test sends a load, validate or export
 * request through it. Load results are flattened by table into maps from row label to a list of
 * values, and compared with counts worked out by hand from the sample issues. Labels such as the
 * other and total rows are taken from text by key instead of being written out.
 */
package com.ixderix.rf.web.rest.resource;

import static com.ixderix.rf.web.rest.resource.GadgetCalls.h;
import static com.ixderix.rf.web.rest.resource.GadgetCalls.table;
import static com.ixderix.rf.web.rest.resource.GadgetCalls.text;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The legacy pie chart and date bar chart gadgets over REST, on project WEB of the sample. */
class GadgetLegacyChartsResourcesTest {
    /**
     * Shared by every test here; it is created once in start and closed in stop.
     */
    private static GadgetCalls calls;

    @BeforeAll
    static void start() throws Exception {
        // The PDF export tests build GadgetCalls without the empty second argument and do get
        // PDFs; with it, the export is refused as not installed, which pdfExportNeedsThePdfPlugin
        // relies on.
        calls = new GadgetCalls(true, "");
    }

    @AfterAll
    static void stop() {
        calls.close();
    }

    /**
     * Severity: Major WEB-1, 8, 12; Critical 5; Trivial 9; none on the other 9. Past 3 slices the rest is "other";
     * beside each count its share of all 14 (to 3 decimals).
     */
    @Test
    void pieChartCountsIssuesPerSeverityWithTheSmallestInOther() throws Exception {
        // With slices 3, None (9) and Major (3) keep their own slices, and Critical and Trivial (1
        // each) merge into other with 2. The shares are 3/14 ≈ .214, 2/14 ≈ .143 and 9/14 ≈ .643.
        JsonNode result = calls.load("pie-chart/load-pie-chart",
                "\"statType\":\"customfield_10100\",\"statValues\":\"count\",\"slices\":\"3\"");
        // Each row lists the count and then the share twice; Map equality ignores row order, so
        // only the contents are checked.
        assertEquals(Map.of("Major", asList(3d, .214, .214), text("com.ixderix.qrf.axis.label.other.text"),
                asList(2d, .143, .143), "None", asList(9d, .643, .643)), table(result.get("statAxis"), result.get("values")));
        // The merged slices are listed separately in otherAxis, in this order.
        assertEquals(asList("Critical", "Trivial"), result.get("otherAxis").findValuesAsText("labelText"));
        // The total counts all 14 issues, the 9 without a severity included.
        assertEquals(14, result.get("total").get("value").asInt());
    }

    /** Resolved per month with hours logged: Jan WEB-1 7.5, 12; Feb 2 36, 3 10, 4 7; Mar 8 2.5, 9; all "Done". */
    @Test
    void dateBarChartSumsTimeSpentPerResolvedMonth() throws Exception {
        JsonNode result = calls.load("date-bar-chart/load-date-bar-chart", "\"dateFieldId\":\"resolutiondate\","
                + "\"statValues\":\"sum:timespent\",\"splitType\":\"status_category\",\"rangeType\":\"betweenDates\","
                + "\"startDate\":\"2026-01-01\",\"endDate\":\"2026-03-31\",\"frequency\":\"monthly\"");
        String total = text("com.ixderix.qrf.axis.label.total.text");
        assertEquals(asList("Done", total), result.get("slices").findValuesAsText("labelText"));
        // Each month lists the Done slice and then the total, which are equal because Done is the
        // only slice: February is 36 + 10 + 7 = 53 hours, and the total row is 7.5 + 53 + 2.5 =
        // 63.
        assertEquals(Map.of("January 2026", asList(h(7.5), h(7.5)), "February 2026", asList(h(53), h(53)),
                "March 2026", asList(h(2.5), h(2.5)), total, asList(h(63), h(63))),
                table(result.get("intervals"), result.get("values")));
    }

    @Test
    void validateConfigReportsEachBadSetting() throws Exception {
        assertEquals("200 []", calls.validate("pie-chart", "statType=components&statValues=count&slices=5"));
        // Both bad settings are reported in one answer, not only the first one found.
        assertEquals("400 [slices, statValues]", calls.validate("pie-chart", "statType=components&statValues=workratio&slices=1"));
        assertEquals("200 []", calls.validate("date-bar-chart", "dateFieldId=resolutiondate&frequency=weekly"
                + "&rangeType=intervals&duration=10&direction=past&statValues=count&highlight=status_category"));
        // duedate and highlight none pass here; only hourly and workratio are named.
        assertEquals("400 [frequency, statValues]", calls.validate("date-bar-chart", "dateFieldId=duedate&frequency=hourly"
                + "&rangeType=intervals&duration=10&direction=past&statValues=workratio&highlight=none"));
    }

    /** PDF export needs the PDF reports plug-in, which is not installed. */
    @Test
    void pdfExportNeedsThePdfPlugin() throws Exception {
        HttpResponse<String> response = calls.host.call("GET", "/gadgets/pie-chart/export-pie-chart?req="
                + URLEncoder.encode(calls.request("\"statType\":\"statuses\",\"statValues\":\"count\""), StandardCharsets.UTF_8),
                "admin", null);
        // Status and body are joined into one string so that a failure shows both; the message
        // names the plug-in through a nested text lookup.
        assertEquals("403 {\"errorMessages\":[\"" + text("com.ixderix.qrf.plugin.not-installed", text("com.ixderix.qrf.plugin.rfpdf.name")) + "\"]}",
                response.statusCode() + " " + response.body());
    }
}
