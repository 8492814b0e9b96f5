// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.plugin.webresource.url;

public interface UrlBuilder {
    void addToHash(String name, Object value);

    void addToQueryString(String name, String value);
}
