// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.webresource.url.UrlBuilder;

public interface TransformerUrlBuilder {
    void addToUrl(UrlBuilder urlBuilder);
}
