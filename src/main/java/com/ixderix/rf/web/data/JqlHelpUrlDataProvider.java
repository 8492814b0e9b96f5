/*
 * Writes the Jira help URL for the "advanced_search" key as a JSON string, or the literal null
 * when Jira has no such key. The lookup happens when the Jsonable is written.
 */
package com.ixderix.rf.web.data;

import com.atlassian.jira.help.HelpUrl;
import com.atlassian.jira.help.HelpUrls;
import com.atlassian.json.marshal.Jsonable;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.webresource.api.data.WebResourceDataProvider;

import org.springframework.beans.factory.annotation.Autowired;

public class JqlHelpUrlDataProvider implements WebResourceDataProvider {
    private final HelpUrls helpUrls;

    @Autowired
    public JqlHelpUrlDataProvider(final @JiraImport HelpUrls helpUrls) {
        this.helpUrls = helpUrls;
    }

    @Override
    public Jsonable get() {
        return writer -> {
            assert null != writer;

            // getUrl is called only after the key is found in getUrlKeys, so a missing key yields
            // null output rather than a lookup.
            if (helpUrls.getUrlKeys().contains("advanced_search")) {
                final HelpUrl jqlHelpUrl = helpUrls.getUrl("advanced_search");
                writer.write("\"");
                // Double quotes inside the URL are backslash-escaped so they cannot end the JSON
                // string early.
                writer.write(jqlHelpUrl.getUrl().replace("\"", "\\\""));
                writer.write("\"");
            }
            else {
                writer.write("null");
            }
        };
    }
}
