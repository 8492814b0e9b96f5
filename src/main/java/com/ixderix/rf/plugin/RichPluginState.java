package com.ixderix.rf.plugin;

import com.atlassian.plugin.PluginState;
import com.ixderix.rf.exceptions.plugin.RichPluginException;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.NonNull;

/**
 * State of a companion plugin, which may be missing, disabled or at an unusable version.
 */
public interface RichPluginState<T>
{
    /**
     * The name of this plugin if we need to report it for any reason.
     */
    Msg getPluginName();

    /**
     * Plugin version, normally NON EMPTY
     */
    Optional<String> getPluginVersion();

    /**
     * Optional plugin state as per {@link PluginState}.
     */
    Optional<PluginState> getPluginState();

    /**
     * If this plugin is both installed and minimally usable by our current version
     */
    Optional<T> valid();

    /**
     * Gets the plugin for use, else FAIL. Use this any time the plugin is actually needed.
     */
    @NonNull
    T validate() throws RichPluginException;
}
