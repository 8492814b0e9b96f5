// Stand-in for the host's API (not the real library): written from the plug-in's calls, called members only.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

/** A JQL query run for a user, optionally narrowed by an extra Lucene query that must also match. */
public final class SearchQuery {
    private final Query query;
    private final ApplicationUser user;
    private final org.apache.lucene.search.Query luceneQuery;

    private SearchQuery(Query query, ApplicationUser user, org.apache.lucene.search.Query luceneQuery) {
        this.query = query;
        this.user = user;
        this.luceneQuery = luceneQuery;
    }

    public static SearchQuery create(Query query, ApplicationUser user) {
        return new SearchQuery(query, user, null);
    }

    public SearchQuery luceneQuery(org.apache.lucene.search.Query andQuery) {
        return new SearchQuery(query, user, andQuery);
    }

    public Query getQuery() {
        return query;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public org.apache.lucene.search.Query getLuceneQuery() {
        return luceneQuery;
    }
}
