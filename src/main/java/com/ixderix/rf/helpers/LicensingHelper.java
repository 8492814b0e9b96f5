/*
 * Checks the app's license through the plugin license manager and turns its state into a validity
 * flag, an i18n message key, a thrown exception or a near-expiry timestamp. validatePluginLicense
 * builds on getPluginLicenseErrorKey, which maps each LicenseError to a key suffix; a missing
 * license and unmapped errors get their own suffixes. Subclasses supply the support entitlement
 * number and the expiry date, and the expiry date feeds the warning window. Static debug
 * constants, when set, take effect before the license manager is asked.
 */
package com.ixderix.rf.helpers;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.common.collect.ImmutableMap;
import com.ixderix.rf.exceptions.PluginLicenseException;
import com.ixderix.rf.util.PluginConstants;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public abstract class LicensingHelper {

    /**
     * Suffixes appended to "com.ixderix.qrf.license.error." in validatePluginLicense. For example,
     * EXPIRED becomes "com.ixderix.qrf.license.error.license-inactive". Errors not listed fall back
     * to LICENSE_ERROR_UNKNOWN_KEY.
     */
    private static final Map<LicenseError, String> LICENSE_ERROR_MESSAGE_KEYS = ImmutableMap
            .<LicenseError, String>builder()
            .put(LicenseError.EXPIRED, "license-inactive")
            .put(LicenseError.TYPE_MISMATCH, "license-type-mismatch")
            .put(LicenseError.USER_MISMATCH, "license-user-mismatch")
            .put(LicenseError.VERSION_MISMATCH, "license-version-mismatch")
            .build();

    /**
     * Used when the manager holds no license at all, which is kept apart from a present but
     * invalid license.
     */
    private static final String LICENSE_ERROR_UNLICENSED_KEY = "license-missing";
    private static final String LICENSE_ERROR_UNKNOWN_KEY = "license-invalid";

    /**
     * Width in days of the window before expiry in which getPluginLicenseExpirationDateMillis
     * reports a date.
     */
    private static final int LICENSE_WARNING_EXPIRE_DAYS = 3;
    private static final String LICENSE_WARNING_EXPIRE_MSG = "com.ixderix.qrf.license.warning.expiry";

    // Internal Testing Settings for License checks
    private static final boolean DISABLE_LICENSING_TESTS = false;

    private static final boolean DEBUG_LICENSE_ALWAYS_UNLICENSED = false;
    /**
     * Derived from DEBUG_LICENSE_ALWAYS_UNLICENSED; when that is true this becomes EXPIRED, which
     * the key map turns into "license-inactive".
     */
    private static final @Nullable LicenseError DEBUG_SIMULATE_LICENSE_ERROR =
            (DEBUG_LICENSE_ALWAYS_UNLICENSED ? LicenseError.EXPIRED : null);
    private static final @Nullable Integer DEBUG_SIMULATE_LICENSE_EXPIRY_DAYS = null;


    protected final PluginLicenseManager licenseManager;

    public LicensingHelper(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }


    /**
     * Subclasses supply the support entitlement number, or empty when none can be read.
     */
    public abstract Optional<String> optPluginSen();


    ////////////////////////////////////////////////////////////////
    // Plugin License Checking
    ////////////////////////////////////////////////////////////////

    /**
     * @return true if we have a valid license and we should be functional.
     */
    public boolean isPluginLicenseValid() {
        // A simulated error makes the license count as invalid without consulting the manager.
        if (null != DEBUG_SIMULATE_LICENSE_ERROR) {
            return false;
        }

        final Option<PluginLicense> license = licenseManager.getLicense();
        if (license.isDefined()) {
            return license.get().isValid();
        } else {
            return false;
        }
    }

    /**
     * @return the license error message I18n key or null if we have a valid license,
     *         unless debug/simulation flags are set. See{@link LicensingHelper#DEBUG_SIMULATE_LICENSE_ERROR}
     */
    public @Nullable String getPluginLicenseErrorKey() {
        if (null != DEBUG_SIMULATE_LICENSE_ERROR) {
            return getPluginLicenseErrorKey(DEBUG_SIMULATE_LICENSE_ERROR);
        }
        final Option<PluginLicense> license = licenseManager.getLicense();
        if (license.isDefined()) {
            return getPluginLicenseErrorKey(Utils.nn(license.get()));
        } else {
            return LICENSE_ERROR_UNLICENSED_KEY;
        }
    }

    /**
     * Validates the current plugin license
     * @throws PluginLicenseException with the error message if the license is missing or invalid
     */
    public void validatePluginLicense() throws PluginLicenseException {
        // A null key means the license is valid; otherwise the full message key is built from the
        // suffix and rendered with the app name as its argument.
        final String errorKey = getPluginLicenseErrorKey();
        if (null != errorKey) {
            throw new PluginLicenseException(Msg.text(
                    "com.ixderix.qrf.license.error." + errorKey,
                    PluginConstants.APP_NAME));
        }
    }

    /**
     * @return Long value of the epoch time in milli-seconds of the plugin license expiration date,
     * if the expiration occurs sooner than {@link #LICENSE_WARNING_EXPIRE_DAYS}, otherwise null
     */
    public @Nullable Long getPluginLicenseExpirationDateMillis() {

        // The simulated expiry only applies while the license is otherwise valid, and it bypasses
        // the window check below.
        if (null != DEBUG_SIMULATE_LICENSE_EXPIRY_DAYS && isPluginLicenseValid()) {
            return ZonedDateTime.now().plusDays(Utils.nn(DEBUG_SIMULATE_LICENSE_EXPIRY_DAYS))
                    .toInstant().toEpochMilli();
        }

        final Option<PluginLicense> optLicense = licenseManager.getLicense();
        if (false == optLicense.isDefined()) {
            return null;
        }

        final PluginLicense license = optLicense.get();

        if (license.isValid()) {
            final Optional<ZonedDateTime> expiryDate = getLicenseExpiryDate(license);

            if (expiryDate.isPresent()) {

                final ZonedDateTime dateTime = expiryDate.get();
                // Both bounds are exclusive. With a 3-day window, an expiry 2 days ahead returns
                // its millis, while one 5 days ahead or already past returns null.
                if (dateTime.isAfter(ZonedDateTime.now())
                        && dateTime.isBefore(ZonedDateTime.now().plusDays(LICENSE_WARNING_EXPIRE_DAYS))) {
                    return dateTime.toInstant().toEpochMilli();
                }
            }
        }
        return null;
    }

    /**
     * A subclass hook for reading the expiry date; an empty result means no expiry timestamp is
     * reported.
     */
    protected abstract Optional<ZonedDateTime> getLicenseExpiryDate(final PluginLicense license);

    private static @Nullable String getPluginLicenseErrorKey(final PluginLicense pluginLicense) {
        if (pluginLicense.isValid()) {
            return null;
        }
        // Reached only for an invalid license, whose error Option is unwrapped directly.
        LicenseError licenseError = Utils.nn(pluginLicense.getError().get());
        return getPluginLicenseErrorKey(licenseError);
    }

    private static String getPluginLicenseErrorKey(final LicenseError licenseError) {
        // Any error without an entry in LICENSE_ERROR_MESSAGE_KEYS falls back to
        // "license-invalid".
        return Optional.ofNullable(LICENSE_ERROR_MESSAGE_KEYS.get(licenseError))
                .orElse(LICENSE_ERROR_UNKNOWN_KEY);
    }
}
