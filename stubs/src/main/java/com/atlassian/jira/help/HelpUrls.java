// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.help;

import java.util.Set;

public interface HelpUrls {
    HelpUrl getUrl(String key);

    Set<String> getUrlKeys();
}
