package com.ixderix.rf.util;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Non-null by default applies to fields, parameters and return types only.
 */
@NonNullByDefault({DefaultLocation.FIELD, DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
public final class LicenseUtils {

    // Static helpers only, so the class is not instantiable.
    private LicenseUtils() {}

    // LICENSE_ERROR_UNKNOWN is kept out of LICENSE_ERROR_KEYS and serves only as the fallback.
    private static final String
        LICENSE_ERROR_UNKNOWN = "license.error.unknown",
        LICENSE_ERROR_UNLICENSED = "license.error.unlicensed";

    /**
     * Immutable map from {@link LicenseError} values to the license error message keys.
     */
    private static final Map<LicenseError, String> LICENSE_ERROR_ENUM_KEYS = Utils.nn(ImmutableMap.<LicenseError, String>builder()
            .put(LicenseError.EXPIRED       , "license.error.expired")
            .put(LicenseError.TYPE_MISMATCH , "license.error.type-mismatch")
            .put(LicenseError.USER_MISMATCH , "license.error.user-mismatch")
            .put(LicenseError.VERSION_MISMATCH, "license.error.version-mismatch")
            .build()
    );

    // Accepted keys are the unlicensed key plus every key mapped from a LicenseError. A new enum
    // mapping is accepted automatically.
    private static final Set<String> LICENSE_ERROR_KEYS = Utils.nn(ImmutableSet.<String>builder()
            .add(LICENSE_ERROR_UNLICENSED)
            .addAll(LICENSE_ERROR_ENUM_KEYS.values())
            .build()
    );

    // Prepended to every key. For example, license.error.expired becomes
    // com.ixderix.qrf.license.error.expired.
    private static final String MESSAGE_KEY_PREFIX = "com.ixderix.qrf.";
    /**
     * Creates a license error message given the {@code licenseErrorKey}.
     *
     * @param licenseErrorKey License error key.
     * @return Error message, either for the passed error key or for "unknown".
     */
    public static Msg licenseError(String licenseErrorKey, Msg pluginName) {
        // Any key outside the set falls back to the unknown message, including one that is already
        // prefixed.
        if (LICENSE_ERROR_KEYS.contains(licenseErrorKey)) {
            return Msg.text(messageKey(licenseErrorKey), pluginName);
        } else {
            return Msg.text(messageKey(LICENSE_ERROR_UNKNOWN), pluginName);
        }
    }

    private static String messageKey(String licenseErrorKey) {
        return MESSAGE_KEY_PREFIX + licenseErrorKey;
    }
}
