/*
 * Reports the current state of each companion plugin by delegating to its bridge, holding no state
 * apart from the three bridges. A static helper picks a display name for any plugin.
 */
package com.ixderix.rf.plugin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.plugin.rfpdf.PdfReportsExportBridge;
import com.ixderix.rf.plugin.rfpdf.PdfReportsExportState;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboardsBridge;
import com.ixderix.rf.plugin.rfsdd.ServiceDeskDashboardsState;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboardsBridge;
import com.ixderix.rf.plugin.rfttd.TimeTrackingDashboardsState;
import com.ixderix.rf.util.i18n.Msg;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Access to the state of the RF plugins other than the main one -- currently worklogs, pdf reports, and service desk dashboards.
 * <p>
 * Nothing is cached here, so ask for the state on every use.
 */
@JiraComponent
@Profile("jira")
public final class RichPluginsService
{
    private final ServiceDeskDashboardsBridge serviceDeskDashboardsBridge;
    private final TimeTrackingDashboardsBridge richFilterWorklogsBridge;
    private final PdfReportsExportBridge richFilterPdfReportsBridge;

    @Autowired
    public RichPluginsService(ServiceDeskDashboardsBridge serviceDeskDashboardsBridge,
            TimeTrackingDashboardsBridge richFilterWorklogsBridge, PdfReportsExportBridge richFilterPdfReportsBridge)
    {
        this.serviceDeskDashboardsBridge = serviceDeskDashboardsBridge;
        this.richFilterWorklogsBridge = richFilterWorklogsBridge;
        this.richFilterPdfReportsBridge = richFilterPdfReportsBridge;
    }

    public ServiceDeskDashboardsState getServiceDeskDashboardsState()
    {
        return serviceDeskDashboardsBridge.getServiceDeskDashboardsState();
    }

    public TimeTrackingDashboardsState getTimeTrackingDashboardsState()
    {
        return richFilterWorklogsBridge.getTimeTrackingDashboardsState();
    }

    public PdfReportsExportState getPdfReportsExportState()
    {
        return richFilterPdfReportsBridge.getPdfReportsExportingState();
    }

    /**
     * The name is chosen in order: an i18n key through Msg.of, then the literal plugin name
     * through Msg.exact, then the given default. For example, a blank key with the name "Reports"
     * gives Msg.exact("Reports").
     */
    public static Msg getPluginNameMsg(Plugin plugin, Msg defaultPluginName)
    {
        String nameKey = plugin.getI18nNameKey();
        if (null != nameKey && StringUtils.isNotBlank(nameKey))
        {
            return Msg.of(nameKey);
        }
        String name = plugin.getName();
        if (null != name && StringUtils.isNotBlank(name))
        {
            return Msg.exact(name);
        }
        return defaultPluginName;
    }
}
