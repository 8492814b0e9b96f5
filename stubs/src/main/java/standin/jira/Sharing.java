// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.jira;

import com.atlassian.jira.sharing.ShareManager;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.sharing.rights.ShareRights;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.sharing.type.ShareType;
import com.atlassian.jira.sharing.type.ShareTypeFactory;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Who sees a saved filter or dashboard: its owner views and edits it; others view it through its
 * shares (everyone, signed-in users, a user by key, a group, or a project: signed-in users).
 */
public final class Sharing implements ShareManager, ShareTypeFactory {
    private static final List<ShareType.Name> ORDER = List.of(ShareType.Name.GLOBAL, ShareType.Name.AUTHENTICATED,
            ShareType.Name.PROJECT, ShareType.Name.GROUP, ShareType.Name.USER);

    private final Users users;

    public Sharing(Users users) {
        this.users = users;
    }

    /** A share of the given type; param1 is the user key, group name or project id, param2 a role id or null. */
    public static SharePermission share(ShareType.Name type, String param1, String param2) {
        return new Share(type, param1, param2);
    }

    @Override
    public boolean isSharedWith(ApplicationUser user, SharedEntity entity) {
        return isSharedWith(user, entity, ShareRights.VIEW);
    }

    @Override
    public boolean isSharedWith(ApplicationUser user, SharedEntity entity, ShareRights rights) {
        if (user != null && Objects.equals(user, entity.getOwner())) {
            return true;
        }
        if (rights != ShareRights.VIEW) {
            return false;
        }
        for (SharePermission permission : entity.getPermissions()) {
            if (permits(user, permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ShareType getShareType(ShareType.Name type) {
        return () -> this::permits;
    }

    @Override
    public Comparator<SharePermission> getPermissionComparator() {
        return Comparator.<SharePermission>comparingInt(p -> ORDER.indexOf(p.getType()))
                .thenComparing(p -> String.valueOf(p.getParam1()));
    }

    private boolean permits(ApplicationUser user, SharePermission permission) {
        ShareType.Name type = permission.getType();
        if (type == ShareType.Name.GLOBAL) {
            return true;
        }
        if (user == null) {
            return false;
        }
        if (type == ShareType.Name.USER) {
            return user.getKey().equals(permission.getParam1());
        }
        if (type == ShareType.Name.GROUP) {
            return users.isUserInGroup(user, permission.getParam1());
        }
        return type == ShareType.Name.AUTHENTICATED || type == ShareType.Name.PROJECT;
    }

    /**
     * One page of the entities the user may view whose name matches. EXACT: every word of the
     * query (where ? and * are wildcards) is a word of the name. WILDCARD: every word of the query
     * begins a word of the name. A blank name matches all. Sorted by name.
     */
    public <T extends SharedEntity> SharedEntitySearchResult<T> search(List<T> entities, Function<T, String> nameOf,
            SharedEntitySearchParameters params, ApplicationUser user, int page, int pageSize) {
        String query = params.getName() == null ? "" : params.getName().trim().toLowerCase(Locale.ROOT);
        boolean prefix = params.getTextSearchMode() == SharedEntitySearchParameters.TextSearchMode.WILDCARD;
        List<Pattern> terms = new java.util.ArrayList<>();
        for (String term : query.split("[^\\p{L}\\p{N}?*]+")) {
            if (!term.isEmpty()) {
                String regex = Pattern.quote(term).replace("?", "\\E.\\Q").replace("*", "\\E.*\\Q");
                terms.add(Pattern.compile(prefix ? regex + ".*" : regex));
            }
        }
        Comparator<T> byName = Comparator.comparing(e -> nameOf.apply(e).toLowerCase(Locale.ROOT));
        List<T> found = entities.stream()
                .filter(e -> isSharedWith(user, e))
                .filter(e -> {
                    List<String> words = List.of(nameOf.apply(e).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
                    return terms.stream().allMatch(t -> words.stream().anyMatch(w -> t.matcher(w).matches()));
                })
                .sorted(params.isAscendingSort() ? byName : byName.reversed())
                .skip((long) page * pageSize)
                .limit(pageSize)
                .collect(Collectors.toList());
        return new SharedEntitySearchResult<>(found);
    }

    private record Share(ShareType.Name type, String param1, String param2) implements SharePermission {
        @Override
        public ShareType.Name getType() {
            return type;
        }

        @Override
        public String getParam1() {
            return param1;
        }

        @Override
        public String getParam2() {
            return param2;
        }
    }
}
