package com.ixderix.rf.helpers;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.sharing.SharedEntityColumn;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.web.rest.beans.info.SavedFilterBean;
import com.ixderix.rf.web.rest.beans.info.SavedFiltersReplyBean;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import static com.ixderix.rf.util.Utils.getLogger;
import static com.ixderix.rf.util.Utils.nn;
import static com.ixderix.rf.util.Utils.nnl;
import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Searches saved filters by name for a user, one page at a time. Pages are numbered from 1 and
 * hold PAGE_SIZE filters.
 */
@JiraComponent
@Profile("jira")
public final class SavedFiltersHelper {

    private static final Logger log = getLogger(SavedFiltersHelper.class);

    public static final int PAGE_SIZE = 20;

    private final SearchRequestManager searchRequestManager;

    @Autowired
    public SavedFiltersHelper(@JiraImport SearchRequestManager searchRequestManager) {
        this.searchRequestManager = searchRequestManager;
    }

    /**
     * Matches a trimmed query made only of '?' and '*'. Such a query goes to the exact search
     * alone, because formatQuery treats '*' as a separator and "***" would turn into an empty
     * fuzzy query, which fuzzySearch asserts it never receives.
     */
    private static final Pattern LUCENE_WILDCARDS_PATTERN = Pattern.compile("^[?*]+$");

    /**
     * page is 1-based: page 1 skips nothing, and a page below 1 gives a negative skip count that
     * the searchers assert against. A null or blank query lists filters without a name criterion.
     */
    public SavedFiltersReplyBean searchSavedFiltersByQuery(String query, int page, @Nullable ApplicationUser user) {
        final List<SearchRequest> result;
        // Two modes of search must be considered:
        // Exact match:
        // This allows both exact match and a fuzzy search using wildcards
        // (Does not support prefixes, though they are not necessary due to wildcards)
        // Exact prefix match:
        // Nor wildcards neither fuzzy search is allowed in this case
        if (isBlank(query)) {
            result = makePagedResult(query, page, PAGE_SIZE, user, this::emptySearch);
        } else {
            // Trimming happens before the wildcard check, so " ** " still takes the exact-only
            // path; fuzzySearch also asserts its input is already trimmed.
            String trimmed = query.trim();
            if (LUCENE_WILDCARDS_PATTERN.matcher(trimmed).matches()) {
                result = makePagedResult(trimmed, page, PAGE_SIZE, user, this::exactSearch);
            } else {
                // First, we search verbatim.
                // This is the right behaviour and it is consistent with what a user would
                // expect.
                // Then, we try a fuzzy search.
                // (It is fuzzy because of wildcards)
                // We filter every duplicate out.
                result = makePagedResult(trimmed, page, PAGE_SIZE, user, this::exactSearch, this::fuzzySearch);
            }
        }
        List<SavedFilterBean> beans = result.stream()
                .map(SavedFilterBean::new)
                .collect(toList());
        return new SavedFiltersReplyBean(beans, page, PAGE_SIZE);
    }

    private SharedEntitySearchResult<SearchRequest> emptySearch(final String query, final int pageSize,
            final int skipPageCount, final @Nullable ApplicationUser user) {
        assert isBlank(query) : query;
        assert pageSize > 0 : pageSize;
        assert skipPageCount >= 0 : skipPageCount;

        // The query is only checked here; the search always runs with an empty name, so a null
        // query never reaches the builder.
        return search("",
                nn(SharedEntitySearchParameters.TextSearchMode.EXACT),
                pageSize, skipPageCount, user);
    }

    private SharedEntitySearchResult<SearchRequest> exactSearch(final String query, final int pageSize,
            final int skipPageCount, final @Nullable ApplicationUser user) {
        assert isNotBlank(query) : query;
        assert pageSize > 0 : pageSize;
        assert skipPageCount >= 0 : skipPageCount;
        return search(query,
                nn(SharedEntitySearchParameters.TextSearchMode.EXACT),
                pageSize, skipPageCount, user);
    }

    private SharedEntitySearchResult<SearchRequest> fuzzySearch(final String query, final int pageSize,
            final int skipPageCount, final @Nullable ApplicationUser user) {
        assert isNotBlank(query) : query;
        assert query.equals(query.trim()) : query;
        assert !LUCENE_WILDCARDS_PATTERN.matcher(query).matches() : query;
        assert pageSize > 0 : pageSize;
        assert skipPageCount >= 0 : skipPageCount;
        // formatQuery makes every word a required term, e.g. "sprint board" becomes "+sprint
        // +board", which is then matched in wildcard mode.
        return search(formatQuery(query),
                nn(SharedEntitySearchParameters.TextSearchMode.WILDCARD),
                pageSize, skipPageCount, user);
    }

    /**
     * Results are sorted by filter name, ascending. skipPageCount is a 0-based page index, not an
     * item count: index 2 with pageSize 20 starts at the 41st filter.
     */
    final SharedEntitySearchResult<SearchRequest> search(final String query, final SharedEntitySearchParameters.TextSearchMode mode,
            final int pageSize, final int skipPageCount, final @Nullable ApplicationUser user) {
        return searchRequestManager.search(
                new SharedEntitySearchParametersBuilder()
                        .setName(query)
                        .setTextSearchMode(mode)
                        .setSortColumn(SharedEntityColumn.NAME, true)
                        .toSearchParameters(),
                user, // userToRetrieve
                skipPageCount, pageSize);
    }

    @SafeVarargs
    private static final <T extends SharedEntity> List<T> makePagedResult(String query, int pageNumber, int pageSize,
            @Nullable ApplicationUser user, @NonNull Searcher<T>... searchers) {
        if (searchers.length == 0) {
            return emptyList();
        }
        // Callers number pages from 1, while searchers take a 0-based page index.
        int skipPages = pageNumber - 1;
        if (searchers.length == 1) {
            // If there is no merging to do, we just query the DB
            // skipping pages if needed.
            return nn(searchers[0].search(query, pageSize, pageNumber - 1, user).getResults());
        } else {
            // Otherwise,
            // container.skip(numberOfResultsToSkip).limit(pageSize)
            // Gets the optimal amount of DB roundtrips, but
            // it is only valid for streams of SORTED elements.
            // Since when we use multiple searches we cannot guarantee a priori
            // that they give elements following the same ordering relationship
            // we have to skip elements on the whole result stream.
            // The upside is that we can easily filter duplicates now.
            // The downside is that such parametrization may lead to performing
            // a lot of DB roundtrips when the user is paging through the results.
            // These issues could be avoided with some form of indexing
            // for the returned streams.
            int skipResultsCount = skipPages * pageSize;
            // First we merge results from different queries
            final Stream<T> streamWithDuplicates =
                    Arrays.stream(searchers).flatMap(searcher ->
                            streamSearcherResults(searcher, query, PAGE_SIZE, user));
            // Then we filter duplicates while skipping elements and limiting
            Set<Long> seenIds = new HashSet<>();
            // Only the first copy of each id is kept, so a filter found by the exact search keeps
            // its place and is dropped from later searchers' results. All of the first searcher's
            // results come before any of the second's. The HashSet is not thread-safe, so this
            // relies on the stream being sequential.
            final Stream<T> streamWithoutDuplicates =
                    streamWithDuplicates.filter(item -> seenIds.add(nn(item.getId())));
            // Example: page 3 with pageSize 20 discards the first 40 unique filters and returns
            // the next 20, or fewer when the searchers run out.
            return streamWithoutDuplicates
                    .skip(skipResultsCount)
                    .limit(pageSize)
                    .collect(toList());
        }
    }

    /**
     * Streams every result of one searcher, fetching page index 0, 1, 2 and so on. The stream ends
     * at the first empty page or at the first exception from the searcher, which is swallowed, so
     * a failing search looks the same as running out of results.
     */
    private static <T extends SharedEntity> Stream<T> streamSearcherResults(Searcher<T> searcher,
            String query, int pageSize, @Nullable ApplicationUser user) {
        // First we define an iterator which views
        // its elements as List<T>s.
        // We need  to consider such fact.
        // Indeed, a list means that we have a page of results.
        // So we view the stream we are building as a Stream of pages (of T)
        Iterator<List<T>> pagesIterator = new Iterator<List<T>>() {

            // Holds the page fetched by hasNext until next hands it out, so repeated hasNext calls
            // neither skip a page nor query again.
            private @Nullable SharedEntitySearchResult<T> nextResult = null;
            private int searcherPage = 0;

            @Override
            public boolean hasNext() {
                SharedEntitySearchResult<T> next = getNext();
                return null != next && !next.isEmpty();
            }

            @Override
            public List<T> next() {
                SharedEntitySearchResult<T> next = getNext();
                if (null == next || next.isEmpty()) {
                    throw new NoSuchElementException();
                }
                List<T> results = nnl(next.getResults());
                // Clearing the cache makes the following hasNext fetch the next page.
                nextResult = null;
                return results;
            }

            private @Nullable SharedEntitySearchResult<T> getNext() {
                if (null != nextResult) {
                    return nextResult;
                }
                try {
                    // The page index advances even when the search throws.
                    return nextResult = searcher.search(query, pageSize, searcherPage++, user);
                } catch (Exception e) {
                    log.warn("Saved filter search failed for query '{}', page {}", query, searcherPage - 1, e);
                    return null;
                }
            }
        };
        // ORDERED keeps the page order. The stream is sequential (false) because callers run it
        // through skip/limit and a non-thread-safe HashSet.
        Spliterator<List<T>> pagesSpliterator = Spliterators.spliteratorUnknownSize(
                pagesIterator, Spliterator.ORDERED | Spliterator.NONNULL);
        // Now, we build a stream of List<T>, i.e. a stream of pages.
        Stream<List<T>> pagesStream = StreamSupport.stream(pagesSpliterator, false);
        return pagesStream.flatMap(List::stream);
    }

    // We introduce this private interface in order to express a search functionality on saved filters.
    // If many different functions can search for filters, we have a uniform API for them.
    private interface Searcher<T extends SharedEntity> {
        SharedEntitySearchResult<T> search(String query, final int pageSize, final int skipPageCount,
                final @Nullable ApplicationUser user);
    }

    /**
     * Formats the user query so that every word in it is a required term.
     * <p>Punctuation and wildcard like characters are treated as separators and dropped, thus this method
     * should not be used if wildcard like characters are meant to search in text.</p>
     *
     * @param query the user's query as provided through the API.
     * @return the correctly formatted query.
     */
    private String formatQuery(String query) {
        if (isBlank(query)) {
            return query;
        } else {
            final StringBuilder sb = new StringBuilder();
            // The delimiters include '*' but not '?' or '.', so those stay inside tokens; e.g.
            // "my-team/board" becomes "+my +team +board". Tabs and other whitespace are not
            // delimiters, hence the blank-token check.
            for (final StringTokenizer tokenizer =
                         new StringTokenizer(query, "-_/\\,+=&^%$#*@!~`'\":;<> "); tokenizer.hasMoreElements(); ) {
                final String token = tokenizer.nextToken();
                if (isBlank(token)) {
                    continue;
                }
                sb.append("+")
                        .append(token)
                        .append(" ");
            }
            // trim drops the trailing space. A query made only of delimiters, such as "--", yields
            // an empty string.
            return sb.toString().trim();
        }
    }

}
