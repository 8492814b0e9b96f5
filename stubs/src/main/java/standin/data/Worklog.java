// Stand-in internals (not host API): a worklog of the data file.
package standin.data;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

/** Work logged on an issue: who, when it started, and how many seconds. */
public class Worklog {
    public final Long id;
    public final Issue issue;
    public final ApplicationUser author;
    public final Date started;
    public final long timeSpent;

    public Worklog(Long id, Issue issue, ApplicationUser author, Date started, long timeSpent) {
        this.id = id;
        this.issue = issue;
        this.author = author;
        this.started = started;
        this.timeSpent = timeSpent;
    }
}
