/*
 * Checks the 1-D statistics, 2-D statistics and flexi chart gadgets end to end against numbers
 * worked out by hand from the sample issues. One GadgetCalls and the total label are set up before
 * all tests and shared. Most assertions flatten a load result with stats1d or table into a map
 * from row label to per-column values; null is expected where a cell holds no issues. Further
 * tests cover config validation, an export without a layout, and the licence error of each load
 * endpoint on an unlicensed host.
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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The 1-D statistics, 2-D statistics and flexi chart gadgets over REST. Project WEB of the sample: priorities
 * Highest WEB-5; High WEB-1, 2, 8, 10, 13; Medium WEB-3, 6, 11, 12, 14; Low WEB-4, 7; Lowest WEB-9. Hours logged:
 * WEB-1 7.5, 2 36, 3 10, 4 7, 5 6, 6 18, 8 2.5, 13 12, 14 5; story points: WEB-2 8, 6 5, 11 13, 13 8.
 */
class GadgetStatsResourcesTest {
    /**
     * No test in this class posts data through it, so the shared sample stays as the class comment
     * describes.
     */
    private static GadgetCalls calls;
    /**
     * Looked up once; the total row and the total column are keyed by this text.
     */
    private static String total;

    @BeforeAll
    static void start() throws Exception {
        calls = new GadgetCalls(true);
        total = text("com.ixderix.qrf.axis.label.total.text");
    }

    @AfterAll
    static void stop() {
        calls.close();
    }

    @Test
    void stats1dSumsHitsTimeSpentAndANumberFieldPerPriority() throws Exception {
        // The columns are count, hours spent and the sum of customfield_10103. High (WEB-1, 2, 8,
        // 10, 13) gives 5 issues, 7.5 + 36 + 2.5 + 12 = 58 hours and 8 + 8 = 16. Medium gives 10 +
        // 18 + 5 = 33 hours and 5 + 13 = 18. An empty sum is expected as 0, not null, as Lowest
        // shows.
        assertEquals(Map.of("Highest", asList(1d, h(6), 0d), "High", asList(5d, h(58), 16d),
                "Medium", asList(5d, h(33), 18d), "Low", asList(2d, h(7), 0d), "Lowest", asList(1d, 0d, 0d),
                total, asList(14d, h(104), 34d)),
                calls.stats1d("\"statType\":\"priorities\",\"statValues\":\"count-sum:timespent-sum:customfield_10103\""));
    }

    /** Issues per value of custom fields of each kind and of the labels (none: WEB-3, 4, 7, 8, 11, 12, 14). */
    @Test
    void stats1dCountsIssuesPerCustomFieldValue() throws Exception {
        // One expected map per statType; each has a None row for issues without a value and a
        // total of 14. For customfield_10103, the value 8 has WEB-2 and 13, and None is 10. The
        // label counts add up to 9 over 7 labelled issues, so an issue with several labels is
        // counted once under each label.
        Map<String, Map<String, List<Double>>> expected = Map.of(
                "customfield_10100", Map.of("Critical", asList(1d), "Major", asList(3d), "Trivial", asList(1d),
                        "None", asList(9d), total, asList(14d)),
                "customfield_10101", Map.of("Windows", asList(1d), "macOS", asList(1d), "Android", asList(1d),
                        "iOS", asList(2d), "None", asList(11d), total, asList(14d)),
                "customfield_10102", Map.of("Europe", asList(1d), "Europe-France", asList(1d),
                        "Europe-Germany", asList(1d), "America-USA", asList(1d), "Asia-Japan", asList(1d),
                        "None", asList(9d), total, asList(14d)),
                "customfield_10103", Map.of("5", asList(1d), "8", asList(2d), "13", asList(1d), "None", asList(10d),
                        total, asList(14d)),
                "customfield_10104", Map.of("2026-02-27", asList(1d), "2026-06-01", asList(1d),
                        "2026-08-15", asList(1d), "None", asList(11d), total, asList(14d)),
                "customfield_10107", Map.of("Ada Admin", asList(2d), "Bob Builder", asList(1d),
                        "Carol Chen", asList(2d), "None", asList(9d), total, asList(14d)),
                "labels", Map.of("checkout", asList(1d), "mobile", asList(1d), "payments", asList(1d),
                        "performance", asList(1d), "regression", asList(1d), "tech-debt", asList(1d), "ui", asList(3d),
                        "None", asList(7d), total, asList(14d)));
        // The key is passed as the message, so a failure names the field whose counts differ.
        for (Map.Entry<String, Map<String, List<Double>>> e : expected.entrySet()) {
            assertEquals(e.getValue(), calls.stats1d("\"statType\":\"" + e.getKey() + "\",\"statValues\":\"count\""), e.getKey());
        }
    }

    @Test
    void stats1dCountsIssuesPerCreatedMonth() throws Exception {
        // June 2026 still gets a row because it lies inside the range, but it holds a single null
        // since nothing was created then; the months sum to 5 + 3 + 2 + 2 + 2 = 14.
        assertEquals(Map.of("January 2026", asList(5d), "February 2026", asList(3d), "March 2026", asList(2d),
                "April 2026", asList(2d), "May 2026", asList(2d), "June 2026", asList((Double) null), total, asList(14d)),
                calls.stats1d("\"statType\":\"date:created\",\"statValues\":\"count\",\"rangeType\":\"betweenDates\","
                        + "\"startDate\":\"2026-01-01\",\"endDate\":\"2026-06-30\",\"frequency\":\"monthly\""));
    }

    /** Status per issue: Open WEB-7, 11; To Do 10; In Progress 5, 13, 14; In Review 6; Resolved 3, 8; Done 1, 2, 4, 9, 12. */
    @Test
    void stats2dCountsIssuesPerStatusAndPriority() throws Exception {
        // Rows are statuses and columns are priorities plus total; the yAxis setting chooses the
        // rows.
        JsonNode result = calls.load("two-d-stats/load-2d-statistics",
                "\"xAxis\":\"priorities\",\"yAxis\":\"statuses\",\"statValues\":\"count\"");
        // Columns run from Highest to Lowest and then total, and the value lists below are read by
        // index in this order.
        assertEquals(asList("Highest", "High", "Medium", "Low", "Lowest", total),
                result.get("columns").findValuesAsText("labelText"));
        // For example, Done holds WEB-1 and 2 (High), 12 (Medium), 4 (Low) and 9 (Lowest), giving
        // null, 2, 1, 1, 1 and 5; the status totals add up to 14.
        assertEquals(Map.of("Open", asList(null, null, 1d, 1d, null, 2d), "To Do", asList(null, 1d, null, null, null, 1d),
                "In Progress", asList(1d, 1d, 1d, null, null, 3d), "In Review", asList(null, null, 1d, null, null, 1d),
                "Resolved", asList(null, 1d, 1d, null, null, 2d), "Done", asList(null, 2d, 1d, 1d, 1d, 5d),
                total, asList(1d, 5d, 5d, 2d, 1d, 14d)), table(result.get("rows"), result.get("values")));
    }

    /**
     * Split by resolution, a row per slice: bob's unresolved WEB-6, 13, resolved 1, 2, 4, 12; carol's unresolved
     * 5, 10, 14, resolved 3, 8; the unassigned ones logged nothing.
     */
    @Test
    void flexiChartSplitsTimeSpentPerAssigneeByResolution() throws Exception {
        // Flattened rows are the resolution slices; columns are the assignees plus total.
        JsonNode result = calls.load("flexi-charts/load-flexi-chart", "\"statType\":\"assignees\","
                + "\"statValues\":\"sum:timespent\",\"layout\":\"stacked-bar\",\"splitStatType\":\"resolved\"");
        assertEquals(asList("Bob Builder", "Carol Chen", "Unassigned", total),
                result.get("statAxis").findValuesAsText("labelText"));
        // Bob unresolved is 18 + 12 = 30 and resolved is 7.5 + 36 + 7 = 50.5; Carol unresolved is
        // 6 + 5 = 11 and resolved is 10 + 2.5 = 12.5. Unassigned is 0, and the totals are 41 + 63
        // = 104.
        assertEquals(Map.of(text("com.ixderix.qrf.axis.split.unresolved.label"), asList(h(30), h(11), 0d, h(41)),
                text("com.ixderix.qrf.axis.split.resolved.label"), asList(h(50.5), h(12.5), 0d, h(63)),
                total, asList(h(80.5), h(23.5), 0d, h(104))), table(result.get("slices"), result.get("values")));
    }

    /** Created per month by status category: Jan WEB-1, 2, 3, 4, 12; Feb 5, 6, 7; Mar 8, 9; Apr 10, 11; May 13, 14. */
    @Test
    void flexiChartCountsCreatedIssuesPerMonthByStatusCategory() throws Exception {
        // Buckets created dates by month from January to May and stacks the counts by status
        // category.
        JsonNode result = calls.load("flexi-charts/load-flexi-chart", "\"dateFieldId\":\"created\","
                + "\"statValues\":\"count\",\"layout\":\"stacked\",\"splitStatType\":\"status_category\","
                + "\"rangeType\":\"betweenDates\",\"startDate\":\"2026-01-01\",\"endDate\":\"2026-05-31\",\"frequency\":\"monthly\"");
        assertEquals(asList("To Do", "In Progress", "Done", total), result.get("slices").findValuesAsText("labelText"));
        // Open counts as To Do, In Review as In Progress, and Resolved as Done. So February's
        // WEB-5, 6 and 7 give 1 To Do and 2 In Progress, and the slice totals are 3, 4 and 7,
        // adding up to 14.
        assertEquals(Map.of("January 2026", asList(null, null, 5d, 5d), "February 2026", asList(1d, 2d, null, 3d),
                "March 2026", asList(null, null, 2d, 2d), "April 2026", asList(2d, null, null, 2d),
                "May 2026", asList(null, 2d, null, 2d), total, asList(3d, 4d, 7d, 14d)),
                table(result.get("intervals"), result.get("values")));
    }

    /** Without a layout a 1-D flexi chart is the legacy one, also in its export. */
    @Test
    void flexiChartExportsWithoutALayout() throws Exception {
        // The request carries no layout field; only the status is asserted, with the body as the
        // failure message.
        HttpResponse<String> response = calls.host.call("GET", "/gadgets/flexi-charts/export-flexi-chart?req="
                + URLEncoder.encode(calls.request("\"statType\":\"priorities\",\"statValues\":\"count\""), StandardCharsets.UTF_8),
                "admin", null);
        assertEquals(200, response.statusCode(), response.body());
    }

    @Test
    void validateConfigReportsEachBadSetting() throws Exception {
        // num 10 and slices 5 pass; num 500 fails together with the unknown statType and
        // statValues.
        assertEquals("200 []", calls.validate("one-d-stats", "statType=statuses&statValues=count&num=10&slices=5"));
        assertEquals("400 [num, statType, statValues]", calls.validate("one-d-stats", "statType=bogus&statValues=x&num=500"));
        // With the other settings valid, only rf is named.
        assertEquals("400 [rf]", calls.validate("one-d-stats", "rf=99&statType=statuses&statValues=count"));
        // The validation takes xStatType and yStatType, while the 2-D load above uses xAxis and
        // yAxis.
        assertEquals("200 []", calls.validate("two-d-stats", "xStatType=priorities&yStatType=statuses&statValues=count"));
        assertEquals("400 [statValues, yStatType]", calls.validate("two-d-stats", "xStatType=priorities&yStatType=x&statValues=x"));
        assertEquals("200 []", calls.validate("flexi-charts", "statType=statuses&statValues=count&layout=pie&slices=10"));
        // An empty layout is reported as bad, alongside slices 500 and workratio.
        assertEquals("400 [layout, slices, statValues]",
                calls.validate("flexi-charts", "statType=statuses&statValues=workratio&layout=&slices=500"));
    }

    /** Unlicensed, every load ends in the plug-in's licence error. */
    @Test
    void loadsNeedALicence() throws Exception {
        // A separate unlicensed GadgetCalls, closed on exit, leaves the shared licensed one as it
        // was.
        try (GadgetCalls unlicensed = new GadgetCalls(false)) {
            for (String path : List.of("one-d-stats/load-1d-statistics", "two-d-stats/load-2d-statistics",
                    "flexi-charts/load-flexi-chart", "pie-chart/load-pie-chart", "date-bar-chart/load-date-bar-chart",
                    "time-series-chart/load-time-series", "created-vs-resolved/load-cvsr")) {
                // The same minimal request goes to all seven load paths, the time charts included.
                HttpResponse<String> response = unlicensed.host.call("POST", "/gadgets/" + path, "admin",
                        unlicensed.request("\"workingQuery\":\"\""));
                // The app's own licence-missing message is expected here, not the sibling's
                // unlicensed one; the path is the failure message.
                assertEquals("403 {\"errorMessages\":[\"" + text("com.ixderix.qrf.license.error.license-missing", text("com.ixderix.qrf.app.name")) + "\"]}",
                        response.statusCode() + " " + response.body(), path);
            }
        }
    }
}
