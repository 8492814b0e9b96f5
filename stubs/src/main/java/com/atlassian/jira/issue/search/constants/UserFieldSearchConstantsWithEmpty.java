// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.issue.search.ClauseNames;

import java.util.Set;

public class UserFieldSearchConstantsWithEmpty extends SimpleFieldSearchConstantsWithEmpty {
    public UserFieldSearchConstantsWithEmpty(String indexField, ClauseNames names, String fieldId) {
        super(indexField, names, fieldId, () -> Set.of("com.atlassian.jira.user.ApplicationUser"));
    }
}
