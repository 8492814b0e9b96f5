/*
 * Checks the time series chart, the created vs resolved chart and 1-D statistics over time series
 * against counts and hours from the sample. Before all tests, three time series are posted on the
 * shared rich filter: created count, resolved count, and hours spent on Bugs by created date.
 * Tests refer to them as 1, 2 and 3 in the timeSeries setting, matching the order they were
 * posted. Results are flattened with table into maps from interval label to per-series values.
 */
package com.ixderix.rf.web.rest.resource;

import static com.ixderix.rf.web.rest.resource.GadgetCalls.h;
import static com.ixderix.rf.web.rest.resource.GadgetCalls.table;
import static com.ixderix.rf.web.rest.resource.GadgetCalls.text;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The time series chart, created vs resolved and 1-D statistics over time series, on project WEB of the sample.
 * Created: Jan WEB-1, 2, 3, 4, 12; Feb 5, 6, 7; Mar 8, 9. Resolved: Jan WEB-1, 12; Feb 2, 3, 4; Mar 8, 9.
 */
class GadgetTimeChartsResourcesTest {
    /**
     * January to March 2026, month by month, shared by the loads that chart the first quarter.
     */
    private static final String Q1_MONTHLY =
            "\"rangeType\":\"betweenDates\",\"startDate\":\"2026-01-01\",\"endDate\":\"2026-03-31\",\"frequency\":\"monthly\"";

    private static GadgetCalls calls;
    private static String total;

    @BeforeAll
    static void start() throws Exception {
        calls = new GadgetCalls(true);
        total = text("com.ixderix.qrf.axis.label.total.text");
        // Posting order fixes the numbers the tests use: Created is 1, Resolved is 2 and Bugs is
        // 3.
        for (String series : new String[] {"\"label\":\"Created\",\"series\":\"created\",\"value\":\"count\",\"jql\":\"\"",
                "\"label\":\"Resolved\",\"series\":\"resolutiondate\",\"value\":\"count\",\"jql\":\"\"",
                "\"label\":\"Bugs\",\"series\":\"created\",\"value\":\"sum:timespent\",\"jql\":\"issuetype = Bug\""}) {
            HttpResponse<String> created = calls.host.call("POST", "/rich-filters/" + calls.rf + "/time-series", "admin",
                    "{\"color\":\"#0052CC\"," + series + "}");
            assertEquals(201, created.statusCode(), created.body());
        }
    }

    @AfterAll
    static void stop() {
        calls.close();
    }

    @Test
    void timeSeriesChartCountsCreatedAndResolvedPerMonth() throws Exception {
        // Created and resolved per month are 5 and 2 in January, 3 and 3 in February, 2 and 2 in
        // March, giving totals of 10 and 7.
        JsonNode result = calls.load("time-series-chart/load-time-series",
                "\"timeSeries\":\"1-2\",\"axisType\":\"issue-count\",\"displayType\":\"count\"," + Q1_MONTHLY);
        assertEquals(Map.of("January 2026", asList(5d, 2d), "February 2026", asList(3d, 3d), "March 2026", asList(2d, 2d),
                total, asList(10d, 7d)), table(result.get("intervals"), result.get("values")));
    }

    /** Hours logged on bugs by month created: Jan WEB-1 7.5, 12 none; Feb 5 6; Mar 8 2.5, 9 none; none before. */
    @Test
    void timeSeriesChartAccumulatesTheTimeSpentOnBugs() throws Exception {
        // The total display type accumulates: January 7.5, February 7.5 + 6 = 13.5, March 13.5 +
        // 2.5 = 16. The total row equals the last running value, and the initial row is null since
        // nothing was logged before the range.
        JsonNode result = calls.load("time-series-chart/load-time-series",
                "\"timeSeries\":\"3\",\"axisType\":\"time-tracking\",\"displayType\":\"total\"," + Q1_MONTHLY);
        assertEquals(Map.of("January 2026", asList(h(7.5)), "February 2026", asList(h(13.5)), "March 2026", asList(h(16)),
                text("com.ixderix.qrf.axis.label.initial.text"), asList((Double) null), total, asList(h(16))),
                table(result.get("intervals"), result.get("values")));
    }

    @Test
    void stats1dCountsTimeSeriesPerMonth() throws Exception {
        // Expects the same numbers as the time series chart, so the two gadgets must agree.
        JsonNode result = calls.load("one-d-stats/load-1d-statistics",
                "\"statType\":\"time-series\",\"timeSeries\":\"1-2\"," + Q1_MONTHLY);
        assertEquals(Map.of("January 2026", asList(5d, 2d), "February 2026", asList(3d, 3d), "March 2026", asList(2d, 2d),
                total, asList(10d, 7d)), table(result.get("statAxis"), result.get("values")));
    }

    /**
     * Weeks from Monday 5 January: WEB-1, 12, 2, 3, 4 created and WEB-12 resolved in the first, WEB-1 resolved on the 20th.
     * The closing Monday, 2 February, starts a February week, yet all shown weeks are January's.
     */
    @Test
    void createdVsResolvedCountsPerWeekWithTheUnresolvedTrend() throws Exception {
        // Weekly from Monday 5 January to Sunday 1 February, which is four whole weeks.
        JsonNode result = calls.load("created-vs-resolved/load-cvsr", "\"mode\":\"default\",\"displayType\":\"count\","
                + "\"rangeType\":\"betweenDates\",\"startDate\":\"2026-01-05\",\"endDate\":\"2026-02-01\",\"frequency\":\"weekly\"");
        assertEquals(asList("Created", "Resolved", text("com.ixderix.qrf.gadget.created-vs-resolved.unresolved-trend.name")),
                result.get("series").findValuesAsText("labelText"));
        // The trend is created minus resolved for each week: 5 − 1 = 4 in W2 and 0 − 1 = −1 in W4.
        // Weeks with no activity stay null rather than 0, and the totals are 5, 2 and 3.
        assertEquals(Map.of("W2, 2026-01-05", asList(5d, 1d, 4d), "W3, 2026-01-12", asList(null, null, null),
                "W4, 2026-01-19", asList(null, 1d, -1d), "W5, 2026-01-26", asList(null, null, null), total, asList(5d, 2d, 3d)),
                table(result.get("intervals"), result.get("values")));
        // All four weeks fall in January, so a single coarse label covers them.
        assertEquals(asList("Jan 2026"), result.get("intervals").get("coarseItems").findValuesAsText("label"));
    }

    @Test
    void validateConfigReportsEachBadSetting() throws Exception {
        assertEquals("200 []", calls.validate("time-series-chart", "timeSeries=1-2&valueType=issue-count&frequency=monthly"
                + "&rangeType=intervals&duration=6&direction=past&displayType=count"));
        // timeSeries 1-9 reaches past the three posted series and is named together with the
        // hourly frequency.
        assertEquals("400 [frequency, timeSeries]", calls.validate("time-series-chart",
                "timeSeries=1-9&valueType=issue-count&frequency=hourly&rangeType=intervals&duration=6&direction=past"));
        assertEquals("200 []", calls.validate("one-d-stats",
                "statType=time-series&timeSeries=1-2&frequency=monthly&rangeType=intervals&duration=6&direction=past"));
        // Default mode validates without any date field settings.
        assertEquals("200 []", calls.validate("created-vs-resolved", "cVsRMode=default&frequency=weekly&rangeType=intervals&duration=12"));
        // In advanced mode, an end date field equal to the start field is named under
        // endDateFieldId, next to the hourly frequency.
        assertEquals("400 [endDateFieldId, frequency]", calls.validate("created-vs-resolved", "cVsRMode=advanced"
                + "&startDateFieldId=created&endDateFieldId=created&frequency=hourly&rangeType=intervals&duration=12"));
    }
}
