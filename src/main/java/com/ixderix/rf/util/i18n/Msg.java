/*
 * Describes user-facing text without rendering it: factory methods capture a message key with
 * arguments, a literal string, an instant, a JQL parse error or another Msg. get later renders it
 * against a RequestCtx, using that context's i18n helper, date-time formatter, locale and time
 * zone. Messages nest: ArgsMsg renders Msg arguments with the same context before substitution,
 * and EncodedMsg HTML-encodes the output of the Msg it wraps. PERCENT_CHAR yields the request
 * locale's percent sign and caches it per locale.
 */
package com.ixderix.rf.util.i18n;

import static com.ixderix.rf.util.Utils.encodeHtml;
import static com.ixderix.rf.util.Utils.nn;

import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.rest.RequestCtx;

import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Msg extends ReflectionToString {
	/**
	 * Package-private, so only this package, including the anonymous PERCENT_CHAR, can add
	 * subclasses.
	 */
	Msg() {
	}

	public abstract String get(final RequestCtx ctx);

	public static Msg of(final String messageKey) {
		return new TextMsg(messageKey);
	}

	public static Msg text(final String messageKey, final Object... arguments) {
		// With no arguments the key is looked up alone, as with of.
		if (arguments.length == 0) {
			return new TextMsg(messageKey);
		}

		return new ArgsMsg(messageKey, arguments);
	}

	public static Msg exact(final String exactString) {
		return new ExactMsg(exactString);
	}

	public static Msg fieldName(final Field field) {
		return of(nn(field.getNameKey()));
	}

	/**
	 * Returns empty when there is no heading key or it equals the name key; e.g. a heading key
	 * different from the name key yields Optional.of(of(headingKey)).
	 */
	public static Optional<Msg> columnHeading(final NavigableField field) {
		final String headingKey = field.getColumnHeadingKey();
		// Prevent duplicated column headers
		if ((null != headingKey) && !Objects.equals(headingKey, field.getNameKey())) {
			return Optional.of(of(headingKey));
		}
		return Optional.empty();
	}

	public static Msg date(final Instant instant, final DateTimeStyle style) {
		return new JiraDateMsg(instant, style);
	}

	public static Msg date(final Instant instant, final String formatPattern) {
		return new JavaDateMsg(instant, formatPattern);
	}

	public static Msg jqlParseError(final JqlParseErrorMessage wrapped) {
		return new JqlParseErrorMsg(wrapped);
	}

	public static Msg htmlEncoded(final Msg plainText) {
		return new EncodedMsg(plainText);
	}

	private static final class TextMsg extends Msg {

		private final String messageKey;

		protected TextMsg(final String messageKey) {
			this.messageKey = messageKey;
		}

		@Override
		public String get(final RequestCtx ctx) {
			return nn(ctx.i18n.getText(messageKey));
		}
	}

	private static final class ExactMsg extends Msg {
		private final String exactString;

		protected ExactMsg(final String exactString) {
			this.exactString = exactString;
		}

		@Override
		public String get(final RequestCtx ctx) {
			return exactString;
		}
	}

	private static final class ArgsMsg extends Msg {
		private final String messageKey;
		private final Object[] arguments;

		protected ArgsMsg(final String messageKey, final Object... arguments) {
			this.messageKey = messageKey;
			this.arguments = arguments;
		}

		@Override
		public String get(final RequestCtx ctx) {
			// Msg arguments are rendered first with the same ctx, and other arguments pass through
			// unchanged; e.g. text("k", of("a"), 3) looks up "k" with the text for "a" and 3.
			return nn(ctx.i18n.getText(messageKey,
				Arrays.stream(arguments)
					.map(arg -> (arg instanceof Msg) ? ((Msg) arg).get(ctx) : arg)
					.toArray()));
		}
	}

	private static final class JiraDateMsg extends Msg {
		private final Instant instant;
		private final DateTimeStyle style;

		public JiraDateMsg(final Instant instant, final DateTimeStyle style) {
			this.instant = instant;
			this.style = style;
		}

		@Override
		public String get(final RequestCtx ctx) {
			// The formatter takes a Date, so the instant goes through epoch milliseconds and
			// anything finer than a millisecond is dropped.
			return nn(ctx.dateTimeFormat.withStyle(style).format(new Date(instant.toEpochMilli())));
		}
	}

	private static final class JavaDateMsg extends Msg {
		private final Instant instant;
		private final String formatPattern;

		public JavaDateMsg(final Instant instant, final String formatPattern) {
			this.instant = instant;
			this.formatPattern = formatPattern;
		}

		@Override
		public String get(final RequestCtx ctx) {
			// The formatter is built on each call; an invalid pattern fails here with
			// IllegalArgumentException, not when the Msg is created.
			return DateTimeFormatter.ofPattern(formatPattern, ctx.getLocale())
				.withZone(ctx.getTimeZone().toZoneId())
				.format(instant);
		}
	}

	/**
	 * Localizes a JQL parse error with the i18n helper of the request context.
	 */
	private static final class JqlParseErrorMsg extends Msg {
		private final JqlParseErrorMessage delegate;

		public JqlParseErrorMsg(final JqlParseErrorMessage delegate) {
			this.delegate = delegate;
		}

		@Override
		public String get(final RequestCtx ctx) {
			return nn(delegate.getLocalizedErrorMessage(ctx.i18n));
		}
	}

	private static final class EncodedMsg extends Msg {
		private final Msg plainText;

		public EncodedMsg(final Msg plainText) {
			// Rejects wrapping an EncodedMsg at construction, so text is never HTML-encoded twice.
			if (plainText instanceof EncodedMsg) {
				throw new AssertionError(plainText);
			}
			this.plainText = plainText;
		}

		@Override
		public String get(final RequestCtx ctx) {
			return encodeHtml(plainText.get(ctx));
		}
	}

	public static final Msg PERCENT_CHAR = new Msg() {
		// Shared across all requests; ConcurrentHashMap.computeIfAbsent allows concurrent use and
		// computes each locale's symbol at most once.
		final Map<Locale, String> cache = new ConcurrentHashMap<>();

		@Override
		public String get(final RequestCtx ctx) {
			final String percentSymbol = cache.computeIfAbsent(ctx.getLocale(),
				uncachedLocale -> {
					final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(uncachedLocale);
					return Character.toString(nn(symbols).getPercent());
				});

			return percentSymbol;
		}
	};
}
