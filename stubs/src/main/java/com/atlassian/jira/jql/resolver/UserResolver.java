// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.jql.resolver;

import java.util.List;

public interface UserResolver {
    /** The keys of the users whose user name, key, display name or e-mail is the given name. */
    List<String> getIdsFromName(String name);
}
