package com.ixderix.rf.collect;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.issue.search.SearchQuery;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.collect.lucene.LuceneCollector;
import com.ixderix.rf.collect.table.QueryResults;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.IssueLuceneQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.LuceneIndexQuery;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SimpleCollector;
import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Counts, pages and collects issues. JQL searches run as the given user; searches of a Lucene index query run on
 * that index unchecked. Collectors get {@link LuceneCollector#endCollection()} after each search.
 */
@JiraComponent
@Profile("jira")
public final class SearchHelper {

    private final SearchService searchService;

    private final SearchProvider searchProvider;

    private final SearchProviderFactory searchProviderFactory;

    @Autowired
    public SearchHelper(
            @JiraImport final SearchService searchService,
            @JiraImport final SearchProvider searchProvider,
            @JiraImport final SearchProviderFactory searchProviderFactory
    ) {
        this.searchService = searchService;
        this.searchProvider = searchProvider;
        this.searchProviderFactory = searchProviderFactory;
    }

    /**
     * @return Hit count without the quick filters, <code>null</code> if the query has no quick filters
     */
    public @Nullable Long getUnfilteredHitCount(final GadgetQuery gadgetQuery, final @Nullable ApplicationUser user)
            throws SearchException {
        if (gadgetQuery.isNotFiltered()) {
            return null;
        }
        return countIssues(gadgetQuery.unfiltered().getJqlQuery(), user);
    }

    public long getFilteredHitCount(final GadgetQuery gadgetQuery, final @Nullable ApplicationUser user)
            throws SearchException {
        return countIssues(gadgetQuery.getJqlQuery(), user);
    }

    public long countIssues(final JqlQuery query, final @Nullable ApplicationUser user) throws SearchException {
        return this.searchService.searchCount(user, query);
    }

    /**
     * @return The page of issues from startIndex, in the query's order, with the total hit count
     */
    public QueryResults<Issue> searchIssuesAllFields(final GadgetQuery gadgetQuery, final int startIndex,
            final int maxResults, final @Nullable ApplicationUser user) throws SearchException {
        return toQueryResults(this.searchService.search(user, gadgetQuery.getJqlQuery(),
                new PagerFilter(startIndex, maxResults)));
    }

    /**
     * @return The page of issues from startIndex with only fieldsToLoad loaded, with the total hit count
     */
    public QueryResults<Issue> searchIssues(final JqlQuery query, final int startIndex, final int maxResults,
            final Set<String> fieldsToLoad, final @Nullable ApplicationUser user) throws SearchException {
        return searchIssues(query, null, startIndex, maxResults, fieldsToLoad, user);
    }

    /**
     * @param filterQuery Lucene query the issues must match too, <code>null</code> for none
     * @return The page of issues from startIndex with only fieldsToLoad loaded, with the total hit count
     */
    public QueryResults<Issue> searchIssues(final JqlQuery query, final @Nullable Query filterQuery,
            final int startIndex, final int maxResults, final Set<String> fieldsToLoad,
            final @Nullable ApplicationUser user) throws SearchException {
        SearchQuery searchQuery = SearchQuery.create(query, user);
        if (null != filterQuery) {
            searchQuery = searchQuery.luceneQuery(filterQuery);
        }
        return toQueryResults(this.searchProvider.search(searchQuery, new PagerFilter(startIndex, maxResults),
                fieldsToLoad));
    }

    public <C extends LuceneCollector> C collect(final JqlQuery query, final C collector,
            final @Nullable ApplicationUser user) throws SearchException {
        return collect(SearchQuery.create(query, user), collector);
    }

    /**
     * @param andQuery Issues query the hits must match too
     */
    public <C extends LuceneCollector> C collect(final JqlQuery query, final C collector,
            final IssueLuceneQuery andQuery, final @Nullable ApplicationUser user) throws SearchException {
        return collect(SearchQuery.create(query, user).luceneQuery(andQuery.getLuceneQuery()), collector);
    }

    /**
     * Searches the query's index with no permission check
     */
    public <C extends LuceneCollector> C collect(final LuceneIndexQuery query, final C collector)
            throws SearchException {
        try {
            this.searchProviderFactory.getSearcher(query.getLuceneIndex()).search(query.getLuceneQuery(),
                    new CollectorAdapter(collector));
        } catch (final IOException e) {
            throw new SearchException(e);
        }
        collector.endCollection();
        return collector;
    }

    private <C extends LuceneCollector> C collect(final SearchQuery query, final C collector)
            throws SearchException {
        this.searchProvider.search(query, new CollectorAdapter(collector));
        collector.endCollection();
        return collector;
    }

    private static QueryResults<Issue> toQueryResults(final SearchResults<Issue> results) {
        final List<Issue> issues = results.getResults();
        return new QueryResults<>(issues.stream(), issues.size(), results.getTotal());
    }

    /** Passes the segments and hits of a Lucene search to a {@link LuceneCollector} */
    private static final class CollectorAdapter extends SimpleCollector {
        private final LuceneCollector collector;

        CollectorAdapter(final LuceneCollector collector) {
            this.collector = collector;
        }

        @Override
        protected void doSetNextReader(final LeafReaderContext ctx) throws IOException {
            this.collector.setNextReader(ctx);
        }

        @Override
        public void collect(final int readerDocId) throws IOException {
            this.collector.collect(readerDocId);
        }

        @Override
        public boolean needsScores() {
            return false;
        }
    }
}
