/*
 * Supplies the security column's text as the name of the issue's security level, looked up by id
 * through the injected IssueSecurityLevelManager.
 */
package com.ixderix.rf.collect.export.results.columns;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.ixderix.rf.config.filters.view.RichViewColumn;

import org.eclipse.jdt.annotation.Nullable;

public class SecurityFieldColumnHandler extends StringFieldColumnHandler {

    public SecurityFieldColumnHandler(RichViewColumn.RichViewFieldColumn field, IssueSecurityLevelManager issueSecurityLevelManager) {
        super(field);
        assert "security".equals(this.field.getId()) : this.field.getId();
        this.issueSecurityLevelManager = issueSecurityLevelManager;
    }

    @Override
    protected @Nullable String getString(Issue issue) {
        final @Nullable Long securityLevelId = issue.getSecurityLevelId();
        // An issue with no security level id gives null without querying the manager.
        if (null == securityLevelId) return null;
        final @Nullable IssueSecurityLevel securityLevel = this.issueSecurityLevelManager.getSecurityLevel(securityLevelId);
        // An id that the manager cannot resolve also gives null instead of failing.
        if (null == securityLevel) return null;
        return securityLevel.getName();
    }
    
    /**
     * Set once in the constructor and used only by getString.
     */
    private final IssueSecurityLevelManager issueSecurityLevelManager;
}
