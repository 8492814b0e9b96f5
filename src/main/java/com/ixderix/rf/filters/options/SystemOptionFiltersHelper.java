/*
 * Builds a filter handler for a Jira system field, to be used in issue filters. The handler is put
 * together from a validator for option keys, a mapper that turns those keys into a query clause,
 * and either an index handler or, for issue key, a key converter. getFilterHandler chooses a
 * builder by the field id. Each builder reads the primary JQL clause name from the platform's
 * search constants and fetches its parts from the three injected factories, which are the helper's
 * only state. The user and the i18n helper come from the request context on each call, so handlers
 * are built fresh per request and nothing per-user is kept.
 */
package com.ixderix.rf.filters.options;

import static com.ixderix.rf.util.Utils.nn;

import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.constants.IssueKeyConstants;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstants;
import com.atlassian.jira.issue.search.constants.SimpleFieldSearchConstantsWithEmpty;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.issue.search.constants.UserFieldSearchConstantsWithEmpty;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.collect.lucene.LuceneDocPredicates;
import com.ixderix.rf.filters.handler.IssueFieldFilterHandler;
import com.ixderix.rf.filters.options.beans.IssuesFilterOptionKeysConverter;
import com.ixderix.rf.filters.options.beans.OptionBeansConverters;
import com.ixderix.rf.filters.options.clause.OptionKeysClauseMapper;
import com.ixderix.rf.filters.options.clause.OptionKeysClauseMappers;
import com.ixderix.rf.filters.options.handlers.IssueFieldOptionsFilterHandler;
import com.ixderix.rf.filters.options.handlers.IssueKeyOptionsFilterHandler;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Collections;
import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a Jira component only while the "jira" profile is active.
 */
@JiraComponent
@Profile("jira")
public final class SystemOptionFiltersHelper {

	/**
	 * These are the labels for the empty value of creator, reporter and assignee. Each switch case
	 * passes its own label to the shared user builder.
	 */
	private static final Msg MSG_ANONYMOUS_CREATOR = Msg.of("common.concepts.anonymous.creator");
	private static final Msg MSG_NO_REPORTER = Msg.of("common.concepts.no.reporter");
	private static final Msg MSG_UNASSIGNED = Msg.of("common.concepts.unassigned");
	/**
	 * This is the index value for "no value" given to the priority and resolution converters.
	 * Component, user and version take their empty value from the search constants instead.
	 */
	private static final String NO_VALUE_INDEX_VALUE = "-1";

	private static final Logger log = Utils.getLogger(SystemOptionFiltersHelper.class);

	/**
	 * The factories are kept as they are and only read here, so every call to getFilterHandler
	 * builds a new handler from them.
	 */
	private final OptionKeysValidators keysValidators;
	private final OptionKeysClauseMappers clauseMappers;
	private final OptionBeansConverters beansConverters;

	@Autowired
	public SystemOptionFiltersHelper(OptionKeysValidators keysValidators, OptionKeysClauseMappers clauseMappers,
			OptionBeansConverters beansConverters) {
		this.clauseMappers = clauseMappers;
		this.beansConverters = beansConverters;
		this.keysValidators = keysValidators;
	}

	/**
	 * Wraps the nullable lookup so callers check for presence instead of null; any field id
	 * without a case below gives Optional.empty().
	 */
	public Optional<IssueFieldFilterHandler> optFilterHandler(NavigableField field, RequestCtx ctx) {
		return Optional.ofNullable(getFilterHandler(field, ctx));
	}

	/**
	 * Passes the request's user only to the issue key and project builders, and the i18n helper
	 * only to issue type, resolution, priority and status. The other builders need only the field
	 * and its constants.
	 */
	private @Nullable IssueFieldFilterHandler getFilterHandler(NavigableField field, RequestCtx ctx) {

		switch (field.getId()) {
		case IssueFieldConstants.ISSUE_KEY:
			return issueKeySystemField(field, nn(SystemSearchConstants.forIssueKey()), ctx.user);
		case IssueFieldConstants.ASSIGNEE:
			// Assignee, creator and reporter share one builder; the search constants and the
			// empty-value message are all that differ between them.
			return userSystemField(field, nn(SystemSearchConstants.forAssignee()), MSG_UNASSIGNED);
		case IssueFieldConstants.CREATOR:
			return userSystemField(field, nn(SystemSearchConstants.forCreator()), MSG_ANONYMOUS_CREATOR);
		case IssueFieldConstants.REPORTER:
			return userSystemField(field, nn(SystemSearchConstants.forReporter()), MSG_NO_REPORTER);
		case IssueFieldConstants.PROJECT:
			return projectSystemField(field, nn(SystemSearchConstants.forProject()), ctx.user);
		case IssueFieldConstants.ISSUE_TYPE:
			return issueTypeSystemField(field, nn(SystemSearchConstants.forIssueType()), ctx.i18n);
		case IssueFieldConstants.RESOLUTION:
			return resolutionSystemField(field, nn(SystemSearchConstants.forResolution()), ctx.i18n);
		case IssueFieldConstants.PRIORITY:
			return prioritySystemField(field, nn(SystemSearchConstants.forPriority()), ctx.i18n);
		case IssueFieldConstants.STATUS:
			return statusSystemField(field, nn(SystemSearchConstants.forStatus()), ctx.i18n);
		// Affected versions and fix versions share one builder and differ only in the search
		// constants, and so in the index field and the empty index value.
		case IssueFieldConstants.AFFECTED_VERSIONS:
			return versionSystemField(field, nn(SystemSearchConstants.forAffectedVersion()));
		case IssueFieldConstants.FIX_FOR_VERSIONS:
			return versionSystemField(field, nn(SystemSearchConstants.forFixForVersion()));
		case IssueFieldConstants.COMPONENTS:
			return componentSystemField(field, nn(SystemSearchConstants.forComponent()));
		case IssueFieldConstants.LABELS:
			return labelsSystemField(field, nn(SystemSearchConstants.forLabels()));

		// Every other id, custom fields included, has no system handler here.
		default:
			return null;
		}
	}

	/**
	 * Issue key builds a different handler type: a key converter bound to the user takes the place
	 * of an index handler. Its clause mapper rejects empty values and allows ANY as the only match
	 * mode.
	 */
	private IssueKeyOptionsFilterHandler issueKeySystemField(NavigableField field, IssueKeyConstants searchConstants,
			@Nullable ApplicationUser user) {
		String clauseName = nn(searchConstants.getJqlClauseNames().getPrimaryName());

		FilterOptionKeysValidator keysValidator = keysValidators.getIssueKeyValidator(false, user);

		OptionKeysClauseMapper clauseMapper = clauseMappers.forIssueKey(NonEmptyOption.CANNOT_HAVE_EMPTY_VALUES,
				Collections.singleton(FilterMatchMode.ANY));
		IssuesFilterOptionKeysConverter keyConverter = beansConverters.forIssueKey(user);
		return new IssueKeyOptionsFilterHandler(field, clauseName, keysValidator, clauseMapper, keyConverter);
	}

	/**
	 * The component converter gets the empty index value from the constants. The clause mapper is
	 * built without options.
	 */
	private IssueFieldOptionsFilterHandler componentSystemField(NavigableField field,
			SimpleFieldSearchConstantsWithEmpty searchConstants) {
		String clauseName = nn(searchConstants.getJqlClauseNames().getPrimaryName());
		FilterOptionKeysValidator keysValidator = keysValidators.getComponentIdValidator();
		DynamicOptionsLuceneHandler luceneHandler = new DefaultDynamicOptionsLuceneHandler(
				nn(searchConstants.getIndexField()),
				beansConverters.forComponent(nn(searchConstants.getEmptyIndexValue())), null);
		OptionKeysClauseMapper clauseMapper = clauseMappers.forProjectComponent();
		return new IssueFieldOptionsFilterHandler(field, clauseName, keysValidator, clauseMapper, luceneHandler);
	}

	/**
	 * Issue type labels are localised through the request's i18n helper, and no empty value is
	 * passed to the converter.
	 */
	private IssueFieldOptionsFilterHandler issueTypeSystemField(NavigableField field,
			SimpleFieldSearchConstants searchConstants, I18nHelper i18n) {
		String clauseName = nn(searchConstants.getJqlClauseNames().getPrimaryName());
		FilterOptionKeysValidator keysValidator = keysValidators.getIssueTypeIdValidator();
		DynamicOptionsLuceneHandler luceneHandler = new DefaultDynamicOptionsLuceneHandler(
				nn(searchConstants.getIndexField()), beansConverters.forIssueType(i18n), null);
		OptionKeysClauseMapper clauseMapper = clauseMappers.forIssueType();
		return new IssueFieldOptionsFilterHandler(field, clauseName, keysValidator, clauseMapper, luceneHandler);
	}

	/**
	 * Labels read the literal "labels" index field rather than searchConstants.getIndexField().
	 * This is the only builder that gives the index handler a document predicate, built from the
	 * field; the clause name still comes from the constants.
	 */
	private IssueFieldOptionsFilterHandler labelsSystemField(NavigableField field,
			SimpleFieldSearchConstantsWithEmpty searchConstants) {
		String clauseName = nn(searchConstants.getJqlClauseNames().getPrimaryName());
		FilterOptionKeysValidator keysValidator = keysValidators.getLabelTextValidator();
		DynamicOptionsLuceneHandler luceneHandler = new DefaultDynamicOptionsLuceneHandler("labels",
				beansConverters.forLabels(null), LuceneDocPredicates.fieldRelevant(field));
		OptionKeysClauseMapper clauseMapper = clauseMappers.forLabels(false);
		return new IssueFieldOptionsFilterHandler(field, clauseName, keysValidator, clauseMapper, luceneHandler);
	}

	/**
	 * Priority and resolution pass NO_VALUE_INDEX_VALUE together with the i18n helper, so their
	 * converters get both the empty marker and localisation.
	 */
	private IssueFieldOptionsFilterHandler prioritySystemField(NavigableField field,
			SimpleFieldSearchConstants searchConstants, I18nHelper i18n) {
		String clauseName = nn(searchConstants.getJqlClauseNames().getPrimaryName());
		FilterOptionKeysValidator keysValidator = keysValidators.getPriorityIdValidator();
		DynamicOptionsLuceneHandler luceneHandler = new DefaultDynamicOptionsLuceneHandler(
				nn(searchConstants.getIndexField()), beansConverters.forPriority(NO_VALUE_INDEX_VALUE, i18n), null);
		OptionKeysClauseMapper clauseMapper = clauseMappers.forPriority();
		return new IssueFieldOptionsFilterHandler(field, clauseName, keysValidator, clauseMapper, luceneHandler);
	}

	/**
	 * The project validator is scoped to the request's user. The clause mapper is single-valued
	 * and rejects empty values.
	 */
	private IssueFieldOptionsFilterHandler projectSystemField(NavigableField field,
			SimpleFieldSearchConstants searchConstants, @Nullable ApplicationUser user) {
		String clauseName = nn(searchConstants.getJqlClauseNames().getPrimaryName());
		FilterOptionKeysValidator keysValidator = keysValidators.getProjectKeyValidator(false, user);
		DynamicOptionsLuceneHandler luceneHandler = new DefaultDynamicOptionsLuceneHandler(
				nn(searchConstants.getIndexField()), beansConverters.forProjectSystemField(), null);
		OptionKeysClauseMapper clauseMapper = clauseMappers.forProject(NonEmptyOption.CANNOT_HAVE_EMPTY_VALUES,
				MultiValuedOption.SINGLE_VALUED);
		return new IssueFieldOptionsFilterHandler(field, clauseName, keysValidator, clauseMapper, luceneHandler);
	}

	/**
	 * Same shape as priority, with the resolution validator, converter and clause mapper.
	 */
	private IssueFieldOptionsFilterHandler resolutionSystemField(NavigableField field,
			SimpleFieldSearchConstants searchConstants, I18nHelper i18n) {
		String clauseName = nn(searchConstants.getJqlClauseNames().getPrimaryName());
		FilterOptionKeysValidator keysValidator = keysValidators.getResolutionIdValidator();
		DynamicOptionsLuceneHandler luceneHandler = new DefaultDynamicOptionsLuceneHandler(
				nn(searchConstants.getIndexField()), beansConverters.forResolution(NO_VALUE_INDEX_VALUE, i18n), null);
		OptionKeysClauseMapper clauseMapper = clauseMappers.forResolution();
		return new IssueFieldOptionsFilterHandler(field, clauseName, keysValidator, clauseMapper, luceneHandler);
	}

	/**
	 * The status converter is localised like issue type and, like it, gets no empty index value.
	 */
	private IssueFieldOptionsFilterHandler statusSystemField(NavigableField field,
			SimpleFieldSearchConstants searchConstants, I18nHelper i18n) {
		String clauseName = nn(searchConstants.getJqlClauseNames().getPrimaryName());
		FilterOptionKeysValidator keysValidator = keysValidators.getStatusIdValidator();
		DynamicOptionsLuceneHandler luceneHandler = new DefaultDynamicOptionsLuceneHandler(
				nn(searchConstants.getIndexField()), beansConverters.forStatus(i18n), null);
		OptionKeysClauseMapper clauseMapper = clauseMappers.forStatus();
		return new IssueFieldOptionsFilterHandler(field, clauseName, keysValidator, clauseMapper, luceneHandler);
	}

	/**
	 * Unlike project and issue key, user clauses are built allowing empty values. The empty index
	 * value from the constants is paired with the given message, so one builder serves assignee,
	 * creator and reporter.
	 */
	private IssueFieldOptionsFilterHandler userSystemField(NavigableField field,
			UserFieldSearchConstantsWithEmpty searchConstants, Msg emptyValueLabel) {
		String clauseName = nn(searchConstants.getJqlClauseNames().getPrimaryName());
		FilterOptionKeysValidator keysValidator = keysValidators.getUserKeyValidator();
		DynamicOptionsLuceneHandler luceneHandler = new DefaultDynamicOptionsLuceneHandler(
				nn(searchConstants.getIndexField()),
				beansConverters.forUser(nn(searchConstants.getEmptyIndexValue()), emptyValueLabel), null);
		OptionKeysClauseMapper clauseMapper = clauseMappers.forUser(NonEmptyOption.MIGHT_HAVE_EMPTY_VALUES,
				MultiValuedOption.SINGLE_VALUED);
		return new IssueFieldOptionsFilterHandler(field, clauseName, keysValidator, clauseMapper, luceneHandler);
	}

	/**
	 * Versions are the only multi-valued clause mapping among these builders. The empty index
	 * value goes to the converter as returned, without the nn wrapping used by the component and
	 * user builders.
	 */
	private IssueFieldOptionsFilterHandler versionSystemField(NavigableField field,
			SimpleFieldSearchConstantsWithEmpty searchConstants) {
		String clauseName = nn(searchConstants.getJqlClauseNames().getPrimaryName());
		FilterOptionKeysValidator keysValidator = keysValidators.getVersionIdValidator();
		DynamicOptionsLuceneHandler luceneHandler = new DefaultDynamicOptionsLuceneHandler(
				nn(searchConstants.getIndexField()), beansConverters.forVersion(searchConstants.getEmptyIndexValue()),
				null);
		OptionKeysClauseMapper clauseMapper = clauseMappers.forVersion(MultiValuedOption.MULTI_VALUED);
		return new IssueFieldOptionsFilterHandler(field, clauseName, keysValidator, clauseMapper, luceneHandler);
	}

}
