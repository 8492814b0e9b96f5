/*
 * Builds dynamic filter handlers for a fixed set of special keys (issue text, comment text and
 * project category) from two static maps keyed by DynamicFilterKey. The display-name map decides
 * whether a key is supported at all, and the clause-information map supplies each key's data type,
 * index field and JQL clause names. trySpecialFilter chooses the handler class from that data
 * type. Text types get a GlobalTextFilterHandler, while project category gets an options handler
 * wired from the three injected collaborators. optSpecialFilter wraps a single lookup, and
 * streamSpecialHandlers runs the same lookup over every special key.
 */
package com.ixderix.rf.filters;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.jql.ClauseInformation;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.filters.options.DefaultDynamicOptionsLuceneHandler;
import com.ixderix.rf.filters.options.DynamicOptionsLuceneHandler;
import com.ixderix.rf.filters.options.FilterOptionKeysValidator;
import com.ixderix.rf.filters.options.OptionKeysValidators;
import com.ixderix.rf.filters.options.beans.OptionBeansConverters;
import com.ixderix.rf.filters.options.clause.OptionKeysClauseMapper;
import com.ixderix.rf.filters.options.clause.OptionKeysClauseMappers;
import com.ixderix.rf.filters.options.handlers.ProjectCategoryFilterOptionsHandler;
import com.ixderix.rf.filters.text.GlobalTextFilterHandler;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates dynamic filter handlers for special issue index fields.
 */
@JiraComponent
@Profile("jira")
public final class SpecialFiltersHelper {
	/**
	 * Membership here is the support check: a key absent from this map yields no handler rather
	 * than an error.
	 */
	private static final Map<DynamicFilterKey, Msg> DISPLAY_NAMES = Immutable.immutableMap( // l10n
		DynamicFilterKey.ISSUE_TEXT_KEY, Msg.of("issues.components.query.search.placeholder"),
		DynamicFilterKey.COMMENT_TEXT_KEY, Msg.of("viewissue.tabs.comments"),
		DynamicFilterKey.PROJECT_CATEGORY_KEY, Msg.of("admin.projects.project.category")
	);

	/**
	 * Must hold an entry for every key in DISPLAY_NAMES, as trySpecialFilter asserts; the data
	 * type of each entry decides which handler class is built.
	 */
	private static final Map<DynamicFilterKey, ClauseInformation> CLAUSE_INFO = Immutable.immutableMap(
		DynamicFilterKey.ISSUE_TEXT_KEY, Utils.nn(SystemSearchConstants.forAllText()),
		DynamicFilterKey.COMMENT_TEXT_KEY, Utils.nn(SystemSearchConstants.forComments()),
		DynamicFilterKey.PROJECT_CATEGORY_KEY, Utils.nn(SystemSearchConstants.forProjectCategory())
	);

	/**
	 * These collaborators are used only when building the project category handler.
	 */
	private final OptionKeysValidators keysValidators;
	private final OptionKeysClauseMappers clauseMappers;
	private final OptionBeansConverters beansConverters;

	@Autowired
	public SpecialFiltersHelper(OptionKeysValidators keysValidators,
			OptionKeysClauseMappers clauseMappers, OptionBeansConverters beansConverters) {
		this.keysValidators = keysValidators;
		this.clauseMappers = clauseMappers;
		this.beansConverters = beansConverters;
	}

	/**
	 * Searches for a filter handler for the given special issue index field filter.
	 *
	 * @param filterKey the filter key to search for
	 * @return an empty Optional if the key does not exist or could not be found;
	 * otherwise, a present Optional containing a handler for the requested key
	 */
	public Optional<DynamicFilterHandler> optSpecialFilter(DynamicFilterKey filterKey) {
		return Optional.ofNullable(trySpecialFilter(filterKey));
	}

	/**
	 * The stream is lazy, so handlers are built as it is consumed; keys without a display name are
	 * dropped, and a key with an unhandled data type throws AssertionError during consumption.
	 */
	public Stream<DynamicFilterHandler> streamSpecialHandlers() {
		return DynamicFilterKey.SPECIAL_KEYS.stream()
			.map(this::trySpecialFilter)
			.filter(Objects::nonNull);
	}

	/**
	 * Returns null only when the key has no display name; a supported key whose clause data type
	 * is neither text nor project category throws AssertionError instead.
	 */
	private @Nullable DynamicFilterHandler trySpecialFilter(DynamicFilterKey filterKey) {
		Msg displayName = DISPLAY_NAMES.get(filterKey);
		if (null == displayName)
			return null;
		ClauseInformation clauseInfo = CLAUSE_INFO.get(filterKey);
		// Checked only when assertions are enabled; otherwise a missing entry fails with a
		// NullPointerException on the next line.
		assert (null != clauseInfo) : filterKey;
		JiraDataType dataType = clauseInfo.getDataType();
		// Every text-typed clause shares one handler class, distinguished only by the key and
		// clause information passed in.
		if (JiraDataTypes.TEXT.equals(dataType))
			return new GlobalTextFilterHandler(filterKey, displayName, clauseInfo);
		else if (JiraDataTypes.PROJECT_CATEGORY.equals(dataType)) {
			FilterOptionKeysValidator keysValidator = keysValidators.getProjectCategoryIdValidator();
			// Options are read from the clause's Lucene index field and converted to beans by the
			// project category converter; the third argument is deliberately null.
			DynamicOptionsLuceneHandler luceneHandler = new DefaultDynamicOptionsLuceneHandler(
				Utils.nn(clauseInfo.getIndexField()), beansConverters.forProjectCategory(), null);
			// The primary JQL name is the clause name the handler will write into generated
			// queries.
			String jqlClauseName = Utils.nn(clauseInfo.getJqlClauseNames().getPrimaryName());
			OptionKeysClauseMapper optionsClauseMapper = clauseMappers.forProjectCategory();
			return new ProjectCategoryFilterOptionsHandler(
				filterKey, displayName, jqlClauseName, keysValidator, luceneHandler, optionsClauseMapper);
		} else
			throw new AssertionError(filterKey);
	}
}
