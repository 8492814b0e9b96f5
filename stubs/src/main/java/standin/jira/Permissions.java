// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Members of "jira-administrators" administer; every signed-in user may bulk change and browse
 * every project. Anonymous users have no permission.
 */
public final class Permissions implements GlobalPermissionManager, PermissionManager {
    public static final String ADMINISTRATORS = "jira-administrators";

    private final Users users;

    public Permissions(Users users) {
        this.users = users;
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        if (permission == GlobalPermissionKey.BULK_CHANGE) {
            return user != null;
        }
        return users.isUserInGroup(user, ADMINISTRATORS);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        return project != null && user != null;
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user) {
        return issue != null && user != null;
    }
}
