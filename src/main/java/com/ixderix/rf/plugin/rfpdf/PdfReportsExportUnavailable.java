/*
 * Describes a PDF reports export integration that cannot be used: it holds the plugin name, an
 * error message key, and an optional version and plugin state. Each static factory picks the error
 * key for one situation, and the version and state stay empty when not installed. valid() always
 * returns empty and validate() always throws. A key starting with "license.error." gives a licence
 * exception and any other key a plain plugin exception, both built from the stored key and plugin
 * name.
 */
package com.ixderix.rf.plugin.rfpdf;

import com.atlassian.plugin.PluginState;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.exceptions.plugin.RichPluginLicenceException;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Immutable after construction; the error key chosen by the factory is the only input that decides
 * which exception validate() throws.
 */
final class PdfReportsExportUnavailable extends ReflectionToString implements PdfReportsExportState {
    private final Msg pluginName;
    private final String errorKey;
    private final Optional<String> pluginVersion;
    private final Optional<PluginState> pluginState;
    /**
     * Detail text supplied only through unavailable(); the other factories leave it null.
     */
    private final @Nullable String error;

    private PdfReportsExportUnavailable(final Msg pluginName, final String errorKey, final @Nullable String version,
            final @Nullable PluginState state, final @Nullable String error) {
        this.pluginName = pluginName;
        this.errorKey = errorKey;
        // A null version or state becomes an empty Optional, so an instance from notInstalled()
        // reports neither.
        this.pluginVersion = Optional.ofNullable(version);
        this.pluginState = Optional.ofNullable(state);
        this.error = error;
    }

    public static PdfReportsExportUnavailable notInstalled() {
        return new PdfReportsExportUnavailable(DEFAULT_PLUGIN_NAME, "plugin.not-installed", null, null, null);
    }

    public static PdfReportsExportUnavailable notEnabled(final Msg pluginName, final String version,
            final PluginState state) {
        return new PdfReportsExportUnavailable(pluginName, "plugin.not-enabled", version, state, null);
    }

    public static PdfReportsExportUnavailable unavailable(final Msg pluginName, final String version,
            final PluginState state, final String error) {
        return new PdfReportsExportUnavailable(pluginName, "plugin.unavailable", version, state, error);
    }

    /**
     * The caller's key is stored unchanged, so the licence exception in validate() is only raised
     * if this key begins with "license.error.".
     */
    public static PdfReportsExportState licenseError(final Msg pluginName, final String licenseErrorKey,
            final String version, final PluginState state) {
        return new PdfReportsExportUnavailable(pluginName, licenseErrorKey, version, state, null);
    }

    @Override
    public Msg getPluginName() {
        return this.pluginName;
    }

    @Override
    public Optional<String> getPluginVersion() {
        return this.pluginVersion;
    }

    @Override
    public Optional<PluginState> getPluginState() {
        return this.pluginState;
    }

    @Override
    public Optional<PdfReportsExport> valid() {
        return Optional.empty();
    }

    @Override
    public PdfReportsExport validate() throws RichPluginException {
        // Example: "license.error.expired" throws RichPluginLicenceException, while
        // "plugin.not-enabled" falls through to a plain RichPluginException.
        if (this.errorKey.startsWith("license.error.")) {
            throw new RichPluginLicenceException(this.errorKey, getPluginName());
        }
        throw new RichPluginException(this.errorKey, getPluginName());
    }
}
