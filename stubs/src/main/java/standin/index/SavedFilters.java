// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.index;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.sharing.ShareManager;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** Saved filters kept in memory; a user sees the filters shared with them (all of them without a share manager). */
public final class SavedFilters implements SearchRequestManager {
    private final List<SearchRequest> filters = new ArrayList<>();

    public synchronized void add(SearchRequest filter) {
        filters.add(filter);
    }

    @Override
    public synchronized SearchRequest getSearchRequestById(Long id) {
        return filters.stream().filter(f -> f.getId() != null && f.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public SearchRequest getSearchRequestById(ApplicationUser user, Long id) {
        SearchRequest filter = getSearchRequestById(id);
        return filter != null && visible(user, filter) ? filter : null;
    }

    @Override
    public synchronized SharedEntitySearchResult<SearchRequest> search(SharedEntitySearchParameters params,
            ApplicationUser user, int pagePosition, int pageWidth) {
        String name = params.getName() == null ? "" : params.getName().toLowerCase(Locale.ROOT);
        boolean exact = params.getTextSearchMode() == SharedEntitySearchParameters.TextSearchMode.EXACT;
        Comparator<SearchRequest> byName = Comparator.comparing(SearchRequest::getName, String.CASE_INSENSITIVE_ORDER);
        List<SearchRequest> found = filters.stream().filter(f -> visible(user, f))
                .filter(f -> name.isEmpty() || (exact ? f.getName().toLowerCase(Locale.ROOT).equals(name)
                        : f.getName().toLowerCase(Locale.ROOT).contains(name)))
                .sorted(params.isAscendingSort() ? byName : byName.reversed())
                .skip((long) pagePosition * pageWidth).limit(pageWidth).collect(Collectors.toList());
        return new SharedEntitySearchResult<>(found);
    }

    private static boolean visible(ApplicationUser user, SearchRequest filter) {
        ShareManager shares = ComponentAccessor.getComponent(ShareManager.class);
        return shares == null || shares.isSharedWith(user, filter);
    }
}
