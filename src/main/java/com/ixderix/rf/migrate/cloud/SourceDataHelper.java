/*
 * Collects the version of the main Rich Filters plugin, its optional license SEN and a map of
 * other versions into one MigrationSourceData value. The map holds companion plugin versions under
 * short keys, the Tempo version only when time-tracking dashboards report a version, and every
 * host application's version under its application key.
 */
package com.ixderix.rf.migrate.cloud;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.helpers.LicensingHelper;
import com.ixderix.rf.plugin.RichPluginsService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

@JiraComponent
@Profile("jira")
public class SourceDataHelper
{
    private final LicensingHelper licensingHelper;
    private final PluginAccessor pluginAccessor;
    private final RichPluginsService pluginsService;
    private final ApplicationManager applicationManager;

    public SourceDataHelper(LicensingHelper licensingHelper, @JiraImport PluginAccessor pluginAccessor, RichPluginsService pluginsService,
                            @JiraImport ApplicationManager applicationManager)
    {
        this.licensingHelper = licensingHelper;
        this.pluginAccessor = pluginAccessor;
        this.pluginsService = pluginsService;
        this.applicationManager = applicationManager;
    }

    public MigrationSourceData getMigrationSourceData()
    {
        // A missing main plugin is treated as impossible and raises an AssertionError instead of
        // yielding an empty value.
        final String rfVersion = Optional.ofNullable(pluginAccessor.getPlugin("com.qotilabs.jira.rich-filters-plugin"))
                .orElseThrow(() -> new AssertionError("RF plugin not found"))
                .getPluginInformation().getVersion();

        final Optional<String> rfSen = licensingHelper.optPluginSen();

        // Insertion order is kept: companion plugins first, then Tempo, then host applications; a
        // later put with the same key replaces the earlier value.
        final Map<String, String> versions = new LinkedHashMap<>();
        pluginsService.getPdfReportsExportState().getPluginVersion().ifPresent(v ->
        {
            final String s = versions.put("rfpdf", v);
        });
        pluginsService.getServiceDeskDashboardsState().getPluginVersion().ifPresent(v ->
        {
            final String s = versions.put("rfsdd", v);
        });
        // Tempo is looked up only inside this branch, so its version is recorded only when the
        // time-tracking dashboards plugin reports one.
        pluginsService.getTimeTrackingDashboardsState().getPluginVersion().ifPresent(v ->
        {
            versions.put("rfttd", v);

            Optional.ofNullable(pluginAccessor.getPlugin("com.tempoplugin."))
            .map(tempo -> tempo.getPluginInformation().getVersion())
            .ifPresent((vt) ->
            {
                final String s = versions.put("tempo", vt);
            });

        });

        // Versions of the installed host applications
        for (final Application app : applicationManager.getApplications())
        {
            // Keys come from each application's key value.
            versions.put(app.getKey().value(), app.getVersion());
        }

        return new MigrationSourceData(rfVersion, rfSen, versions);
    }
}
