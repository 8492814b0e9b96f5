/*
 * Resolves option terms to Jira issues through a StatisticsMapper, overriding the parent's
 * term-to-issue step while passing the empty label, empty term and user on to
 * IssueLinkOptionBeansConverter unchanged.
 */
package com.ixderix.rf.filters.options.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public class StatMapperIssueOptionBeansConverter extends IssueLinkOptionBeansConverter {

	private final StatisticsMapper<@Nullable Issue> statsMapper;

	public StatMapperIssueOptionBeansConverter(final IssueManager issueManager,
			final PermissionsHelper permissionsHelper, final Msg emptyValueLabel, final @Nullable String emptyValueTerm,
			final StatisticsMapper<@Nullable Issue> statsMapper, final @Nullable ApplicationUser user) {
		super(issueManager, permissionsHelper, emptyValueLabel, emptyValueTerm, false, user);
		this.statsMapper = statsMapper;
	}

	@Override
	protected @Nullable Issue getIssueForTerm(final String term) {
		// Any RuntimeException from the mapper, such as for a term it cannot convert, yields null
		// instead of failing the whole conversion.
		try {
			return statsMapper.getValueFromLuceneField(term);
		} catch (final RuntimeException exc) {
			return null;
		}
	}

}
