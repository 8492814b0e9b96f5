/*
 * Immutable state for when the RFSDD plugin cannot be used, built only through its static
 * factories, each of which sets a fixed or supplied error key. valid() is always empty and
 * validate() always throws. The exception type depends on the error key: keys starting with
 * "license.error." raise RichPluginLicenceException, and every other key raises
 * RichPluginException. The plugin version and state are kept as Optionals and are empty for
 * notInstalled.
 */
package com.ixderix.rf.plugin.rfsdd;

import com.atlassian.plugin.PluginState;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.plugin.RichPluginLicenceException;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

final class ServiceDeskDashboardsUnavailable extends ReflectionToString implements ServiceDeskDashboardsState {
    private final Msg pluginName;
    /**
     * Message key describing why the plugin is unavailable. For licenseError it is the key taken
     * from the bridge parameters, so its prefix picks the exception type in validate.
     */
    private final String errorKey;

    private final Optional<String> pluginVersion;
    private final Optional<PluginState> pluginState;
    /**
     * Detail text that only unavailable() sets; every other factory leaves it null.
     */
    private final @Nullable String error;

    // Static factories.

    public static ServiceDeskDashboardsUnavailable notInstalled() {
        // No plugin object exists here, so the default name is used and the version and state stay
        // empty.
        return new ServiceDeskDashboardsUnavailable(ServiceDeskDashboardsState.DEFAULT_PLUGIN_NAME, "plugin.not-installed",
                null, null, null);
    }

    public static ServiceDeskDashboardsUnavailable notEnabled(final Msg pluginName, final String version, final PluginState state) {
        return new ServiceDeskDashboardsUnavailable(pluginName, "plugin.not-enabled",
                version, state, null);
    }

    public static ServiceDeskDashboardsUnavailable unavailable(final Msg pluginName, final String version, final PluginState state,
                                                               final String error) {
        return new ServiceDeskDashboardsUnavailable(pluginName, "plugin.unavailable",
                version, state, error);
    }

    public static ServiceDeskDashboardsState licenseError(final Msg pluginName, final String licenseErrorKey, final String version,
                                                          final PluginState state) {
        // The supplied license key becomes the error key as given. A key starting with
        // "license.error." makes validate throw the licence exception.
        return new ServiceDeskDashboardsUnavailable(pluginName, licenseErrorKey,
                version, state, null);
    }

    public static ServiceDeskDashboardsState noServiceDesk(final Msg pluginName, final String version,
                                                           final PluginState state) {
        return new ServiceDeskDashboardsUnavailable(pluginName, "plugin.service-desk-unavailable",
                version, state, null);
    }

    // Implementation.

    private ServiceDeskDashboardsUnavailable(final Msg pluginName, final String errorKey,
                                             final @Nullable String pluginVersion, final @Nullable PluginState pluginState,
                                             final @Nullable String error) {
        this.pluginName = pluginName;
        this.errorKey = errorKey;
        // ofNullable turns the null arguments passed by notInstalled into empty Optionals.
        this.pluginVersion = Optional.ofNullable(pluginVersion);
        this.pluginState = Optional.ofNullable(pluginState);
        this.error = error;
    }

    @Override
    public Msg getPluginName() {
        return pluginName;
    }

    @Override
    public Optional<String> getPluginVersion() {
        return pluginVersion;
    }

    @Override
    public Optional<PluginState> getPluginState() {
        return pluginState;
    }

    @Override
    public Optional<ServiceDeskDashboards> valid() {
        // An unavailable plugin never yields a usable ServiceDeskDashboards.
        return Optional.empty();
    }

    @Override
    public ServiceDeskDashboards validate() throws RichPluginException {
        // For example, "plugin.not-enabled" lacks the prefix and raises RichPluginException. A
        // license key with the prefix raises RichPluginLicenceException.
        if (errorKey.startsWith("license.error."))
            throw new RichPluginLicenceException(errorKey, getPluginName());
        else
            throw new RichPluginException(errorKey, getPluginName());
    }
}
