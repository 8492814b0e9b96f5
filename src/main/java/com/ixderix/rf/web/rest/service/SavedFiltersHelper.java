/*
 * Searches Jira saved filters by name and returns one page of matches. searchSavedFiltersByQuery
 * picks the searchers. A blank query gets a single empty-name exact search, a query of only
 * wildcard characters gets an exact search, and any other query gets an exact search followed by a
 * tokenized wildcard search. makePagedResult asks a single searcher for the page directly. With
 * several searchers it streams each one page by page, drops repeated ids and cuts the requested
 * page from the combined stream. Matches are converted through RichFilterHelper into a
 * SavedFiltersReplyBean.
 */
package com.ixderix.rf.web.rest.service;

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
import com.ixderix.rf.config.manage.RichFilterSearchResult;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.info.SavedFiltersReplyBean;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings({ "null", "unused" })
@JiraComponent
@Profile("jira")
public final class SavedFiltersHelper {
    private static final Logger log = Utils.getLogger(SavedFiltersHelper.class);

    // Used both as the size of the reply page and as the fetch size for each searcher page while
    // combining.
    public static final int PAGE_SIZE = 20;

    private final SearchRequestManager searchRequestManager;
    private final RichFilterHelper richFilterHelper;

    @Autowired
    public SavedFiltersHelper(@JiraImport SearchRequestManager searchRequestManager,
                              RichFilterHelper richFilterHelper) {
        this.searchRequestManager = searchRequestManager;
        this.richFilterHelper = richFilterHelper;
    }

    // Matches input made only of ? and * characters, such as "**" or "?*". Such input never
    // reaches the wildcard search.
    private static final Pattern LUCENE_WILDCARDS_PATTERN = Pattern.compile("^[?*]+$");

    // page is one-based. The blank branch passes the untrimmed query along, but emptySearch
    // ignores it and searches with an empty name.
    public SavedFiltersReplyBean searchSavedFiltersByQuery(String query, final int page, final RequestCtx ctx) {
        @Nullable ApplicationUser user = ctx.user;

        List<SearchRequest> result;
        if (StringUtils.isBlank(query)) {
            result = makePagedResult(query, page, PAGE_SIZE, user, this::emptySearch);
        } else {
            final String trimmed = query.trim();
            if (LUCENE_WILDCARDS_PATTERN.matcher(trimmed).matches()) {
                result = makePagedResult(trimmed, page, PAGE_SIZE, user, this::exactSearch);
            } else {
                // Exact search comes first, so exact matches lead the combined list and the
                // deduplication keeps them over later wildcard hits with the same id.
                result = makePagedResult(trimmed, page, PAGE_SIZE, user, this::exactSearch, this::fuzzySearch);
            }
        }

        List<RichFilterSearchResult.JiraFilterSearchResultOutputBean> beans = result.stream()
            .map(f -> richFilterHelper.toJiraFilterSearchResultFunction.apply(f, ctx))
            .collect(Collectors.toList());

        return new SavedFiltersReplyBean(beans, page, PAGE_SIZE);
    }

    @NonNull
    private SharedEntitySearchResult<SearchRequest> emptySearch(@NonNull String query,
                                                                int pageSize, int skipPageCount,
                                                                @Nullable ApplicationUser user) {
        assert StringUtils.isBlank(query) : query;
        assert pageSize > 0 : pageSize;
        assert skipPageCount >= 0 : skipPageCount;

        return search("", Utils.nn(SharedEntitySearchParameters.TextSearchMode.EXACT), pageSize, skipPageCount, user);
    }

    @NonNull
    private SharedEntitySearchResult<SearchRequest> exactSearch(@NonNull String query,
                                                                int pageSize, int skipPageCount,
                                                                @Nullable ApplicationUser user) {
        assert StringUtils.isNotBlank(query) : query;
        assert pageSize > 0 : pageSize;
        assert skipPageCount >= 0 : skipPageCount;

        return search(query, Utils.nn(SharedEntitySearchParameters.TextSearchMode.EXACT), pageSize, skipPageCount, user);
    }

    @NonNull
    private SharedEntitySearchResult<SearchRequest> fuzzySearch(@NonNull String query,
                                                                int pageSize, int skipPageCount,
                                                                @Nullable ApplicationUser user) {
        assert StringUtils.isNotBlank(query) : query;
        assert query.equals(query.trim()) : query;
        assert ! LUCENE_WILDCARDS_PATTERN.matcher(query).matches() : query;
        assert pageSize > 0 : pageSize;
        assert skipPageCount >= 0 : skipPageCount;

        return search(formatQuery(query), Utils.nn(SharedEntitySearchParameters.TextSearchMode.WILDCARD), pageSize, skipPageCount, user);
    }

    @NonNull
    final SharedEntitySearchResult<SearchRequest> search(@NonNull String query,
                                                         SharedEntitySearchParameters.TextSearchMode mode,
                                                         int pageSize, int skipPageCount,
                                                         @Nullable ApplicationUser user) {
        return searchRequestManager.search(
                new SharedEntitySearchParametersBuilder().setName(query)
                    .setTextSearchMode(mode)
                    .setSortColumn(SharedEntityColumn.NAME, true)
                    .toSearchParameters(),
                user, skipPageCount, pageSize
        );
    }

    // Shape shared by emptySearch, exactSearch and fuzzySearch, so method references to them can
    // be passed to makePagedResult.
    private interface Searcher<T extends SharedEntity> {
        @NonNull
        SharedEntitySearchResult<T> search(@NonNull String query,
                                           int pageSize, int skipPageCount,
                                           @Nullable ApplicationUser user);
    }

    @NonNull
    @SafeVarargs
    private static final <T extends SharedEntity>
    List<T> makePagedResult(final String query, int pageNumber, int pageSize,
                            @Nullable ApplicationUser user,
                            @NonNull Searcher<T> ... searchers) {

        // With no searchers there is nothing to query, so an empty list comes back.
        if (searchers.length == 0) {
            return Collections.emptyList();
        }

        // the user input is one-based pageNumber, each searcher is zero-based:
        //
        int skipPages = pageNumber - 1;

        // With one searcher no deduplication is needed, so its zero-based page pageNumber - 1 is
        // returned as is.
        if (searchers.length == 1) {
            // a single searcher can be asked for the requested page directly
            return Utils.nn(searchers[0].search(query, pageSize, pageNumber - 1, user)
                .getResults());
        }

        // Results of several searchers are combined into one unique list:
        // all searcher results are streamed from their first page on,
        // then the requested page is cut out of the combined stream.
        //
        int skipResultsCount = skipPages * pageSize;

        // Every searcher is read from its first page, using PAGE_SIZE as the fetch size, and the
        // pages are concatenated in searcher order.
        Stream<T> streamWithDuplicates = Arrays.stream(searchers)
            .flatMap(searcher -> streamSearcherResults(searcher, query, PAGE_SIZE, user));

        // different searchers may return the same item, so keep only the first one per id:
        //
        Set<Long> seenIds = new HashSet<>();
        // HashSet.add returns false for an id already seen, so only the first item per id passes.
        // Example: ids 5, 7 then 7, 9 give 5, 7, 9. The set is local to this call.
        Stream<T> streamWithoutDuplicates = streamWithDuplicates.filter(item -> seenIds.add(Utils.nn(item.getId())));

        // Example: page 3 with size 20 skips the first 40 unique items and keeps the next 20, or
        // fewer when the searchers run out.
        return streamWithoutDuplicates.skip(skipResultsCount).limit(pageSize).collect(Collectors.toList());
    }

    // Turns a paged searcher into one stream of items, reading page 0, then 1, and so on. The
    // stream ends at the first null or empty page, or at the first search that throws.
    @NonNull
    private static <T extends SharedEntity>
    Stream<T> streamSearcherResults(Searcher<T> searcher,
                                    String query, int pageSize,
                                    @Nullable ApplicationUser user) {

        Iterator<List<T>> pagesIterator = new Iterator<List<T>>() {
            // Caches the fetched page so that hasNext followed by next costs one search. next
            // clears it so the following hasNext fetches the next page.
            private @Nullable SharedEntitySearchResult<T> nextResult = null;
            private int searcherPage = 0;

            @Override
            public boolean hasNext() {
                final SharedEntitySearchResult<T> next = getNext();
                return null != next && ! next.isEmpty();
            }

            @NonNull
            @Override
            public List<T> next() {
                final SharedEntitySearchResult<T> next = getNext();
                if (null != next && ! next.isEmpty()) {
                    List<T> results = Utils.nnl(next.getResults());
                    nextResult = null;

                    return results;
                }

                throw new NoSuchElementException();
            }


            @Nullable
            private SharedEntitySearchResult<T> getNext() {
                if (null != nextResult) {
                    return nextResult;
                }

                // An exception from the search is logged and not rethrown. It ends this searcher's
                // stream instead of failing the whole request.
                try {
                    // searcherPage is advanced as the fetch starts, so a failed page is not
                    // retried and the log below reports searcherPage - 1.
                    return nextResult = searcher.search(query, pageSize, searcherPage++, user);
                } catch (Exception e) {
                    log.warn("Saved filter search failed for query '{}', page {}", query, searcherPage - 1, e);
                    return null;
                }
            }
        };

        // The number of pages is unknown in advance. The pages are non-null and ordered, which
        // preserves searcher page order in the flattened stream.
        Spliterator<List<T>> pagesSpliterator = Spliterators.spliteratorUnknownSize(pagesIterator,
                Spliterator.NONNULL |
                Spliterator.ORDERED);

        Stream<List<T>> pagesStream = StreamSupport.stream(pagesSpliterator, false);

        // flatten the pages into one stream of single results:
        //
        return pagesStream.flatMap(list -> list.stream());
    }

    @NonNull
    private String formatQuery(String query) {
        if (StringUtils.isBlank(query)) {
            return query;
        }

        StringBuilder sb = new StringBuilder();
        StringTokenizer tokenizer = new StringTokenizer(query, "-_/\\,+=&^%$#*@!~`'\":;<> ");

        while (tokenizer.hasMoreElements()) {
            String token = tokenizer.nextToken();
            if (!StringUtils.isBlank(token)) {
                sb.append("+").append(token).append(" ");
            }
        }

        return sb.toString().trim();
    }
}
