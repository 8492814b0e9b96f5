// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.QueryParams;

public interface UrlReadingWebResourceTransformer {
    DownloadableResource transform(TransformableResource transformableResource, QueryParams params);
}
