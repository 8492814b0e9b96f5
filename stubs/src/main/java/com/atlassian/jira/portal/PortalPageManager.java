// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.portal;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.EnclosedIterable;

public interface PortalPageManager {
    EnclosedIterable<PortalPage> getAll();

    PortalPage getPortalPage(ApplicationUser user, Long id);

    PortalPage getPortalPageById(Long id);
}
