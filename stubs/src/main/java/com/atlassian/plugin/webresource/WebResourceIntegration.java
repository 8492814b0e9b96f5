// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.plugin.webresource;

import java.util.Locale;

public interface WebResourceIntegration {
    String getI18nText(Locale locale, String key);

    String getI18nRawText(Locale locale, String key);

    String getI18nStateHash();

    Locale getLocale();
}
