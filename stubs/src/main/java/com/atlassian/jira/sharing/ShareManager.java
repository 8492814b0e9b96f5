// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.sharing;

import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.user.ApplicationUser;

public interface ShareManager {
    boolean isSharedWith(ApplicationUser user, SharedEntity entity);

    boolean isSharedWith(ApplicationUser user, SharedEntity entity, ShareRights rights);
}
