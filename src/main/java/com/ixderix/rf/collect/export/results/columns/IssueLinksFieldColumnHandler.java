/*
 * Exports, for each issue, the keys of all linked issues as a multi-value string column; the link
 * manager and the user are fixed when the handler is built.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.config.filters.view.RichViewColumn;
import com.ixderix.rf.util.Utils;

import org.eclipse.jdt.annotation.Nullable;

public class IssueLinksFieldColumnHandler extends StringsFieldColumnHandler {

    public IssueLinksFieldColumnHandler(RichViewColumn.RichViewFieldColumn column,
                                        final IssueLinkManager issueLinkManager,
                                        final @Nullable ApplicationUser loggedInUser)
    {
        // The lambda runs once per issue and queries the link manager with the user captured at
        // construction, which may be null; each linked issue is then mapped to its key.
        super(column,
                issue -> {
                    // All linked issues, inward and outward, visible to the user
                    final LinkCollection linkCollection = issueLinkManager.getLinkCollection(issue, loggedInUser);
                    return linkCollection.getAllIssues();
                },
                Utils.nnr(Issue::getKey));

        // Sanity check that we got the right field
        assert "issuelinks".equals(field.getId()) : field.getId();
    }
}
