/*
 * Writes the JQL auto-complete data as one JSON object. The object holds the field names and
 * function names visible to the current user in their locale, plus the JQL reserved words, each
 * supplied by Jira as ready-made JSON text. The lookups run when the Jsonable is written. If any
 * of them throws, the literal null is written instead of the object.
 */
package com.ixderix.rf.web.data;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.atlassian.json.marshal.Jsonable;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.ixderix.rf.util.Utils;

import java.util.Locale;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides some of the JSON data required by the JQL auto-complete feature.
 */
public final class JqlAutoCompleteDataProvider implements WebResourceDataProvider {
    private static final Logger log = Utils.getLogger(JqlAutoCompleteDataProvider.class);

    private final JiraAuthenticationContext authenticationContext;
    private final AutoCompleteJsonGenerator autoCompleteJsonGenerator;

    @Autowired
    public JqlAutoCompleteDataProvider(final @JiraImport JiraAuthenticationContext jiraAuthenticationContext,
                                       final @JiraImport AutoCompleteJsonGenerator autoCompleteJsonGenerator)
                                        {
        this.authenticationContext = jiraAuthenticationContext;
        this.autoCompleteJsonGenerator = autoCompleteJsonGenerator;
    }

    @Override
    public Jsonable get() {
        // User and locale are read at write time, so the lists match the request being rendered.
        return writer -> {
            assert null != writer;

            final ApplicationUser currentUser = authenticationContext.getLoggedInUser();
            final Locale currentLocale = authenticationContext.getLocale();

            final String jqlFieldNames;
            final String jqlFunctionNames;
            final String jqlReservedWords;

            // All three strings are fetched before anything is written, so a failure in any of
            // them leaves only "null" on the writer rather than a half-built object.
            try {
                jqlFieldNames = autoCompleteJsonGenerator.getVisibleFieldNamesJson(currentUser, currentLocale);
                jqlFunctionNames = autoCompleteJsonGenerator.getVisibleFunctionNamesJson(currentUser, currentLocale);
                jqlReservedWords = autoCompleteJsonGenerator.getJqlReservedWordsJson();
            } catch (Exception e) {
                writer.write("null");
                log.error("Error loading JQL auto-complete data", e);
                return;
            }

            // The fetched strings are spliced in verbatim as JSON values. The output is valid JSON
            // only if the generator returns valid JSON. The newlines before each comma only change
            // layout.
            writer.write("{\"jqlFieldNames\":");
            writer.write(jqlFieldNames);
            writer.write("\n,\"jqlFunctionNames\":");
            writer.write(jqlFunctionNames);
            writer.write("\n,\"jqlReservedWords\":");
            writer.write(jqlReservedWords);
            writer.write("\n}");
        };
    }
}
