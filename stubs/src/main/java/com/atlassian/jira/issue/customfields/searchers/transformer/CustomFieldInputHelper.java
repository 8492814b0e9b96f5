// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.user.ApplicationUser;

public interface CustomFieldInputHelper {
    /** The field name when it names only this field, otherwise the primary clause name ({@code cf[id]}). */
    String getUniqueClauseName(ApplicationUser user, String primaryName, String fieldName);
}
