/*
 * Jira 9 profile variant of the licensing helper. It reads the plugin license through the UPM
 * license manager. It converts UPM Option values into java.util Optional, and Joda DateTime values
 * into ZonedDateTime, for the shared base class.
 */
package com.ixderix.rf.helpers;

import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;

@Profile(value = {"jira9"})
@JiraComponent
public class LicensingHelperJira9 extends LicensingHelper {

	@Autowired
	public LicensingHelperJira9(
			@JiraImport final PluginLicenseManager _licenseManager) {
		super(_licenseManager);
	}

	/**
	 * Get the plugin support entitlement number, if present.
	 */
	@Override
	public Optional<String> optPluginSen() {
		// flatMap folds both a missing license and a missing support entitlement number into an
		// empty Option, so either case ends as an empty Optional.
		final String sen = this.licenseManager.getLicense()
				.flatMap(PluginLicense::getSupportEntitlementNumber)
				.getOrElse((String) null);
		return Optional.ofNullable(sen);
	}

	@Override
	protected Optional<ZonedDateTime> getLicenseExpiryDate(
			final PluginLicense _license) {
		final Option<DateTime> expiryDate = _license.getExpiryDate();
		if (! expiryDate.isDefined()) {
			return Optional.empty();
		}

		final DateTime dateTime = expiryDate.get();
		// The moment comes from epoch milliseconds alone, and the Joda zone is carried over
		// separately. SHORT_IDS lets ZoneId.of resolve three-letter abbreviations, while region
		// ids pass through unchanged.
		final Instant instant = Instant.ofEpochMilli(dateTime.getMillis());
		final ZoneId zoneId = ZoneId.of(dateTime.getZone().getID(), ZoneId.SHORT_IDS);
		return Optional.of(ZonedDateTime.ofInstant(instant, zoneId));
	}

}
