/*
 * Validates JQL text for a given user in two stages, a syntax pass that trims the text, checks its
 * length and parses it, then a full pass that also runs Jira's search validation. Query methods
 * give back a JqlQuery, while clause methods reject ORDER BY and return a ValidClause holding both
 * text and parsed clause. Full clause validation also replaces the clause with a user-sanitized
 * one when sanitizing changes it. Each search-service validation is timed, and the duration is
 * logged at a level chosen by how long it took.
 */
package com.ixderix.rf.query;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.ixderix.rf.exceptions.validation.JqlClauseValidationException;
import com.ixderix.rf.exceptions.validation.JqlQueryValidationException;
import com.ixderix.rf.exceptions.validation.JqlSyntaxValidationException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidClause;

import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class ValidJqlHelper {

	private static final Logger log = Utils.getLogger(ValidJqlHelper.class);

	private final SearchService searchService;
	private final JqlHelper jqlHelper;

	@Autowired
	public ValidJqlHelper(@JiraImport SearchService searchService, JqlHelper jqlHelper) {
		this.searchService = searchService;
		this.jqlHelper = jqlHelper;
	}

	/**
	 * Syntax is checked before the search service is called, so text that does not parse never
	 * reaches it; null input yields null without any validation.
	 */
	@Nullable
	public JqlQuery validateQueryFully(
		@Nullable String input,
		@Nullable ApplicationUser user,
		boolean validateLength
	) throws JqlSyntaxValidationException, JqlQueryValidationException {
		final var query = validateQuerySyntax(input, validateLength);
		if (null != query) {
			// Errors fail the call, but warnings in the message set are ignored and the query is
			// returned.
			final var messages = loggedQueryValidation(query, user);
			if (messages.hasAnyErrors()) {
				throw JqlQueryValidationException.invalid(messages);
			}
		}
		return query;
	}

	@Nullable
	public JqlQuery validateQuerySyntax(
		@Nullable String input
	) throws JqlSyntaxValidationException {
		return validateQuerySyntax(input, true);
	}

	/**
	 * Null input gives null rather than an exception; any other text yields a parsed query or a
	 * syntax exception.
	 */
	@Nullable
	public JqlQuery validateQuerySyntax(
		@Nullable String input,
		boolean validateLength
	) throws JqlSyntaxValidationException {
		if (null == input) {
			return null;
		}
		final var trimmed = StringUtils.trim(input);
		try {
			// A too-long input is raised as a clause exception and then rewrapped by the catch
			// below, so callers only ever see the syntax exception type.
			if (validateLength && trimmed.length() > ValidClause.MAX_LENGTH) {
				throw JqlClauseValidationException.tooLong();
			}
			return jqlHelper.parseJqlQuery(trimmed);
		} catch (JqlParseException e) {
			throw JqlSyntaxValidationException.of(e);
		} catch (JqlClauseValidationException e) {
			throw JqlSyntaxValidationException.of(e);
		}
	}

	/**
	 * Blank or null input is a valid empty clause, not an error.
	 */
	public ValidClause validateClauseSyntax(
		@Nullable String input
	) throws JqlClauseValidationException {
		if (StringUtils.isBlank(input)) {
			return ValidClause.EMPTY;
		}
		final var trimmed = StringUtils.trim(input);
		try {
			if (trimmed.length() > ValidClause.MAX_LENGTH) {
				throw JqlClauseValidationException.tooLong();
			}
			// This call re-checks the length and trims again, which is harmless because the text
			// is already trimmed and within the limit.
			final var query = validateQuerySyntax(trimmed);
			if (null == query) {
				// Technically impossible, just for logical completeness
				return ValidClause.EMPTY;
			}
			// A filter clause must be a bare condition, so text such as "project = X ORDER BY key"
			// is rejected.
			if (JqlHelper.hasSearchSorts(query)) {
				throw JqlClauseValidationException.orderBy();
			}
			return ValidClause.of(trimmed, query.getWhereClause());
		} catch (final JqlSyntaxValidationException e) {
			throw JqlClauseValidationException.syntax(e);
		}
	}

	/**
	 * Runs syntax checks, then permission-aware validation, then sanitizing for the user, stopping
	 * at the first stage that throws.
	 */
	public ValidClause validateClauseFully(
		@Nullable String input,
		@Nullable ApplicationUser user
	) throws JqlClauseValidationException {
		final var clause = validateClauseSyntax(input);
		final Clause parsed = clause.parsedClause;
		// With no parsed clause there is nothing to validate against the search service.
		if (null == parsed) {
			return clause;
		}
		final var query = JqlHelper.toQuery(parsed);
		final var messages = loggedQueryValidation(query, user);
		if (messages.hasAnyErrors()) {
			throw JqlClauseValidationException.invalid(messages);
		}

		final var sanitizedClause = jqlHelper.getSanitizedClause(parsed, user);
		// When sanitizing changes nothing, the user's own text is kept rather than regenerated
		// JQL.
		if (parsed.equals(sanitizedClause)) {
			return clause;
		}
		// Otherwise the text is rebuilt from the sanitized clause so that the text and the parsed
		// clause stay in step.
		return ValidClause.of(jqlHelper.getExactClauseJql(sanitizedClause), sanitizedClause);
	}


	public boolean isKnownStableOrder(
		@Nullable final SearchSort searchSort,
		@Nullable ApplicationUser searcher
	) {
		return jqlHelper.isKnownStableOrder(searchSort, searcher);
	}


	public boolean isKnownStableOrder(
		final OrderBy orderBy,
		@Nullable ApplicationUser searcher
	) {
		return jqlHelper.isKnownStableOrder(orderBy, searcher);
	}


	private MessageSet loggedQueryValidation(
		final JqlQuery query,
		@Nullable final ApplicationUser user
	) {
		// The finally block logs the duration even when validateQuery throws.
		final var startNanos = System.nanoTime();
		try {
			return searchService.validateQuery(user, query);
		} finally {
			final var time = Duration.ofNanos(System.nanoTime() - startNanos);
			logQueryValidationDuration(time, query);
		}
	}


	/**
	 * Thresholds are checked from longest to shortest, so each duration gets exactly one message
	 * at the most severe level it reaches.
	 */
	private static final Duration ERROR_TIME_LIMIT = Duration.ofSeconds(20);
	private static final Duration WARNING_TIME_LIMIT = Duration.ofSeconds(10);
	private static final Duration INFO_TIME_LIMIT = Duration.ofSeconds(5);

	private static final String ERROR_HINT = "This is abnormal; please check the JQL in the relevant rich filter or gadget";
	private static final String WARNING_HINT = "If this happens often it may indicate inefficient JQL in the relevant rich filter or gadget";

	/**
	 * Example: 12 s is below 20 s but at least 10 s, so with WARN enabled it logs "JQL query
	 * validation took 12000 ms. If this happens often…: <query>". The checks are nested, so INFO
	 * needs WARN enabled and DEBUG needs INFO enabled.
	 */
	private static final void logQueryValidationDuration(
		final Duration time,
		final JqlQuery query
	) {
		// With ERROR disabled nothing is logged, even when a lower level is enabled.
		if (!log.isErrorEnabled()) {
			return;
		}
		// 20 seconds or more
		if (time.compareTo(ERROR_TIME_LIMIT) >= 0) {
			final var explanation = ERROR_HINT;
			log.error(createMessage(time, explanation, query));
			return;
		}
		if (log.isWarnEnabled()) {
			// 10 seconds or more
			if (time.compareTo(WARNING_TIME_LIMIT) >= 0) {
				final var explanation = WARNING_HINT;
				log.warn(createMessage(time, explanation, query));
				return;
			}
			if (log.isInfoEnabled()) {
				// 5 seconds or more
				if (time.compareTo(INFO_TIME_LIMIT) >= 0) {
					log.info(createMessage(time, null, query));
					return;
				}
				// otherwise
				if (log.isDebugEnabled()) {
					// Durations under 5 seconds are logged at DEBUG, without a hint.
					log.debug(createMessage(time, null, query));
				}
			}
		}
	}

	private static final String createMessage(
		final Duration time,
		@Nullable final String explanation,
		final JqlQuery query
	) {
		// Durations are truncated to whole milliseconds.
		final var sb = new StringBuilder("JQL query validation took ").append(time.toMillis()).append(" ms");
		if (null != explanation) {
			sb.append(". ").append(explanation);
		}
		sb.append(": ").append(query);
		return sb.toString();
	}

}
