/*
 * Describes the request's locale to a client as one JSON object. It holds the BCP 47 language tag,
 * the language, country, script and variant each as a code with two display names, the time zone
 * id, and the decimal formatting symbols. The constructor computes everything once from the
 * request context's locale and time zone, and all fields are final.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixderix.rf.web.rest.base.RichRequestCtx;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.eclipse.jdt.annotation.Nullable;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static com.ixderix.rf.util.Utils.nn;

@SuppressWarnings("NonFinalFieldReferencedInHashCode")
public final class LocaleData
{
	@JsonProperty("languageTag")
	@com.fasterxml.jackson.annotation.JsonProperty("languageTag")
	public final String languageTag;

	@JsonProperty("language")
	@com.fasterxml.jackson.annotation.JsonProperty("language")
	public final LocaleNames language;

	@JsonProperty("country")
	@com.fasterxml.jackson.annotation.JsonProperty("country")
	public final LocaleNames country;

	@JsonProperty("script")
	@com.fasterxml.jackson.annotation.JsonProperty("script")
	public final LocaleNames script;

	@JsonProperty("variant")
	@com.fasterxml.jackson.annotation.JsonProperty("variant")
	public final LocaleNames variant;

	@JsonProperty("timeZoneId")
	@com.fasterxml.jackson.annotation.JsonProperty("timeZoneId")
	public final String timeZoneId;

	/**
	 * Written as "decimalSymbols" even though the field name differs. NON_NULL would drop it when
	 * null, but the constructor always fills it.
	 */
	@JsonProperty("decimalSymbols")
	@com.fasterxml.jackson.annotation.JsonProperty("decimalSymbols")
	@JsonSerialize(include = Inclusion.NON_NULL)
	@JsonInclude(NON_NULL)
	public final @Nullable LocaleSymbols decimalFormattingSymbols;

	/**
	 * code is the raw locale component, displayName names it in the JVM's default display locale,
	 * and ownDisplayName names it in the request locale itself.
	 */
	public static final class LocaleNames
	{
		@JsonProperty("code")
		@com.fasterxml.jackson.annotation.JsonProperty("code")
		public final String code;

		@JsonProperty("displayName")
		@com.fasterxml.jackson.annotation.JsonProperty("displayName")
		public final String displayName;

		@JsonProperty("ownDisplayName")
		@com.fasterxml.jackson.annotation.JsonProperty("ownDisplayName")
		public final String ownDisplayName;

		public LocaleNames(final String code, final String displayName, final String ownDisplayName)
		{
			this.code = code;
			this.displayName = displayName;
			this.ownDisplayName = ownDisplayName;
		}
	}

	/**
	 * Four single characters copied from DecimalFormatSymbols. For example, German gives
	 * decimalSeparator ',' and US English gives '.', while both use '-' for minusSign, '%' for
	 * percentSign and '0' for zeroDigit.
	 */
	public static final class LocaleSymbols
	{
		@JsonProperty("decimalSeparator")
		@com.fasterxml.jackson.annotation.JsonProperty("decimalSeparator")
		public final char decimalSeparator;

		@JsonProperty("minusSign")
		@com.fasterxml.jackson.annotation.JsonProperty("minusSign")
		public final char minusSign;

		@JsonProperty("percentSign")
		@com.fasterxml.jackson.annotation.JsonProperty("percentSign")
		public final char percentSign;

		@JsonProperty("zeroDigit")
		@com.fasterxml.jackson.annotation.JsonProperty("zeroDigit")
		public final char zeroDigit;

		public LocaleSymbols(final DecimalFormatSymbols symbols)
		{
			this.decimalSeparator = symbols.getDecimalSeparator();
			this.zeroDigit = symbols.getZeroDigit();
			this.minusSign = symbols.getMinusSign();
			this.percentSign = symbols.getPercent();
		}
	}

	public LocaleData(final RichRequestCtx<?> ctx)
	{
		final Locale locale = ctx.getLocale();

		// A locale with language "de" and country "DE" gives the tag "de-DE".
		this.languageTag = locale.toLanguageTag();

		// For German in Germany with an English default locale, language becomes code "de",
		// "German", "Deutsch" and country becomes "DE", "Germany", "Deutschland". A component the
		// locale lacks, as script often is, gives empty strings.
		this.language = new LocaleNames(
				locale.getLanguage(),
				locale.getDisplayLanguage(),
				locale.getDisplayLanguage(locale)
		);
		this.country = new LocaleNames(
				locale.getCountry(),
				locale.getDisplayCountry(),
				locale.getDisplayCountry(locale)
		);
		this.script = new LocaleNames(
				locale.getScript(),
				locale.getDisplayScript(),
				locale.getDisplayScript(locale)
		);
		this.variant = new LocaleNames(
				locale.getVariant(),
				locale.getDisplayVariant(),
				locale.getDisplayVariant(locale)
		);

		// The legacy TimeZone is converted to a java.time zone id, so the client gets a region
		// name such as "Europe/Berlin".
		this.timeZoneId = ctx.getTimeZone().toZoneId().getId();


		// The symbols are looked up for the same locale, so separators and digits match the
		// language described above.
		final DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance(locale);

		this.decimalFormattingSymbols = new LocaleSymbols(nn(formatSymbols));
	}
}
