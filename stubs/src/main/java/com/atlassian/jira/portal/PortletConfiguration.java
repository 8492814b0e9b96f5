// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.portal;

import com.atlassian.gadgets.dashboard.Color;

import io.atlassian.fugue.Option;

import java.net.URI;
import java.util.Map;

public interface PortletConfiguration {
    Long getId();

    int getColumn();

    int getRow();

    Color getColor();

    Option<URI> getOpenSocialSpecUri();

    Map<String, String> getUserPrefs();
}
