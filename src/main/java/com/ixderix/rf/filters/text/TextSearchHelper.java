/*
 * Decides whether a navigable issue field can be offered as a text filter and, if so, builds its
 * handler. optFilterHandler first classifies the field with getTextSearchType. Only when that
 * gives a type does it ask FieldsHelper for the field's unique clause name for the requesting user
 * and create an IssueFieldTextFilterHandler. System fields are classified by field ID and custom
 * fields by the complete module key of their searcher, matched against the constants below;
 * anything unrecognized gives an empty result.
 */
package com.ixderix.rf.filters.text;

import com.atlassian.jira.issue.IssueFieldConstants;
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

@JiraComponent
@Profile("jira")
public final class TextSearchHelper implements DynamicFiltersHelper.IssueFieldFilterSource {

	/**
	 * Each searcher key below is a plugin key, a colon and the searcher's module name, the form
	 * that a searcher descriptor's getCompleteKey returns.
	 */
	private static final String JIRA_FIELDS_PLUGIN = "com.atlassian.jira.plugin.system.customfieldtypes";

	private static final String JIRA_FREE_TEXT_SEARCHER =
			JIRA_FIELDS_PLUGIN + ":textsearcher";

	private static final String JIRA_EXACT_TEXT_SEARCHER =
			JIRA_FIELDS_PLUGIN + ":exacttextsearcher";

	private static final String JIRA_SOFTWARE_PLUGIN =
			"com.pyxis.greenhopper.jira";

	private static final String JIRA_EPIC_NAME_SEARCHER =
			JIRA_SOFTWARE_PLUGIN + ":gh-epic-label-searcher";

	/**
	 * Searcher keys from add-on plugins are listed as well, so custom fields using those text
	 * searchers can also be filtered.
	 */
	private static final String POWER_DATABASE_PLUGIN =
			"com.keplerrominfo.jira.plugins.databasecf";

	private static final String POWER_DATABASE_FREE_SEARCHER =
			POWER_DATABASE_PLUGIN + ":databaseInputFTSearcher";

	private static final String POWER_DATABASE_CHILD_FREE_SEARCHER =
			POWER_DATABASE_PLUGIN + ":databaseChildInputETSearcher";

	private static final String POWER_DATABASE_CHILD_EXACT_SEARCHER =
			POWER_DATABASE_PLUGIN + ":databaseChildInputSearcher";

	private static final String PROJECT_SPECIFIC_SELECT_PLUGIN =
			"jira.plugin.projectspecificselectfield.jpssf";

	private static final String PROJECT_SPECIFIC_TEXT_SEARCHER =
			PROJECT_SPECIFIC_SELECT_PLUGIN + ":exacttextsearcher";

	private static final String SCRIPT_RUNNER_PLUGIN =
			"com.onresolve.jira.groovy.groovyrunner";

	private static final String SCRIPT_RUNNER_FREE_SEARCHER =
			SCRIPT_RUNNER_PLUGIN + ":textsearcher";

	private static final String SCRIPT_RUNNER_EXACT_SEARCHER =
			SCRIPT_RUNNER_PLUGIN + ":exacttextsearcher";

	private static final String SCRIPT_RUNNER_FREE_STATTABLE =
			SCRIPT_RUNNER_PLUGIN + ":stattabletextsearcher";

	private static final String SCRIPT_RUNNER_EXACT_STATTABLE =
			SCRIPT_RUNNER_PLUGIN + ":stattableexacttextsearcher";

	private static final String EEA_NATSEARCH_PLUGIN =
			"sk.eea.jira.natural-searchers";

	private static final String EEA_NATSEARCH_FREE_SEARCHER =
			EEA_NATSEARCH_PLUGIN + ":naturaltextsearcher";

	private static final String EEA_NATSEARCH_EXACT_SEARCHER =
			EEA_NATSEARCH_PLUGIN + ":exactnaturaltextsearcher";

	private static final String INNOVALOG_MCF_PLUGIN =
			"com.innovalog.jmcf.jira-misc-custom-fields";

	private static final String INNOVALOG_MCF_TEXT_SEARCHER =
			INNOVALOG_MCF_PLUGIN + ":statabletextsearcher";

	private final FieldsHelper fieldsHelper;

	@Autowired
	public TextSearchHelper(FieldsHelper fieldsHelper) {
		this.fieldsHelper = fieldsHelper;
	}

	@SuppressWarnings("null")
	@Override
	public Optional<IssueFieldTextFilterHandler> optFilterHandler(NavigableField field,
			RequestCtx ctx) {

		TextSearchType textSearchType = getTextSearchType(field);

		if (null != textSearchType) {
			// Only fields already classified as text reach this lookup, which takes the requesting
			// user from the context.
			String clauseName = fieldsHelper.getUniqueClauseName(field, ctx.user);

			assert null != clauseName : field;

			return Optional.of(new IssueFieldTextFilterHandler(
					field, textSearchType, clauseName));
		}

		return Optional.empty();
	}

	/**
	 * Returns FULL_TEXT, EXACT_TEXT or null for a field that is not a recognized text field. For
	 * example, a custom field whose searcher key is the core custom field types plugin plus
	 * ":exacttextsearcher" gives EXACT_TEXT.
	 */
	private static @Nullable TextSearchType getTextSearchType(NavigableField field) {

		if (!(field instanceof CustomField)) {
			String fieldId = field.getId();

			// system fields are recognized by their known field IDs
			switch (fieldId) {
			// Among system fields, only summary, environment and description qualify; every other
			// system field returns null.
			case IssueFieldConstants.SUMMARY:
			case IssueFieldConstants.ENVIRONMENT:
			case IssueFieldConstants.DESCRIPTION:
				return TextSearchType.FULL_TEXT;

			default:
				return null;
			}
		}

		CustomField customField = (CustomField) field;
		CustomFieldSearcher searcher = customField.getCustomFieldSearcher();

		// A custom field with no searcher is never offered as a text filter and falls through to
		// null.
		if (null != searcher) {
			String searcherModuleKey = searcher.getDescriptor().getCompleteKey();

			switch (searcherModuleKey) {

			case JIRA_FREE_TEXT_SEARCHER:
			case JIRA_EPIC_NAME_SEARCHER:
			case SCRIPT_RUNNER_FREE_SEARCHER:
			case SCRIPT_RUNNER_FREE_STATTABLE:
			case POWER_DATABASE_FREE_SEARCHER:
			case POWER_DATABASE_CHILD_FREE_SEARCHER:
			case EEA_NATSEARCH_FREE_SEARCHER:
				// these custom fields do free-text search
				return TextSearchType.FULL_TEXT;

			case JIRA_EXACT_TEXT_SEARCHER:
			case SCRIPT_RUNNER_EXACT_SEARCHER:
			case SCRIPT_RUNNER_EXACT_STATTABLE:
			case POWER_DATABASE_CHILD_EXACT_SEARCHER:
			case PROJECT_SPECIFIC_TEXT_SEARCHER:
			case EEA_NATSEARCH_EXACT_SEARCHER:
			case INNOVALOG_MCF_TEXT_SEARCHER:
				// these custom fields do exact text search
				return TextSearchType.EXACT_TEXT;

			// Unknown searcher keys also fall through to the final null.
			default:
				break;
			}
		}

		return null;
	}

}
