// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.sharing;

import com.atlassian.jira.user.ApplicationUser;

/** Something shared with users: a saved filter or a dashboard. */
public interface SharedEntity {
    Long getId();

    ApplicationUser getOwner();

    Iterable<SharePermission> getPermissions();
}
