// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.web.component.jql;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

public interface AutoCompleteJsonGenerator {
    String getVisibleFieldNamesJson(ApplicationUser user, Locale locale);

    String getVisibleFunctionNamesJson(ApplicationUser user, Locale locale);

    String getJqlReservedWordsJson();
}
