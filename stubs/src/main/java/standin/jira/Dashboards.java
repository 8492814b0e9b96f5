// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.jira;

import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfiguration;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.sharing.ShareManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.EnclosedIterable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Dashboards and their gadgets held in memory; none unless the data loader adds some. */
public final class Dashboards implements PortalPageManager, PortletConfigurationManager {
    private final Map<Long, PortalPage> pages = new ConcurrentHashMap<>();
    private final Map<Long, List<PortletConfiguration>> gadgets = new ConcurrentHashMap<>();
    private final ShareManager shareManager;

    public Dashboards(ShareManager shareManager) {
        this.shareManager = shareManager;
    }

    public void add(PortalPage page, List<PortletConfiguration> pageGadgets) {
        pages.put(page.getId(), page);
        gadgets.put(page.getId(), List.copyOf(pageGadgets));
    }

    @Override
    public EnclosedIterable<PortalPage> getAll() {
        return sink -> pages.values().forEach(sink::consume);
    }

    /** The dashboard if the user may view it, otherwise null. */
    @Override
    public PortalPage getPortalPage(ApplicationUser user, Long id) {
        PortalPage page = getPortalPageById(id);
        return page != null && shareManager.isSharedWith(user, page) ? page : null;
    }

    @Override
    public PortalPage getPortalPageById(Long id) {
        return id == null ? null : pages.get(id);
    }

    @Override
    public List<PortletConfiguration> getByPortalPage(Long portalPageId) {
        return portalPageId == null ? List.of() : gadgets.getOrDefault(portalPageId, List.of());
    }
}
