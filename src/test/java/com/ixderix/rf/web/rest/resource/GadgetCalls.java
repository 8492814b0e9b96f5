package com.ixderix.rf.web.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import standin.TestHost;
import standin.siblings.Sibling;

/**
 * Gadget calls for the gadget tests: a host with a rich filter over the sample's saved filter "Web shop issues"
 * (project WEB, 14 issues), loads as admin, and result tables read as label -> cell values.
 */
final class GadgetCalls implements AutoCloseable {
    static final ObjectMapper JSON = new ObjectMapper();

    final TestHost host;
    final String rf;

    GadgetCalls(boolean licensed) throws Exception {
        this(licensed, Sibling.DEFAULT);
    }

    /** As above, with the sibling plug-ins named as the setting {@code standin.siblings} names them ("": none). */
    GadgetCalls(boolean licensed, String siblings) throws Exception {
        this(TestHost.start(licensed, siblings), 10000);
    }

    /** Gadget calls on the started host, with a rich filter over the saved filter. */
    GadgetCalls(TestHost host, long jiraFilter) throws Exception {
        this.host = host;
        HttpResponse<String> created = host.call("POST", "/rich-filters", "admin", "{\"name\":\"Web\",\"jiraFilter\":" + jiraFilter + "}");
        assertEquals(201, created.statusCode(), created.body());
        rf = JSON.readTree(created.body()).get("id").asText();
    }

    /** POSTs the request (JSON with a "richFilterId" field added) to the gadget path; expects 200. */
    JsonNode load(String path, String fields) throws Exception {
        HttpResponse<String> response = host.call("POST", "/gadgets/" + path, "admin", request(fields));
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /** The 1-D statistics of the request: row label -> the row's values. */
    Map<String, List<Double>> stats1d(String fields) throws Exception {
        JsonNode result = load("one-d-stats/load-1d-statistics", fields);
        return table(result.get("statAxis"), result.get("values"));
    }

    String request(String fields) {
        return "{\"richFilterId\":\"" + rf + "\"," + fields + "}";
    }

    /** The status and the error field names (sorted) of a GET validate/config with the query (rf added if absent). */
    String validate(String gadget, String query) throws Exception {
        HttpResponse<String> response = host.call("GET", "/gadgets/" + gadget + "/validate/config?"
                + (query.startsWith("rf=") ? "" : "rf=" + rf + "&") + query, "admin", null);
        List<String> fields = new ArrayList<>();
        if (!response.body().isEmpty()) JSON.readTree(response.body()).get("errors").fieldNames().forEachRemaining(fields::add);
        fields.sort(null);
        return response.statusCode() + " " + fields;
    }

    /** Row label -> the row's cell values as doubles (null for an empty cell). */
    static Map<String, List<Double>> table(JsonNode axis, JsonNode values) {
        Map<String, List<Double>> table = new HashMap<>();
        for (int i = 0; i < axis.get("items").size(); i++) {
            List<Double> cells = new ArrayList<>();
            for (JsonNode cell : values.get(i)) cells.add(cell.has("value") ? cell.get("value").asDouble() : null);
            table.put(axis.get("items").get(i).get("labelText").asText(), cells);
        }
        return table;
    }

    /** Seconds in the hours. */
    static double h(double hours) {
        return hours * 3600;
    }

    /** The plug-in's text for the i18n key, with the arguments put in. */
    static String text(String key, Object... args) throws Exception {
        Properties texts = new Properties();
        try (InputStream in = GadgetCalls.class.getResourceAsStream("/i18n/rich-filters.properties")) {
            texts.load(in);
        }
        return MessageFormat.format(texts.getProperty(key), args);
    }

    @Override
    public void close() {
        host.close();
    }
}
