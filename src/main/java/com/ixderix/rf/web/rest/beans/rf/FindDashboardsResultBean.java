/*
 * Wraps the dashboards found by a search together with a timedOut flag, serialized as the
 * dashboards and timedOut properties.
 */
package com.ixderix.rf.web.rest.beans.rf;

import com.ixderix.rf.util.ReflectionToString;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class FindDashboardsResultBean extends ReflectionToString {

    /**
     * Package-private, yet still serialized through the explicit JsonProperty annotations.
     */
    @JsonProperty("dashboards")
    @com.fasterxml.jackson.annotation.JsonProperty("dashboards")
    List<DashboardOutputBean> dashboards;

    @JsonProperty("timedOut")
    @com.fasterxml.jackson.annotation.JsonProperty("timedOut")
    boolean timedOut;

    public FindDashboardsResultBean(
        List<DashboardOutputBean> dashboards,
        boolean timedOut
    ) {
        this.dashboards = dashboards;
        this.timedOut = timedOut;
    }

}
