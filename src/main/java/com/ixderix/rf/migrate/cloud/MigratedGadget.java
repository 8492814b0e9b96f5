/*
 * Builds the export form of one dashboard gadget from its server PortletConfiguration: id, type,
 * color, column, row and a map of user preferences. The of factory copies each preference into
 * props in the source map's iteration order. It passes title and wq through PrefString and
 * replaces wq with its mapped JQL from MappedDataSupplier. getCol and getRow serve as the sort
 * keys MigratedDashboard uses.
 */
package com.ixderix.rf.migrate.cloud;

import com.atlassian.jira.portal.PortletConfiguration;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({ "gadgetId", "type", "color", "col", "row", "props" })
@com.fasterxml.jackson.annotation.JsonPropertyOrder({
        "gadgetId", "type", "color", "col", "row", "props" })
public class MigratedGadget {

    @JsonProperty("gadgetId") @com.fasterxml.jackson.annotation.JsonProperty("gadgetId") public final long gadgetId;

    @JsonProperty("type") @com.fasterxml.jackson.annotation.JsonProperty("type") public final GadgetTypeKey type;

    @JsonProperty("color") @com.fasterxml.jackson.annotation.JsonProperty("color") public final GadgetColor color;

    @JsonProperty("col") @com.fasterxml.jackson.annotation.JsonProperty("col") public final int col;

    @JsonProperty("row") @com.fasterxml.jackson.annotation.JsonProperty("row") public final int row;

    @JsonProperty("props") @com.fasterxml.jackson.annotation.JsonProperty("props") public final Map<String, String> props;

    public MigratedGadget(long gadgetId, GadgetTypeKey type, GadgetColor color, int col, int row, Map<String, String> props) {
        this.gadgetId = gadgetId;
        this.type = type;
        this.color = color;
        this.col = col;
        this.row = row;
        // LinkedHashMap keeps the preference order built in of, and the unmodifiable wrapper stops
        // callers from changing props after construction.
        this.props = Collections.unmodifiableMap(new LinkedHashMap<>(props));
    }

    public static MigratedGadget of(GadgetTypeKey typeKey, PortletConfiguration configuration, MappedDataSupplier mappedData) {

        Map<String, String> props = new LinkedHashMap<>();
        configuration.getUserPrefs().forEach((key, value) -> {
            switch (key) {
                // Blank titles are left out of props entirely rather than written as empty.
                case "title":
                    if (StringUtils.isNotBlank(value)) {
                        props.put(key, new PrefString(value, true).stringValue);
                    }
                    break;
                case "wq":
                    if (StringUtils.isNotBlank(value)) {
                        String wq = new PrefString(value, true).stringValue;
                        // When the JQL has no mapping, getJql returns null and the PrefString
                        // value is kept as it is.
                        props.put(key, Utils.defaultIfNull(mappedData.getJql(wq), wq));
                    }
                    break;
                // Every other preference is copied unchanged, blank or not.
                default:
                    props.put(key, value);
                    break;
            }
        });

        // The color is translated by GadgetColor from the Jira gadget color, while column and row
        // come straight from the configuration.
        return new MigratedGadget(configuration.getId(), typeKey, GadgetColor.fromJiraGadgetColor(configuration.getColor()),
            configuration.getColumn(), configuration.getRow(), props);
    }

    public int getCol() {
        return col;
    }

    public int getRow() {
        return row;
    }
}
