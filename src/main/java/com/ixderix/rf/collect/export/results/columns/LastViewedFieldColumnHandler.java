/*
 * Fills a date-time column with the time the logged-in user last viewed each issue. getDate takes
 * the issue ID, and getTimestampForIssue wraps the found value in a Timestamp.
 * getLongTimestampForIssue scans the user's full issue history, fetched without permission checks,
 * for an entry whose entity ID matches.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserIssueHistoryManager;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

public class LastViewedFieldColumnHandler extends DateTimeFieldColumnHandler {

    private final UserIssueHistoryManager historyManager;
    private final @Nullable ApplicationUser loggedInUser;

    public LastViewedFieldColumnHandler(RichViewColumn.RichViewFieldColumn column,
                                        UserIssueHistoryManager historyManager,
                                        @Nullable ApplicationUser loggedInUser) {
        super(column);
        this.historyManager = historyManager;
        this.loggedInUser = loggedInUser;

        // Sanity check that we got the right field
        assert "lastViewed".equals(field.getId()) : field.getId();
    }

    @Override
    protected @Nullable Date getDate(Issue issue) {
        final Long issueId = issue.getId();
        // An issue without an ID has no history entry to match, so null is returned.
        return (null != issueId) ? getTimestampForIssue(issueId)
                : null;
    }

    /**
     * @param id Issue ID
     * @return Last time this user viewed this issue, or null if never.
     */
    private @Nullable Timestamp getTimestampForIssue(Long id) {
        final Long longTimestampForIssue = getLongTimestampForIssue(id);
        return longTimestampForIssue == null ? null : new Timestamp(longTimestampForIssue);
    }

    private @Nullable Long getLongTimestampForIssue(Long id)
    {
        // The full history is fetched again on every call, so each row costs one history read and
        // a linear scan.
        final List<UserHistoryItem> fullHistory = Utils.nnl(historyManager.getFullIssueHistoryWithoutPermissionChecks(loggedInUser));
        // Linear scan of the user's issue history for this issue ID
        for (final UserHistoryItem historyItem : fullHistory) {
            // IDs are compared as text, e.g. ID 10042 matches entity ID "10042"; the first
            // matching entry wins.
            if (id.toString().equals(historyItem.getEntityId())) {
                return historyItem.getLastViewed();
            }
        }
        return null;
    }
}
