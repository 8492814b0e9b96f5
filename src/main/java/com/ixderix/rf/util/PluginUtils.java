package com.ixderix.rf.util;

import com.ixderix.rf.util.i18n.Msg;

import java.util.Set;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public final class PluginUtils {

    // ERROR_VERSION_TOO_OLD is not in PLUGIN_ERROR_KEYS, so pluginError turns it into the
    // unavailable message. Use versionNotSupported for it instead.
    public static final String
            // Error key id values
            ERROR_UNAVAILABLE = "plugin.unavailable",
            ERROR_NOT_INSTALLED = "plugin.not-installed",
            ERROR_NOT_ENABLED = "plugin.not-enabled",
            ERROR_NO_SERVICE_DESK = "plugin.service-desk-unavailable",
            ERROR_NO_TIME_TRACKING = "plugin.time-tracking-not-active",
            ERROR_VERSION_TOO_OLD = "plugin-version.too-old";

    // Message keys get com.ixderix.qrf. prepended. pluginError treats any key already starting with
    // com.ixderix. as a complete message key.
    private static final String I18N_KEY_PREFIX = "com.ixderix.";
    private static final String MESSAGE_KEY_PREFIX = I18N_KEY_PREFIX + "qrf.";

    public static final String MIN_SUPPORTED_RFTT_VERSION = "2.0.0";

    private static final Set<String> PLUGIN_ERROR_KEYS = Immutable.immutableSet(
        ERROR_UNAVAILABLE,
        ERROR_NOT_INSTALLED,
        ERROR_NOT_ENABLED,
        ERROR_NO_SERVICE_DESK,
        ERROR_NO_TIME_TRACKING
    );

    /**
     * Translates a known plugin error key to the correct message. Keys starting with the I18N key prefix
     * are used as message keys directly. Other unknown keys will be translated
     * using the "plugin.unavailable" error key.
     *
     * @param pluginErrorKey    The plugin error key.
     * @param pluginName        The displayed plugin name.
     */
    public static Msg pluginError(String pluginErrorKey, Msg pluginName) {
        // Order matters. Known keys come first, then complete i18n keys, then the unavailable
        // fallback. For example, plugin.not-enabled becomes com.ixderix.qrf.plugin.not-enabled.
        if (PLUGIN_ERROR_KEYS.contains(pluginErrorKey)) {
            return Msg.text(messageKey(pluginErrorKey), pluginName);
        } else if (pluginErrorKey.startsWith(I18N_KEY_PREFIX)) {
            // pluginName is not passed to these messages.
            return Msg.of(pluginErrorKey);
        } else {
            return Msg.text(messageKey(ERROR_UNAVAILABLE), pluginName);
        }
    }

    // Message arguments follow this order: plugin name, current version, minimum version.
    public static Msg versionNotSupported(Msg pluginName, String currentVersion, String minimumVersion) {
        return Msg.text(messageKey(ERROR_VERSION_TOO_OLD), pluginName, currentVersion, minimumVersion);
    }

    private static String messageKey(String pluginErrorKey) {
        return MESSAGE_KEY_PREFIX + pluginErrorKey;
    }
}
