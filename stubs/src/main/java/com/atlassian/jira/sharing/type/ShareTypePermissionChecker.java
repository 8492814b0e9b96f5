// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.sharing.type;

import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.user.ApplicationUser;

public interface ShareTypePermissionChecker {
    boolean hasPermission(ApplicationUser user, SharePermission permission);
}
