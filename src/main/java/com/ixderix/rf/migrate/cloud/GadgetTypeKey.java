/*
 * Lists the gadget kinds the cloud export knows. Each kind has a lowercase, hyphenated string key,
 * which both the codehaus and fasterxml Jackson libraries write in place of the constant name.
 * fromGadgetXml maps a server gadget descriptor path to one of these constants and returns null
 * for any path it does not list, so callers must check for null before building a gadget from it.
 */
package com.ixderix.rf.migrate.cloud;

import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;

public enum GadgetTypeKey {
    CONTROLLER, ISSUES_TABLE, SIMPLE_COUNTERS, SMART_COUNTERS, SIMPLE_GAUGES, SMART_GAUGES, STATS_1D("stats1d"), STATS_2D("stats2d"), PIE_CHART,
    DATE_BAR_CHART, TIME_SERIES, CREATED_VS_RESOLVED("created-resolved");

    public final String key;

    private GadgetTypeKey(String key) {
        this.key = key;
    }

    private GadgetTypeKey() {
        // Derives the key from the constant name, so SMART_COUNTERS becomes smart-counters.
        // STATS_1D would become stats-1d and CREATED_VS_RESOLVED would become created-vs-resolved,
        // which is why those three pass an explicit key instead.
        this.key = this.toString().toLowerCase().replace('_', '-');
    }

    /**
     * Both annotations are present so that either Jackson library serializes the enum as this key
     * rather than as its name.
     */
    @JsonValue @com.fasterxml.jackson.annotation.JsonValue public String getKey() {
        return key;
    }

    /**
     * Matching is exact and case-sensitive on the full descriptor path, and a null argument throws
     * NullPointerException from the string switch.
     */
    public static @Nullable GadgetTypeKey fromGadgetXml(String uriKey) {
        switch (uriKey) {
            case "qrf-controller-gadget/gadgets/qrf/rich-filter-controller-gadget.xml":
                return CONTROLLER;
            case "qrf-results-gadget/gadgets/qrf/rich-filter-table-gadget.xml":
                return ISSUES_TABLE;
            case "qrf-counter-gadget/gadgets/qrf/rich-filter-counter-gadget.xml":
                return SIMPLE_COUNTERS;
            case "qrf-gauge-gadget/gadgets/qrf/rich-filter-gauge-gadget.xml":
                return SIMPLE_GAUGES;
            case "qrf-smart-counters-gadget/gadgets/qrf/rich-filter-smart-counters-gadget.xml":
                return SMART_COUNTERS;
            case "qrf-smart-gauges-gadget/gadgets/qrf/rich-filter-smart-gauges-gadget.xml":
                return SMART_GAUGES;
            case "qrf-1d-statistics-gadget/gadgets/qrf/rich-filter-1d-stats-gadget.xml":
                return STATS_1D;
            case "qrf-2d-statistics-gadget/gadgets/qrf/rich-filter-2d-stats-gadget.xml":
                return STATS_2D;
            case "qrf-pie-chart-gadget/gadgets/qrf/rich-filter-pie-chart-gadget.xml":
                return PIE_CHART;
            case "qrf-date-bar-chart-gadget/gadgets/qrf/rich-filter-date-bar-chart-gadget.xml":
                return DATE_BAR_CHART;
            case "qrf-time-series-chart-gadget/gadgets/qrf/rich-filter-time-series-chart-gadget.xml":
                return TIME_SERIES;
            case "qrf-created-vs-resolved-gadget/gadgets/qrf/rich-filter-created-vs-resolved-gadget.xml":
                return CREATED_VS_RESOLVED;
            default:
                return null;
        }
    }
}
