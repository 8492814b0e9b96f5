/*
 * Jira Spring component that holds the shared search and query helpers and builds a fresh
 * BitsetCache for each gadget query and user. Every call to makeBitsetCache returns a new instance
 * with empty caches, so cached results are never shared between calls.
 */
package com.ixderix.rf.collect.common;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.tally.worklog.WorklogEntriesFilterHelper;
import com.ixderix.rf.helpers.LuceneHelper;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.QueryHelper;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@Profile("jira")
@JiraComponent
public final class BitsetCacheFactory {
    private final QueryHelper queryHelper;
    private final SearchHelper searchHelper;
    private final LuceneHelper luceneHelper;
    private final WorklogEntriesFilterHelper worklogEntriesFilterHelper;

    @Autowired
    public BitsetCacheFactory(QueryHelper queryHelper, SearchHelper searchHelper,
                              WorklogEntriesFilterHelper worklogEntriesFilterHelper, LuceneHelper luceneHelper) {
        this.queryHelper = queryHelper;
        this.searchHelper = searchHelper;
        this.luceneHelper = luceneHelper;
        this.worklogEntriesFilterHelper = worklogEntriesFilterHelper;
    }

    /**
     * The user may be null, and it is passed through unchanged to the searches the cache runs.
     */
    public BitsetCache makeBitsetCache(GadgetQuery gadgetQuery, @Nullable ApplicationUser user) {
        return new BitsetCache(gadgetQuery, searchHelper, queryHelper,
                luceneHelper, worklogEntriesFilterHelper, user);
    }
}
