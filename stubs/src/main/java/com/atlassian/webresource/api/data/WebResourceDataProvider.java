// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.webresource.api.data;

import com.atlassian.json.marshal.Jsonable;

public interface WebResourceDataProvider {
    Jsonable get();
}
