/*
 * Looks up dashboards by id and searches every dashboard for rich filter gadgets configured with a
 * given rich filter. findDashboards loads the full list of dashboards, then reads each one's
 * gadget configurations. It recognises a rich filter gadget by a relative spec URI whose path has
 * a fixed prefix, and matches that gadget's "rf" user preference against the filter id. The scan
 * stops once a time budget is spent and reports that fact alongside the pages found so far.
 */
package com.ixderix.rf.helpers;

import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.EnclosedIterable;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.util.Utils;

import io.atlassian.fugue.Option;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class DashboardsHelper {
    /**
     * Time budget for findDashboards, in milliseconds (50 seconds). It is checked before each
     * dashboard, so the dashboard under way when the budget runs out is still scanned in full.
     */
    private static final int FIND_DASHBOARDS_TIMEOUT = 50_000 /* ms */;
    private static final Logger log = Utils.getLogger(DashboardsHelper.class);

    @Autowired
    public DashboardsHelper(
            final @JiraImport PortalPageManager portalPageManager,
            final @JiraImport PortletConfigurationManager portletConfigurationManager
    ) {
        this.portalPageManager = portalPageManager;
        this.portletConfigurationManager = portletConfigurationManager;
    }

    protected final PortalPageManager portalPageManager;

    protected final PortletConfigurationManager portletConfigurationManager;

    /**
     * Whatever the page manager yields for this user and id is returned as is, including null.
     */
    public final @Nullable PortalPage tryDashboardById(final Long dashboardId, final @Nullable ApplicationUser user) {
        return portalPageManager.getPortalPage(user, dashboardId);
    }

    /**
     * @return whether the search was interrupted by the timeout, and the dashboards found containing a rich filter
     *         gadget configured with the given rich filter.
     */
    public final Pair<Boolean, List<PortalPage>> findDashboards(final Long richFilterId) {
        // The gadget preference holds a string, so the id is compared in string form: id 42
        // matches only a preference value of "42".
        final String richFilterIdString = richFilterId.toString();
        final List<PortalPage> portalPages = new ArrayList<>();
        final long startTime = System.currentTimeMillis();
        var interrupted = false;
        final EnclosedIterable.ListResolver<PortalPage> resolver = new EnclosedIterable.ListResolver<>();
        // Resolves the enclosed iterable into a plain list before the loop starts.
        final List<PortalPage> pageList = resolver.apply(this.portalPageManager.getAll());
        pageListLabel: for (final PortalPage portalPage : pageList) {
            // On timeout the flag is set and the scan ends; pages matched before that are still
            // returned.
            if ((System.currentTimeMillis() - startTime) > FIND_DASHBOARDS_TIMEOUT) {
                interrupted = true;
                break pageListLabel;
            }
            for (final PortletConfiguration config : this.portletConfigurationManager.getByPortalPage(portalPage.getId())) {
                final Optional<URI> specUri = this.getSpecUri(Utils.nn(config));
                // Only URIs without an authority, that is relative ones, are considered, so a URI
                // naming a host is rejected even if its path would match.
                final boolean isRichFilterGadget = specUri
                    .filter(uri -> null == uri.getAuthority())
                    .map(URI::getPath)
                    .filter(path -> path.startsWith("rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:"))
                    .isPresent();
                // A dashboard counts once: after the first matching gadget the labelled continue
                // moves to the next dashboard, so a page with two matching gadgets is not added
                // twice.
                if (isRichFilterGadget && richFilterIdString.equals(config.getUserPrefs().get("rf"))) {
                    portalPages.add(portalPage);
                    continue pageListLabel;
                }
            }
        }
        return Pair.of(interrupted, portalPages);
    }

    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    private Optional<URI> getSpecUri(final PortletConfiguration config) {
        // Converts the fugue Option into a java.util Optional, which is empty when no spec URI is
        // set.
        final io.atlassian.fugue.Option<URI> specUri = config.getOpenSocialSpecUri();
        return Optional.ofNullable(specUri.getOrNull());
    }
}
