/*
 * Exercises worklog statistics served to gadgets. Each test sends a JSON fragment of chart options
 * through one shared GadgetCalls instance and compares the per-row values it returns with sums
 * worked out by hand from the sample worklogs listed below. The instance and the total-row label
 * are set up once before all tests and closed after them, so every test runs against the same
 * host.
 */
package com.ixderix.rf.web.rest.resource;

import static com.ixderix.rf.web.rest.resource.GadgetCalls.h;
import static com.ixderix.rf.web.rest.resource.GadgetCalls.text;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Worklog statistics through the time-tracking sibling. Worklogs of project WEB in the sample (hours): bob WEB-1 3
 * (Jan 12) and 4.5 (Jan 19), WEB-2 16 (Jan 20), WEB-4 7 (Feb 16), WEB-6 12 and 6 (Mar 3, 10), WEB-13 8 (May 20);
 * carol WEB-2 20 (Feb 10), WEB-3 10 (Jan 28), WEB-5 4 and 2 (Feb 4, 5), WEB-8 2.5 (Mar 5), WEB-13 4 (Jun 1),
 * WEB-14 5 (Jun 2).
 */
class GadgetWorklogStatsTest {
    /**
     * The fragment ends with a comma so that a statValues fragment can be appended to it directly.
     */
    private static final String AUTHOR = "\"statType\":\"qoti:ttd:worklog:author\",";
    /**
     * This fragment has no trailing comma, so callers add one before any further field.
     */
    private static final String TIME_SPENT = "\"statValues\":\"qoti:ttd:worklog:sum:timespent\"";
    private static GadgetCalls calls;
    private static String total;

    @BeforeAll
    static void start() throws Exception {
        calls = new GadgetCalls(true);
        // The expected maps key the total row by this localised label.
        total = text("com.ixderix.qrf.axis.label.total.text");
    }

    @AfterAll
    static void stop() {
        calls.close();
    }

    @Test
    void statisticValuesListTheWorklogValues() throws Exception {
        // The admin user fetches the list of statistic values, and both worklog keys must appear
        // among its "key" fields.
        JsonNode values = GadgetCalls.JSON.readTree(calls.host.call("GET", "/fields-info/statistic-values", "admin", null).body());
        assertTrue(values.findValuesAsText("key").containsAll(List.of("qoti:ttd:worklog:sum:timespent", "qoti:ttd:worklog:count")),
                values.toString());
    }

    @Test
    void stats1dSumsTimeSpentAndCountsWorklogsPerAuthor() throws Exception {
        // Bob: 3 + 4.5 + 16 + 7 + 12 + 6 + 8 = 56.5 hours over 7 worklogs. Carol: 20 + 10 + 4 + 2
        // + 2.5 + 4 + 5 = 47.5 hours over 7 worklogs. The total row is 104 hours and 14 worklogs,
        // and the row for issues without worklogs carries nulls for both values.
        assertEquals(Map.of("Bob Builder", asList(h(56.5), 7d), "Carol Chen", asList(h(47.5), 7d),
                text("com.ixderix.qrf.axis.label.no-worklogs.text"), asList(null, null), total, asList(h(104), 14d)),
                calls.stats1d(AUTHOR + "\"statValues\":\"qoti:ttd:worklog:sum:timespent-qoti:ttd:worklog:count\""));
    }

    @Test
    void aWorklogClauseInTheWorkingQueryKeepsItsWorklogs() throws Exception {
        // Only Carol's worklogs of at least 4 hours remain: 20 + 10 + 4 + 4 + 5 = 43. Her 2 and
        // 2.5 hour logs and all of Bob's drop out. The triple backslash yields an escaped quote
        // inside the JSON string that wraps the inner query.
        assertEquals(Map.of("Carol Chen", asList(h(43)), total, asList(h(43))), calls.stats1d(AUTHOR + TIME_SPENT
                + ",\"workingQuery\":\"Worklogs ~ \\\"worklogAuthor = carol AND worklogTimeSpent >= 4h\\\"\""));
    }

    /** Bob logged on the Bug WEB-1, so the slices of the split by Bug and by Bob's worklogs overlap. */
    @Test
    void flexiChartBySmartFiltersReportsOverlappingSlices() throws Exception {
        String rf = "/rich-filters/" + calls.rf;
        List<String> ids = new ArrayList<>();
        // Each row is a smart filter name followed by its clause queries.
        for (String[] sf : new String[][] {{"Resolution", "resolution is EMPTY", "resolution is not EMPTY"},
                {"Kind", "issuetype = Bug", "Worklogs ~ \\\"worklogAuthor = bob\\\""}}) {
            String id = GadgetCalls.JSON.readTree(calls.host.call("POST", rf + "/smart-filters", "admin",
                    "{\"name\":\"" + sf[0] + "\",\"labels\":true,\"colors\":true}").body()).get("id").asText();
            ids.add(id);
            // The loop starts at 1 to skip the name, and the index doubles as the clause label.
            for (int i = 1; i < sf.length; i++) {
                assertEquals(201, calls.host.call("POST", rf + "/smart-filters/" + id + "/clauses", "admin",
                        "{\"label\":\"" + i + "\",\"color\":\"#ff0000\",\"jql\":\"" + sf[i] + "\"}").statusCode());
            }
        }
        // The first smart filter gives the bars and the second splits each bar. An issue matched
        // by both "Kind" clauses is therefore counted in two slices.
        JsonNode result = calls.load("flexi-charts/load-flexi-chart", "\"statType\":\"smart:" + ids.get(0) + "\"," + TIME_SPENT
                + ",\"layout\":\"stacked-bar\",\"splitStatType\":\"smart:" + ids.get(1) + "\"");
        assertTrue(result.at("/slices/hasOverlap").asBoolean(), result.get("slices").toString());
    }

    @Test
    void dateMapperSumsTimeSpentPerWorklogStartMonth() throws Exception {
        // Monthly sums: January 3 + 4.5 + 16 + 10 = 33.5, February 7 + 20 + 4 + 2 = 33, March 12 +
        // 6 + 2.5 = 20.5, April has no worklogs and so a null, May 8, June 4 + 5 = 9, together
        // 104.
        assertEquals(Map.of("January 2026", asList(h(33.5)), "February 2026", asList(h(33)), "March 2026", asList(h(20.5)),
                "April 2026", asList((Double) null), "May 2026", asList(h(8)), "June 2026", asList(h(9)), total, asList(h(104))),
                calls.stats1d("\"statType\":\"date:qoti:ttd:worklog:start\"," + TIME_SPENT + ",\"rangeType\":\"betweenDates\","
                        + "\"startDate\":\"2026-01-01\",\"endDate\":\"2026-06-30\",\"frequency\":\"monthly\""));
    }
}
