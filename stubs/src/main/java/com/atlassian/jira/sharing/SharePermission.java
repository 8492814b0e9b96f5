// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.sharing;

import com.atlassian.jira.sharing.type.ShareType;

public interface SharePermission {
    ShareType.Name getType();

    String getParam1();

    String getParam2();
}
