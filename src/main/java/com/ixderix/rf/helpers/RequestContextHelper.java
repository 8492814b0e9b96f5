/*
 * Supplies request-scoped Jira context. It bundles the current time, the authentication context,
 * the date formatter and the Jira base URL into a RequestCtx. It can also push that base URL back
 * into the Velocity request context together with the executing HTTP request.
 */
package com.ixderix.rf.helpers;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.util.rest.RequestCtx;

import java.net.URI;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile(value = {"jira"})
public final class RequestContextHelper {
	private final JiraAuthenticationContext authCtx;
	private final DateTimeFormatter dateTimeFormat;
	private final VelocityRequestContextFactory reqCtx;

	private static final String REST_CONTEXT_PATH = "/rest/gadget/1.0";

	@Autowired
	public RequestContextHelper(
			@JiraImport
			final JiraAuthenticationContext _authCtx,
			@JiraImport
			final DateTimeFormatter _dateTimeFormat,
			@JiraImport
			final VelocityRequestContextFactory _reqCtx) {
		this.authCtx = _authCtx;
		this.dateTimeFormat = _dateTimeFormat;
		this.reqCtx = _reqCtx;
	}

	public final JiraAuthenticationContext getAuthCtx() {
		return this.authCtx;
	}

	public final DateTimeFormatter getDateTimeFormat() {
		return this.dateTimeFormat;
	}

	public final VelocityRequestContextFactory getVelocityRequestContextFactory () {
		return this.reqCtx;
	}

	// Each call takes a fresh Instant.now() and reads the base URL again, so two contexts made
	// during one request can carry different times.
	public RequestCtx makeRequest() {
		final RequestCtx requestContext = new RequestCtx(Instant.now(), this.authCtx,
				this.dateTimeFormat, this.getCanonicalBaseUrl());
		return requestContext;
	}

	// Pairs the canonical base URL stored in the given context with the HTTP request currently
	// being executed.
	public final void setVelocityRequestContextBaseUrl(final RequestCtx _request) {
		this.reqCtx.setVelocityRequestContext(_request.canonicalBaseURL.toString(),
				ExecutingHttpRequest.get());
	}

	private final URI getCanonicalBaseUrl() {
		String baseUrl = this.reqCtx.getJiraVelocityRequestContext()
				.getCanonicalBaseUrl();

		// Jira may append the rest context path for rest queries, this
		// must be cut off
		if (baseUrl.endsWith(REST_CONTEXT_PATH)) {
			// For example, a base URL ending in /jira/rest/gadget/1.0 becomes one ending in /jira.
			// Only an exact suffix is removed, and only once.
			baseUrl = baseUrl.substring(0,
					baseUrl.length() - REST_CONTEXT_PATH.length());
		}

		// URI.create throws IllegalArgumentException if the remaining string is not a valid URI.
		final URI jiraRoot = URI.create(baseUrl);

		return jiraRoot;
	}

}
