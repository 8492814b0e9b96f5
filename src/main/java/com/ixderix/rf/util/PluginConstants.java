/*
 * Collects constants the plugin shares: its Maven group and artifact ids, the plugin key built
 * from them, the message for the app name, the prefix of gadget URIs, and the XML path of each
 * gadget.
 */
package com.ixderix.rf.util;

import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Only fields default to non-null here, which covers every constant in the interface.
 */
@NonNullByDefault(DefaultLocation.FIELD)
public interface PluginConstants {

    /**
     * PLUGIN_KEY is the group id, a dot, then the artifact id, and GADGET_URI_PREFIX embeds that
     * key, so changing either id changes both derived values.
     */
    String PLUGIN_GROUP_ID = "com.qotilabs.jira";
    String PLUGIN_ARTIFACT_ID = "rich-filters-plugin";

    /**
     * Plugin 'key' value, {@code groupId.artifactId}.
     */
    String PLUGIN_KEY = PLUGIN_GROUP_ID + "." + PLUGIN_ARTIFACT_ID;

    /**
     * Message that translates to the app name.
     */
    Msg APP_NAME = Msg.of("com.ixderix.qrf.app.name");

    /**
     * Prefix of the plugin's gadget URIs.
     */
    String GADGET_URI_PREFIX = "rest/gadgets/1.0/g/" + PluginConstants.PLUGIN_KEY + ":";

    // Gadget XML paths
    String TABLE_GADGET_XML = "qrf-results-gadget/gadgets/qrf/rich-filter-table-gadget.xml";
    /**
     * Like the table gadget path, each path names the gadget's directory, then gadgets/qrf/, then
     * that gadget's XML file.
     */
    String CONTROLLER_GADGET_XML = "qrf-controller-gadget/gadgets/qrf/rich-filter-controller-gadget.xml";
    String COUNTER_GADGET_XML = "qrf-counter-gadget/gadgets/qrf/rich-filter-counter-gadget.xml";
    String GAUGE_GADGET_XML = "qrf-gauge-gadget/gadgets/qrf/rich-filter-gauge-gadget.xml";
    String SMART_COUNTER_GADGET_XML = "qrf-smart-counters-gadget/gadgets/qrf/rich-filter-smart-counters-gadget.xml";
    String SMART_GAUGE_GADGET_XML = "qrf-smart-gauges-gadget/gadgets/qrf/rich-filter-smart-gauges-gadget.xml";
    String STATS_1D_GADGET_XML = "qrf-1d-statistics-gadget/gadgets/qrf/rich-filter-1d-stats-gadget.xml";
    String STATS_2D_GADGET_XML = "qrf-2d-statistics-gadget/gadgets/qrf/rich-filter-2d-stats-gadget.xml";
    String PIE_CHART_GADGET_XML = "qrf-pie-chart-gadget/gadgets/qrf/rich-filter-pie-chart-gadget.xml";
    String DATE_BAR_CHART_GADGET_XML = "qrf-date-bar-chart-gadget/gadgets/qrf/rich-filter-date-bar-chart-gadget.xml";
    String TIME_SERIES_CHART_GADGET_XML = "qrf-time-series-chart-gadget/gadgets/qrf/rich-filter-time-series-chart-gadget.xml";
    String CREATED_VS_RESOLVED_GADGET_XML = "qrf-created-vs-resolved-gadget/gadgets/qrf/rich-filter-created-vs-resolved-gadget.xml";

}
