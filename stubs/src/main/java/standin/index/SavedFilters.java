// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.index;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.sharing.ShareManager;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.sharing.type.ShareType;
import com.atlassian.jira.user.ApplicationUser;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import standin.data.JiraData;
import standin.jira.Sharing;

/**
 * Saved filters kept in memory, first those of the data file; a user sees the filters shared with them (all of
 * them without a share manager; searches go through the host's {@link Sharing}). A share in the file is "global",
 * "authenticated", "group:NAME", "user:KEY" or "project:ID".
 */
public final class SavedFilters implements SearchRequestManager {
    private static final List<ShareType.Name> SHARE_TYPES = List.of(ShareType.Name.GLOBAL, ShareType.Name.AUTHENTICATED,
            ShareType.Name.GROUP, ShareType.Name.USER, ShareType.Name.PROJECT);
    private final List<SearchRequest> filters = new ArrayList<>();

    public SavedFilters(JiraData data) {
        for (JsonNode n : data.filters) {
            SearchRequest filter;
            try {
                filter = new SearchRequest(new JqlQueryParser().parseQuery(n.get("jql").asText()),
                        data.user(n.get("owner").asText()), n.get("name").asText(), n.path("description").asText(null),
                        n.get("id").asLong());
            } catch (JqlParseException e) {
                throw new IllegalArgumentException("Bad JQL in data file: " + n, e);
            }
            for (JsonNode share : n.path("shares")) {
                String[] parts = share.asText().split(":", 2);
                ShareType.Name type = SHARE_TYPES.stream().filter(t -> t.toString().equals(parts[0])).findFirst().orElseThrow();
                filter.permissions.add(Sharing.share(type, parts.length > 1 ? parts[1] : null, null));
            }
            add(filter);
        }
    }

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
        // Jira searches its shared-entity index; here the in-memory filter list is matched through
        // Sharing, so the registered share manager must be a Sharing.
        ShareManager shares = ComponentAccessor.getComponent(ShareManager.class);
        return ((Sharing) shares).search(filters, SearchRequest::getName, params, user, pagePosition, pageWidth);
    }

    private static boolean visible(ApplicationUser user, SearchRequest filter) {
        ShareManager shares = ComponentAccessor.getComponent(ShareManager.class);
        // With no share manager registered, every filter counts as visible here, whereas Jira
        // checks the filter's shares.
        return shares == null || shares.isSharedWith(user, filter);
    }
}
