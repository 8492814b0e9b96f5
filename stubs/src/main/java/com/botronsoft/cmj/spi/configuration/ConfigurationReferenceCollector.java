// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.botronsoft.cmj.spi.configuration;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public interface ConfigurationReferenceCollector {
    void collectField(String id, Field field);

    void collectQuery(String id, Query query);

    void collectSearchRequest(String id, SearchRequest searchRequest);

    void collectUser(String id, ApplicationUser user);
}
