// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;
import java.time.ZonedDateTime;
import java.util.Optional;
import org.joda.time.DateTime;

public interface PluginLicense {
    boolean isValid();

    Option<LicenseError> getError();

    Option<DateTime> getExpiryDate();

    Optional<ZonedDateTime> getExpiryZonedDate();

    Option<String> getSupportEntitlementNumber();
}
