// Stand-in internals (not host API): a user of the data file.
package standin.data;

import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

/** A user of the data file; the user name is also the key. */
public class User implements ApplicationUser {
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final List<String> groupNames;

    public User(String name, String displayName, String emailAddress, List<String> groupNames) {
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.groupNames = groupNames;
    }

    @Override
    public String getKey() { return name; }

    @Override
    public String getUsername() { return name; }

    @Override
    public String getDisplayName() { return displayName; }

    public String getEmailAddress() { return emailAddress; }

    /** Names of the groups the user is a member of. */
    public List<String> getGroupNames() { return groupNames; }

    @Override
    public String toString() { return name; }
}
