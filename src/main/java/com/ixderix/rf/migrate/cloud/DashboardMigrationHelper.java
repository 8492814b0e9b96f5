/*
 * Finds Jira dashboards that hold Rich Filter gadgets and prepares them for migration. A dashboard
 * is kept only when at least one of its gadget configurations has an OpenSocial spec URI with no
 * authority and a path under the Rich Filter gadget prefix. Each match becomes a GadgetData, and a
 * dashboard's matches are grouped in a DashboardData. Callers pass a DashboardData to
 * accumulateMappingData to collect the owner key and "wq" JQL strings, then later to
 * applyMappedData with the resolved mappings to build a MigratedDashboard. The remaining public
 * methods pass straight through to the page and portlet managers.
 */
package com.ixderix.rf.migrate.cloud;

import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.EnclosedIterable;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefString;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Utility class to find Rich Filter gadgets within dashboards and migrate their configuration.
 */
@JiraComponent
@Profile("jira")
public class DashboardMigrationHelper {
    private final PortalPageManager portalPageManager;
    private final PortletConfigurationManager portletConfigurationManager;

    @Autowired
    public DashboardMigrationHelper(
            final PortalPageManager portalPageManager,
            final PortletConfigurationManager portletConfigurationManager
    ) {
        this.portalPageManager = portalPageManager;
        this.portletConfigurationManager = portletConfigurationManager;
    }

    @Nullable
    public DashboardData getRichFilterDashboard(final Long dashboardId) {
        // Null comes back both for an unknown id and for a page without Rich Filter gadgets, so
        // callers cannot tell the two cases apart.
        final PortalPage portalPage = portalPageManager.getPortalPageById(dashboardId);
        if (null == portalPage) {
            return null;
        }
        return getDashboardData(portalPage);
    }

    /**
     * Every dashboard is scanned, and pages whose getDashboardData result is null are skipped, so
     * the list may be empty.
     */
    public final List<DashboardData> findRichFilterDashboards() {
        final List<DashboardData> dashboards = new ArrayList<>();
        portalPageManager
                .getAll()
                .foreach(portalPage -> {
                    final DashboardData dashboard = getDashboardData(portalPage);
                    if (null != dashboard) {
                        dashboards.add(dashboard);
                    }
                });

        return dashboards;
    }

    public void accumulateMappingData(final DashboardData dashboard, final MappingDataAccumulator acc) {
        // A dashboard without an owner adds no user key.
        Optional.ofNullable(dashboard.portalPage.getOwner())
                .map(ApplicationUser::getKey)
                .ifPresent(acc::addUserKey);
        for (final GadgetData gadget : dashboard.gadgets) {
            final Map<String, String> prefs = gadget.config.getUserPrefs();
            // Only gadgets whose user prefs contain "wq" contribute JQL. The raw pref value goes
            // through PrefString, and its stringValue is what is collected.
            if (prefs.containsKey("wq")) {
                final String wq = new PrefString(prefs.get("wq"), true).stringValue;
                acc.addJql(wq);
            }
        }
    }

    public MigratedDashboard applyMappedData(final DashboardData dashboard, final MappedDataSupplier mappings) {
        final List<MigratedGadget> gadgets = dashboard.gadgets.stream()
                .map(gadget -> MigratedGadget.of(gadget.typeKey, gadget.config, mappings))
                .collect(Collectors.toList());
        // DashboardData refuses an empty gadget list, and each gadget maps to one MigratedGadget,
        // so this holds for any DashboardData built through its constructor. It is checked only
        // when assertions are enabled.
        assert !gadgets.isEmpty() : dashboard;
        return MigratedDashboard.of(dashboard.portalPage, gadgets, mappings);
    }

    private @Nullable DashboardData getDashboardData(final PortalPage portalPage) {
        final List<GadgetData> gadgets =
                portletConfigurationManager.getByPortalPage(portalPage.getId()).stream()
                        // Only gadgets within XML namespace 'com.qotilabs.jira.rich-filters-plugin',
                        // which is the namespace that Rich Filter uses.
                        .map(config -> {
                            // A null key marks a non-Rich Filter gadget; the nonNull filter below
                            // drops these entries.
                            final GadgetTypeKey typeKey = getRichFilterGadgetTypeKey(config);
                            if (null == typeKey) {
                                return null;
                            }
                            return new GadgetData(typeKey, config);
                        })
                        .filter(Objects::nonNull)
                        .collect(Utils.toImmutableList());
        // Returning null here avoids the IllegalArgumentException that DashboardData throws for an
        // empty list.
        if (gadgets.isEmpty()) {
            return null;
        }
        return new DashboardData(portalPage, gadgets);
    }

    private @Nullable GadgetTypeKey getRichFilterGadgetTypeKey(final PortletConfiguration config) {
        // For example, a spec URI with the relative path
        // "rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:abc" yields "abc" for
        // GadgetTypeKey.fromGadgetXml. A URI with a host, or a path starting with "/", fails a
        // filter and gives null.
        return config.getOpenSocialSpecUri().toOptional()
                .filter(uri -> null == uri.getRawAuthority()) // no custom host+port data
                .map(URI::getPath)
                .filter(path -> path.startsWith("rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:"))
                .map(path -> path.substring("rest/gadgets/1.0/g/com.qotilabs.jira.rich-filters-plugin:".length()))
                .map(GadgetTypeKey::fromGadgetXml)
                .orElse(null);
    }

    /**
     * Unlike getRichFilterDashboard, no Rich Filter gadget check is done here.
     */
    public PortalPage getPortalByPageId(Long dashboardId) {
        return portalPageManager.getPortalPageById(dashboardId);
    }

    public EnclosedIterable<PortalPage> gelAllPortalPages() {
        return portalPageManager.getAll();
    }

    public List<PortletConfiguration> getPortletConfig(PortalPage page) {
        return portletConfigurationManager.getByPortalPage(page.getId());
    }

    /**
     * Pairs a gadget's parsed Rich Filter type key with its stored configuration, including the
     * user prefs read during mapping.
     */
    public static final class GadgetData {
        public final GadgetTypeKey typeKey;
        public final PortletConfiguration config;

        public GadgetData(final GadgetTypeKey typeKey, final PortletConfiguration config) {
            this.typeKey = typeKey;
            this.config = config;
        }
    }

    public static final class DashboardData {
        public final PortalPage portalPage;
        public final List<GadgetData> gadgets;

        public DashboardData(final PortalPage portalPage, final List<GadgetData> gadgets) {
            // The non-empty rule is what lets applyMappedData assert a non-empty result. The list
            // is stored through Immutable.immutableListCopy.
            if (gadgets.isEmpty()) {
                throw new IllegalArgumentException("gadgets is empty");
            }
            this.portalPage = portalPage;
            this.gadgets = Immutable.immutableListCopy(gadgets);
        }

    }
}
