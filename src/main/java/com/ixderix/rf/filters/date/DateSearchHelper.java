/*
 * Decides whether an issue field can be filtered by date and at which precision, then builds an
 * IssueFieldDateFilterHandler for it. Custom fields are classified by the complete module key of
 * their searcher, matched against known range searchers from several plugins. System fields are
 * classified by id instead. optFilterHandler adds the clause name resolved for the requesting
 * user, and a field that is not date-searchable yields an empty Optional.
 */
package com.ixderix.rf.filters.date;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.filters.DynamicFiltersHelper;
import com.ixderix.rf.helpers.FieldsHelper;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates {@link IssueFieldDateFilterHandler} for issue {@link NavigableField}s
 * based on applicable {@link CustomField} searcher keys or system field ids.
 */
@JiraComponent
@Profile("jira")
public final class DateSearchHelper implements DynamicFiltersHelper.IssueFieldFilterSource {
	/**
	 * Complete module keys take the form plugin key, colon, module key, which is why each searcher
	 * constant is built by concatenation with ":".
	 */
	private static final String JIRA_FIELDS_PLUGIN = "com.atlassian.jira.plugin.system.customfieldtypes";
	private static final String JIRA_DATERANGE_SEARCHER = JIRA_FIELDS_PLUGIN + ":daterange";
	private static final String JIRA_DATETIMERANGE_SEARCHER = JIRA_FIELDS_PLUGIN + ":datetimerange";

	private static final String PORTFOLIO_PLUGIN = "com.atlassian.jpo";
	private static final String PORTFOLIO_TARGET_DATE_PREFIX = PORTFOLIO_PLUGIN + ":jpo-custom-field-baseline-";
	private static final String PORTFOLIO_START_SEARCHER = PORTFOLIO_TARGET_DATE_PREFIX + "start-searcher";
	private static final String PORTFOLIO_END_SEARCHER = PORTFOLIO_TARGET_DATE_PREFIX + "end-searcher";

	private static final String SCRIPTRUNNER_PLUGIN = "com.onresolve.jira.groovy.groovyrunner";
	private static final String SCRIPTRUNNER_DATETIMERANGE_SEARCHER = SCRIPTRUNNER_PLUGIN + ":datetimerange";

	/**
	 * Returns null for a custom field without a searcher, an unlisted searcher key, or an unlisted
	 * system id; for example, a custom field using the JIRA_DATETIMERANGE_SEARCHER key yields
	 * DATE_TIME.
	 */
	private static @Nullable DateSearchType getDateSearchType(NavigableField field) {
		if (field instanceof CustomField) {
			CustomField customField = (CustomField)field;
			CustomFieldSearcher searcher = customField.getCustomFieldSearcher();
			if (null != searcher) {
				String searcherModuleKey = searcher.getDescriptor().getCompleteKey();
				switch (searcherModuleKey) {
					case JIRA_DATERANGE_SEARCHER:
					case PORTFOLIO_START_SEARCHER:
					case PORTFOLIO_END_SEARCHER:
						return DateSearchType.DATE;
					case JIRA_DATETIMERANGE_SEARCHER:
					case SCRIPTRUNNER_DATETIMERANGE_SEARCHER:
						return DateSearchType.DATE_TIME;
					default:
						break;
				}
			}
		} else
			switch (field.getId()) {
				case "created":
				case "updated":
				case "resolutiondate":
				case "lastViewed":
					return DateSearchType.DATE_TIME;
				case "duedate":
					return DateSearchType.DATE;
			}
		return null;
	}

	private final FieldsHelper fieldsHelper;

	@Autowired
	public DateSearchHelper(FieldsHelper fieldsHelper) {
		this.fieldsHelper = fieldsHelper;
	}

	/**
	 * Static, so callers can classify a field without a request context or a handler.
	 */
	public static Optional<DateSearchType> optDateSearchType(NavigableField field) {
		return Optional.ofNullable(getDateSearchType(field));
	}

	@Override
	public Optional<IssueFieldDateFilterHandler> optFilterHandler(NavigableField field, RequestCtx ctx) {
		DateSearchType dateSearchType = getDateSearchType(field);
		if (null != dateSearchType) {
			// The clause name depends on the requesting user; with assertions disabled, a null
			// name would reach the handler unchecked.
			String clauseName = fieldsHelper.getUniqueClauseName(field, ctx.user);
			assert (null != clauseName) : field;
			return Optional.of(new IssueFieldDateFilterHandler(field, dateSearchType, clauseName));
		} else
			return Optional.empty();
	}
}
