package com.ixderix.rf.web.rest.resource;

import static com.ixderix.rf.web.rest.resource.GadgetCalls.text;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.util.UserManager;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import standin.TestHost;
import standin.index.SavedFilters;

/**
 * The service desk features with the service desk sibling installed, over a rich filter on "project = SUP" (7 issues).
 * The sample's SUP issues: SLA "Time to resolution" completed on SUP-1 (met, 8 h, stopped 2026-01-16), SUP-2 (met,
 * 1 h, 2026-02-02) and SUP-5 (breached, 16 h, 2026-05-06); components Billing SUP-1, 3, 4, 6, Accounts SUP-2, 5;
 * request types Refund SUP-1, Account help SUP-2, 5, Billing question SUP-3, 4; organizations ACME SUP-1, 4, Globex
 * SUP-2, 4, 5, Initech SUP-3; satisfaction 4 on SUP-1, 5 on SUP-2, 3 on SUP-5.
 */
class ServiceDeskResourcesTest {
    private static final double HOUR = 3_600_000;
    private static GadgetCalls calls;
    private static String total;

    /** The licensed host with the rich filter, started at first use (one stand-in host per JVM at a time). */
    private static GadgetCalls calls() throws Exception {
        if (null != calls) {
            return calls;
        }
        TestHost host = TestHost.start(true);
        total = text("com.ixderix.qrf.axis.label.total.text");
        ComponentAccessor.getComponent(SavedFilters.class).add(new SearchRequest(new JqlQueryParser().parseQuery("project = SUP"),
                ComponentAccessor.getComponent(UserManager.class).getUserByName("admin"), "Support", null, 10100L));
        calls = new GadgetCalls(host, 10100);
        return calls;
    }

    private static TestHost host() throws Exception {
        return calls().host;
    }

    @AfterAll
    static void stop() {
        if (null != calls) {
            calls.close();
            calls = null;
        }
    }

    private static Map<String, List<Double>> stats1d(String statType, String statValues) throws Exception {
        return calls().stats1d("\"statType\":\"" + statType + "\",\"statValues\":\"" + statValues + "\"");
    }

    @Test
    void slaFieldsListTheSlaField() throws Exception {
        assertEquals("[{\"id\":\"customfield_10200\",\"name\":\"Time to resolution\"}]",
                host().call("GET", "/fields-info/sla-fields", "admin", null).body());
    }

    /** Met count, breached share of the completed ones and average elapsed time, per component. */
    @Test
    void stats1dTalliesTheSlaPerComponent() throws Exception {
        Map<String, List<Double>> stats = stats1d("components", "sla:count:met:customfield_10200"
                + "-sla:percent:breached:customfield_10200-sla:average:customfield_10200");
        assertEquals(Map.of("Accounts", asList(1d, 0.5, 8.5 * HOUR), "Billing", asList(1d, 0d, 8 * HOUR),
                "No component", asList(null, null, null), total, asList(2d, 0.333, 25 * HOUR / 3)), stats);
    }

    @Test
    void stats1dCountsIssuesPerRequestType() throws Exception {
        Map<String, List<Double>> stats = stats1d("qrf:sdd.gcreq:customfield_10201", "count");
        assertEquals(Map.of("Account help", asList(2d), "Billing question", asList(2d), "Refund", asList(1d), "None", asList(2d),
                total, asList(7d)), stats);
    }

    /** SUP-4 is of two organizations; its satisfaction is not given. */
    @Test
    void stats1dCountsIssuesAndAveragesSatisfactionPerOrganization() throws Exception {
        Map<String, List<Double>> stats = stats1d("qrf:sdd.org:customfield_10202", "count-qoti:sdd:request_feedback:avg:customfield_10204");
        assertEquals(Map.of("ACME", asList(2d, 4d), "Globex", asList(3d, 4d), "Initech", asList(1d, null),
                "None", asList(2d, null), total, asList(7d, 4d)), stats);
    }

    @Test
    void stats1dCountsIssuesPerSlaStopMonth() throws Exception {
        Map<String, List<Double>> stats = stats1d("date:sla:done:stop:customfield_10200\",\"rangeType\":\"betweenDates\","
                + "\"startDate\":\"2026-01-01\",\"endDate\":\"2026-06-30\",\"frequency\":\"monthly", "count");
        assertEquals(Map.of("January 2026", asList(1d), "February 2026", asList(1d), "March 2026", asList((Double) null),
                "April 2026", asList((Double) null), "May 2026", asList(1d), "June 2026", asList((Double) null), total, asList(3d)),
                stats);
    }

    /** The satisfaction field shows the rating; the special columns its comment and date. */
    @Test
    void tableShowsTheSatisfactionOfEachIssue() throws Exception {
        host().call("POST", "/rich-filters/1/rich-views", "admin", "{\"name\":\"Satisfaction\"}");
        for (String column : List.of("{\"fieldId\":\"customfield_10204\"}", "{\"specialColumnTypeId\":\"satisfaction-comment\"}",
                "{\"specialColumnTypeId\":\"satisfaction-date\"}")) {
            assertEquals(201, host().call("POST", "/rich-filters/1/rich-views/1/columns", "admin", column).statusCode());
        }
        Map<String, String> rows = new HashMap<>();
        for (JsonNode row : calls().load("table/load-table", "\"tableMode\":\"views\",\"richViews\":[1]").get("issueRows")) {
            rows.put(row.get("key").asText(), row.at("/fields/customfield_10204").asText() + " "
                    + row.at("/special/satisfaction-comment/content").asText() + " " + row.at("/special/satisfaction-date/date").asText());
        }
        assertEquals(Map.of("SUP-1", "4/5 The refund came the next day Jan 17, 2026", "SUP-2", "5/5 Fixed within the hour Feb 2, 2026",
                "SUP-3", "  ", "SUP-4", "  ", "SUP-5", "3/5 Took two days May 8, 2026", "SUP-6", "  ", "SUP-7", "  "), rows);
    }

    /** Unlicensed, the sibling's licence check hides the SLA fields. */
    @Test
    void unlicensedHidesTheSlaFields() throws Exception {
        stop();
        try (TestHost unlicensed = TestHost.start(false)) {
            assertEquals("[]", unlicensed.call("GET", "/fields-info/sla-fields", "admin", null).body());
        }
    }
}
