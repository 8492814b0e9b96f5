// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.portal;

import com.atlassian.jira.sharing.SharedEntity;

public interface PortalPage extends SharedEntity {
    String getName();

    String getDescription();
}
