// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.botronsoft.cmj.spi.configuration;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import java.util.Optional;

public interface ConfigurationReferenceLookup {
    Optional<Field> lookupField(String id);

    Optional<Query> lookupQuery(String id);

    Optional<SearchRequest> lookupSearchRequest(String id);

    Optional<ApplicationUser> lookupUser(String id);
}
