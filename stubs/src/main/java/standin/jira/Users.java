// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import standin.data.JiraData;
import standin.data.User;

/** The users and groups of the data file; names of users and groups ignore case. */
public final class Users implements UserManager, GroupManager, UserSearchService {
    private final JiraData data;

    public Users(JiraData data) {
        this.data = data;
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return userKey == null ? null : data.user(userKey);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return data.users.stream().filter(u -> u.getUsername().equalsIgnoreCase(userName)).findFirst().orElse(null);
    }

    @Override
    public Group getGroup(String groupName) {
        return data.groups.stream().filter(g -> g.equalsIgnoreCase(groupName)).findFirst().map(GroupImpl::new).orElse(null);
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        User member = user == null ? null : data.user(user.getKey());
        return member != null && member.getGroupNames().stream().anyMatch(g -> g.equalsIgnoreCase(groupName));
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, Group group) {
        return group != null && isUserInGroup(user, group.getName());
    }

    @Override
    public boolean canPerformAjaxSearch(ApplicationUser user) {
        // Any signed-in user may search, unlike Jira, which also checks the user's permission to
        // browse users.
        return user != null;
    }

    private record GroupImpl(String name) implements Group {
        @Override
        public String getName() {
            return name;
        }
    }
}
