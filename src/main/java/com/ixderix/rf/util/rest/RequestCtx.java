/*
 * Holds per-request state: a time stamp, the Jira authentication context, the logged-in user and
 * i18n helper read from it at construction, a date formatter bound to that user, and the canonical
 * base URL. The public constructor chains through a private one that binds the formatter to the
 * user, then into the one that assigns the fields. Locale, time zone and Java formatters are
 * derived from the i18n helper and user-bound formatter. A mutable flag set lets callers mark the
 * request; it is per instance and is not carried into copies.
 */
package com.ixderix.rf.util.rest;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.net.URI;
import java.time.Instant;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.jdt.annotation.Nullable;

public class RequestCtx extends ReflectionToString {

    public final Instant timeStamp;

    private final JiraAuthenticationContext authCtx;
    public final @Nullable ApplicationUser user;
    public final I18nHelper i18n;
    public final DateTimeFormatter dateTimeFormat;
    public final URI canonicalBaseURL;

    /**
     * Starts empty for every instance, including copies made with the copy constructor.
     */
    private final Set<RequestFlag> flags = new HashSet<>();

    @SuppressWarnings("null")
    private RequestCtx(Instant timeStamp, JiraAuthenticationContext authCtx, //
            @Nullable ApplicationUser user, I18nHelper i18n, DateTimeFormatter dateTimeFormat,
            URI canonicalBaseURL) {
        this.timeStamp = timeStamp;
        this.authCtx = authCtx;
        this.user = user;
        this.i18n = i18n;
        this.dateTimeFormat = dateTimeFormat;
        this.canonicalBaseURL = canonicalBaseURL;
    }

    @SuppressWarnings("null")
    private RequestCtx(Instant timeStamp, JiraAuthenticationContext authCtx, //
            DateTimeFormatter unknownDateTimeFormat, @Nullable ApplicationUser user, I18nHelper i18nHelper, URI canonicalBaseURL) {
        // Binds the generic formatter to the user once, so time zone and style lookups later use
        // that user's settings.
        this(timeStamp, authCtx, user, i18nHelper, Utils.nn(unknownDateTimeFormat.forUser(user)), canonicalBaseURL);
    }

    @SuppressWarnings("null")
    protected RequestCtx(RequestCtx src) {
        // Copies every final field; flags are not copied, so the copy starts with none.
        this(src.timeStamp, src.authCtx, src.user, src.i18n, src.dateTimeFormat, src.canonicalBaseURL);
    }

    public RequestCtx(Instant timeStamp, JiraAuthenticationContext authCtx, //
            DateTimeFormatter unknownDateTimeFormat, URI canonicalBaseURL) {
        // User and i18n helper are read once here; later changes to the authentication context are
        // not reflected in this object.
        this(timeStamp, authCtx, unknownDateTimeFormat, authCtx.getLoggedInUser(), authCtx.getI18nHelper()
                , canonicalBaseURL);
    }

    public JiraAuthenticationContext getAuthCtx() {
        return this.authCtx;
    }

    public @Nullable ApplicationUser getUser() {
        return user;
    }

    /**
     * Convenience method.
     * 
     * @throws UnauthorizedException if there is no logged-in user
     */
    public final ApplicationUser getUserOrThrow() throws UnauthorizedException {
        // The user captured at construction decides this, not the current authentication context.
        if (null != user)
            return user;
        throw new UnauthorizedException();
    }

    public final I18nHelper getI18n() {
        return i18n;
    }

    public final Locale getLocale() {
        return Utils.nn(i18n.getLocale());
    }

    public final TimeZone getTimeZone() {
        // The zone comes from the user-bound formatter built at construction.
        return Utils.nn(dateTimeFormat.getZone());
    }


    @SuppressWarnings("null")
    public DateTimeFormatter getJiraDateTimeFormat(DateTimeStyle style) {
        return Utils.nn(this.dateTimeFormat.withStyle(style));
    }

    public java.time.format.DateTimeFormatter getJavaDateTimeFormat(String pattern) {
        // Combines the caller's pattern with the request locale and the user's zone, so formatting
        // an Instant needs no further zone.
        return java.time.format.DateTimeFormatter.ofPattern(pattern, getLocale())
                .withZone(getTimeZone().toZoneId());
    }

    public URI getCanonicalBaseURL() {
        return canonicalBaseURL;
    }

    public RequestCtx withFlag(RequestFlag flag) {
        // Changes this instance and returns it for chaining; adding a flag twice has no effect.
        flags.add(flag);
        return this;
    }

    public boolean hasFlag(RequestFlag flag) {
        return flags.contains(flag);
    }

    public static enum RequestFlag {
        SUPPORT_REQUEST;
    }

}
