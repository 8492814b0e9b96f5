/*
 * Looks up saved Jira filters by id through Jira's search request manager. It has two paths: one
 * also asks the share manager whether the filter is shared with a given user, and one returns the
 * filter unchecked. It is registered as a Jira component only under the "jira" profile, with both
 * managers imported from Jira.
 */
package com.ixderix.rf.config.manage;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.sharing.ShareManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public class QrfSearchRequestManager {

    private final SearchRequestManager searchRequestManager;
    private final ShareManager shareManager;

    @Autowired
    public QrfSearchRequestManager(@JiraImport SearchRequestManager searchRequestManager,
            @JiraImport ShareManager shareManager) {
        this.searchRequestManager = searchRequestManager;
        this.shareManager = shareManager;
    }

    /**
     * Returns the filter only when it exists and the share manager reports it shared with the
     * user. A missing filter and an unshared filter both give null, so callers can't tell them
     * apart.
     */
    public @Nullable SearchRequest getSearchRequestById(@Nullable ApplicationUser user, Long filterId) {
        SearchRequest searchRequest = this.searchRequestManager.getSearchRequestById(filterId);

        if (searchRequest == null) {
            return null;
        }

        if (this.shareManager.isSharedWith(user, searchRequest)) {
            return searchRequest;
        }

        return null;
    }

    /**
     * Skips the sharing check and returns whatever the underlying manager finds, including null.
     */
    public @Nullable SearchRequest getSearchRequestById(Long filterId) {
        return this.searchRequestManager.getSearchRequestById(filterId);
    }

}
