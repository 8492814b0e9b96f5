/*
 * Implements the licensing hooks for the "jira10" profile. It reads the support entitlement number
 * and the expiry date straight from the PluginLicense held by the plugin license manager.
 */
package com.ixderix.rf.helpers;

import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.time.ZonedDateTime;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

@Profile("jira10")
@JiraComponent
public class LicensingHelperJira10 extends LicensingHelper {

    @Autowired
    public LicensingHelperJira10(
            final @JiraImport PluginLicenseManager licenseManager) {
        super(licenseManager);
    }

    @Override
    public Optional<String> optPluginSen() {
        // The flatMap yields none when there is no license or the license has no support
        // entitlement number. The null from getOrElse then becomes an empty Optional.
        String sen = licenseManager.getLicense()
                .flatMap(PluginLicense::getSupportEntitlementNumber)
                .getOrElse((String) null);
        return Optional.ofNullable(sen);
    }
    
    @Override
    protected Optional<ZonedDateTime> getLicenseExpiryDate(final PluginLicense license) {
        // The license's zoned expiry date is passed through unchanged.
        return license.getExpiryZonedDate();
    }

}
