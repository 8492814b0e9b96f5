/*
 * Builds the JSON for a dashboard as an ordered map and serializes the bean as that map alone. The
 * factory fills the map in the order id, name, description, owner, shares, adding description and
 * owner only when present.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.atlassian.jira.portal.PortalPage;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonValue;

public final class DashboardOutputBean extends ReflectionToString {
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final PortalPage dashboard;
    @JsonIgnore
    @com.fasterxml.jackson.annotation.JsonIgnore
    private final Map<String, ?> json;

    public DashboardOutputBean(final PortalPage dashboard, final Map<String, ?> json) {
        this.dashboard = dashboard;
        this.json = json;
    }

    /**
     * The whole bean serializes as this map, so the dashboard field never reaches the JSON.
     */
    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    public Map<String, ?> getJson() {
        return json;
    }

    public static DashboardOutputBean of(final PortalPage dashboard, final List<SharePermissionOutputBean> shares) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", Utils.nn(dashboard.getId()));
        json.put("name", Utils.nn(dashboard.getName()));
        // Trimming first means a blank or whitespace-only description is left out rather than sent
        // as an empty string.
        Optional.ofNullable(dashboard.getDescription())
            .map(StringUtils::trimToNull)
            .ifPresent(desc -> json.put("description", desc));
        // Left out when the dashboard has no owner or the conversion yields null.
        Optional.ofNullable(dashboard.getOwner())
            .map(UserOutputBean::of)
            .ifPresent(owner -> json.put("owner", owner));
        json.put("shares", shares);
        return new DashboardOutputBean(dashboard, json);
    }
}
