/*
 * Resolves issue-link filter terms to Jira issues by key, ignoring case, and otherwise relies on
 * the base converter with the supplied empty-value label and term.
 */
package com.ixderix.rf.filters.options.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public class IssueLinkKeyOptionBeansConverter extends IssueLinkOptionBeansConverter {
	
	
	public IssueLinkKeyOptionBeansConverter(final IssueManager issueManager,
			final PermissionsHelper permissionsHelper,
			final Msg emptyValueLabel, final @Nullable String emptyValueTerm,
			final @Nullable ApplicationUser user) {
		super(issueManager, permissionsHelper,
				emptyValueLabel, emptyValueTerm, true,
				user );
	}
	
	
	@Override
	protected @Nullable Issue getIssueForTerm(final String term) {
		// Any RuntimeException from the lookup becomes null, so a term the lookup rejects is
		// treated as having no issue rather than propagating the exception.
		try {
			return this.issueManager.getIssueByKeyIgnoreCase(term);
		}
		catch (final RuntimeException e) {
			return null;
		}
	}
	
}
