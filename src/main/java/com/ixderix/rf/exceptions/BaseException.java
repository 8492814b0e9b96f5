/*
 * Base for exceptions whose text is a Msg, rendered on demand. getMessage renders it in English
 * and getLocalizedMessage in the default locale. Each call builds a fresh RequestCtx from Jira
 * components with no logged-in user, a date formatter and the configured base URL.
 */
package com.ixderix.rf.exceptions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.util.OutlookDate;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.net.URI;
import java.time.Instant;
import java.util.Locale;

import org.eclipse.jdt.annotation.Nullable;

public abstract class BaseException extends Exception {
	protected final Msg message;

	protected BaseException(@Nullable Throwable cause, Msg message) {
		super(cause);
		this.message = message;
	}

	public final Msg getMsg() {
		return this.message;
	}

	/**
	 * Debug text is always rendered in English.
	 */
	@Override
	public final String getMessage() {
		return getMsg().get(getDebugCtx());
	}

	@Override
	public final String getLocalizedMessage() {
		// Renders with the default locale through a null locale.
		return getMsg().get(getLocalCtx());
	}

	private static final RequestCtx getDebugCtx() {
		return makeStaticRequest(Locale.ENGLISH);
	}

	private static final RequestCtx getLocalCtx() {
		return makeStaticRequest(null);
	}

	/** @param locale the locale to use, or null for the default one */
	private static RequestCtx makeStaticRequest(@Nullable Locale locale) {
		// Looks up Jira components on every call, so rendering needs a running Jira component
		// context.
		final DateTimeFormatterFactory timeFormatFactory = ComponentAccessor.getOSGiComponentInstanceOfType(DateTimeFormatterFactory.class);
		final I18nHelper.BeanFactory i18nHelperFactory = ComponentAccessor.getI18nHelperFactory();
		// A null user asks the factory for the helper of the default locale.
		final I18nHelper i18n = (null != locale) ? i18nHelperFactory.getInstance(locale) : i18nHelperFactory.getInstance((ApplicationUser) null);

		// Anonymous auth context: no user, and locale and text come from the chosen i18n helper,
		// so messages render as for an anonymous user.
		JiraAuthenticationContext staticAuthCtx = new JiraAuthenticationContext() {

			@SuppressWarnings("deprecation")
			public @Nullable ApplicationUser getUser() {
				return null;
			}

			@Override
			public @Nullable ApplicationUser getLoggedInUser() {
				return null;
			}

			@Override
			public boolean isLoggedInUser() {
				return false;
			}

			@SuppressWarnings("deprecation")
			public void setLoggedInUser(@Nullable ApplicationUser user) {}

			@SuppressWarnings("deprecation")
			public void clearLoggedInUser() {}

			@Override
			@SuppressWarnings("deprecation")
			public Locale getLocale() {
				return getI18nHelper().getLocale();
			}

			@Override
			@SuppressWarnings("deprecation")
			public I18nHelper getI18nHelper() {
				return i18n;
			}

			@SuppressWarnings("deprecation")
			public I18nHelper getI18nBean() {
				return i18n;
			}

			public OutlookDate getOutlookDate() {
				return new OutlookDate(getLocale());
			}

			public String getText(String key) {
				return getI18nHelper().getText(key);
			}
		};

		// A null locale uses the default zone; an explicit locale, the English debug case, uses
		// the system zone.
		final DateTimeFormatter staticTimeFormat = (null == locale)
				? timeFormatFactory.formatter().withLocale(i18n.getLocale()).withDefaultZone()
				: timeFormatFactory.formatter().withLocale(i18n.getLocale()).withSystemZone();

		// URI.create throws IllegalArgumentException if the jira.baseurl property is not a valid
		// URI.
		final String baseUrl = Utils.nn(ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));

		return new RequestCtx(Instant.now(), staticAuthCtx, Utils.nn(staticTimeFormat), URI.create(baseUrl));
	}
}
