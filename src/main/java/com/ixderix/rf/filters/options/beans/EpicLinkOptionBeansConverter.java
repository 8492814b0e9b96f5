/*
 * Labels epic-link filter options with the epic's name as rendered by the custom field's searcher,
 * followed by the issue key. Loading, permission checks and empty-value handling come from
 * IssueLinkOptionBeansConverter; only getLabel is overridden here.
 */
package com.ixderix.rf.filters.options.beans;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;

public class EpicLinkOptionBeansConverter extends IssueLinkOptionBeansConverter
{
	private final CustomFieldSearcherModuleDescriptor searcherModuleDescriptor;
	private final CustomField customField;

	public EpicLinkOptionBeansConverter(final IssueManager issueManager, final PermissionsHelper permissionsHelper,
										final Msg emptyValueLabel, final String emptyValueTerm,
										final CustomFieldSearcherModuleDescriptor searcherModuleDescriptor,
										final CustomField customField, @Nullable final ApplicationUser user)
	{
		// The searcher and field are kept only for rendering labels in getLabel.
		super(issueManager, permissionsHelper, emptyValueLabel, emptyValueTerm, false, user);

		this.searcherModuleDescriptor = searcherModuleDescriptor;
		this.customField = customField;
	}

	@Override
	@Nullable
	protected String getLabel(final Issue issue)
	{
		final String epicKey = issue.getKey();

		//epic name as rendered by the field's searcher
		final String epicName = searcherModuleDescriptor.getStatHtml(customField, issue, null);

		// The rendered name is trimmed, HTML-decoded and trimmed again, so a blank result falls
		// back to the key. For example, "Launch" with key ABC-1 gives "Launch (ABC-1)", while a
		// null or blank name gives "ABC-1".
		return Optional.ofNullable(epicName).map(StringUtils::trimToNull).map(Utils::decodeHtml)
				.map(StringUtils::trimToNull).map(name -> name + " (" + epicKey + ")").orElse(epicKey);
	}
}
