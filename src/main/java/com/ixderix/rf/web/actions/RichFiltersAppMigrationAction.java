/*
 * Shows and updates the server migration settings as a Jira web action. prepare seeds the
 * inclusion mode and selected rich filter list from the stored configuration, and the setters
 * receive form values. The POST update validates the list, writes both values into global plugin
 * settings, publishes PluginConfigUpdatedEvent for listeners, and redirects back to the page; on a
 * validation error nothing is saved.
 */
package com.ixderix.rf.web.actions;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.ActionViewData;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.app.PluginConfigUpdatedEvent;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

import webwork.action.PrepareAction;

public class RichFiltersAppMigrationAction extends JiraWebActionSupport implements PrepareAction {

	private final PluginSettingsFactory pluginSettingsFactory;
	private final EventPublisher eventPublisher;
	private final PluginConfigHelper configHelper;

	/**
     * An RF Inclusion Mode on the Config of a Server that is going to be Migrated, represented as string.
     */
    private @Nullable String rfInclusionMode;

    /**
     * List of Rich Filters to be migrated based on RF Inclusion Mode and admin's selection for inclusion list.
     */
    private @Nullable String selectedRfs;

	@Autowired
	public RichFiltersAppMigrationAction(//
			@JiraImport PluginSettingsFactory pluginSettingsFactory, //
			@JiraImport EventPublisher eventPublisher, //
			PluginConfigHelper configHelper //
	) {

		this.pluginSettingsFactory = pluginSettingsFactory;
		this.eventPublisher = eventPublisher;
		this.configHelper = configHelper;
	}

	@Override
	public void prepare() throws Exception {
		// Seeds both fields from the stored configuration, so the getters expose the current
		// values.
		this.rfInclusionMode = configHelper.getServerMigrateRfInclusionMode();
		this.selectedRfs = configHelper.getServerMigrateSelectedRfs();
    }

	@SupportedMethods(RequestMethod.GET)
	public String doShowAppMigrationConfig() {
		return "successMigration";
	}

	private void doUpdateValidation() {
		// Accepts comma-separated digits with optional spaces after commas and one trailing comma,
		// e.g. "1, 2,3,"; rejects "" and " 1" and "1 ,2", while null skips validation.
		if (selectedRfs != null && !selectedRfs.matches("^\\d+(,\\s*\\d+)*,?$")) {
			addError("selectedRfs", getText("com.ixderix.qrf.migration-config.form.selectedRfs.invalid"));
		}
	}

	@RequiresXsrfCheck
	@SupportedMethods(RequestMethod.POST)
    public String doUpdateAppMigrationConfig() {
		doUpdateValidation();

		// The "errorMigration" result is returned before any setting is written.
		if (hasAnyErrors()) {
			return "errorMigration";
		}

		// Both values go into global, not per-project, plugin settings.
		PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        pluginSettings.put("com.qotilabs.jira.rich-filters-plugin:server-migration.rf-inclusion-mode", rfInclusionMode);
        pluginSettings.put("com.qotilabs.jira.rich-filters-plugin:server-migrate.rf-inclusion-mode", formatSelectedRfs());

        // notify listeners that the plugin configuration has changed
		eventPublisher.publish(new PluginConfigUpdatedEvent());

		// Redirects after the POST so a browser reload does not resubmit the form.
		return getRedirect("RichFiltersAppMigration.jspa");
	}

	public void setRfInclusionMode(String rfInclusionMode) {
        this.rfInclusionMode = rfInclusionMode;
	}

	public void setSelectedRfs(String selectedRfs) {
        this.selectedRfs = selectedRfs;
	}

	@ActionViewData
    public @Nullable String getRfInclusionMode() {
        return rfInclusionMode;
	}

	@ActionViewData
    public @Nullable String getSelectedRfs() {
        return selectedRfs;
	}

	private @Nullable String formatSelectedRfs() {
		if (selectedRfs == null) {
			return null;
		}
		// Normalizes spacing: "1, 2,3," splits into "1", " 2", "3" (trailing empty parts are
		// dropped), giving "1,2,3".
		return Arrays.stream(selectedRfs.split(","))
				.map(String::trim)
				.collect(Collectors.joining(","));
	}
}
