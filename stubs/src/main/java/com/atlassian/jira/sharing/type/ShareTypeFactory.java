// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.sharing.type;

import com.atlassian.jira.sharing.SharePermission;

import java.util.Comparator;

public interface ShareTypeFactory {
    ShareType getShareType(ShareType.Name type);

    Comparator<SharePermission> getPermissionComparator();
}
