/*
 * Rewrites served JavaScript resources so each qtxt("key") or qtxt('key', ...) call becomes a
 * translated string literal for the requesting user's locale. The factory returns a URL builder
 * that writes the i18n state hash and the locale's language tag into the resource URL. It also
 * returns a transformer that reads that locale back from the query string when the resource is
 * served. That transformer wraps the next resource in a char-sequence resource, which does the
 * substitution. Every inner object shares the one WebResourceIntegration injected into the
 * factory.
 */
package com.ixderix.rf.web.transform;

import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.plugin.webresource.transformer.TransformableResource;
import com.atlassian.plugin.webresource.transformer.TransformerParameters;
import com.atlassian.plugin.webresource.transformer.TransformerUrlBuilder;
import com.atlassian.plugin.webresource.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory;
import com.atlassian.plugin.webresource.url.UrlBuilder;
import com.ixderix.rf.util.Utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import static com.ixderix.rf.util.Utils.defaultIfNull;
import static com.ixderix.rf.util.Utils.escapeEcmaScript;
import static com.ixderix.rf.util.Utils.nn;

public final class JsI18nTransformer implements WebResourceTransformerFactory {

	static protected final Logger log = Utils.getLogger(JsI18nTransformer.class);
	
	/**
	 * Query parameter name written by addToUrl and read by getLocaleFromQueryParams; both sides
	 * must use the same key or the locale is lost.
	 */
	private static final String LOCALE_KEY = "locale";

	private final WebResourceIntegration webResourceIntegration;
	
	
	@Autowired
	public JsI18nTransformer(@JiraImport WebResourceIntegration webResourceIntegration) {
		log.debug("Instantiating transformer form WRI {}", webResourceIntegration);
		this.webResourceIntegration = webResourceIntegration;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory#makeUrlBuilder(com.atlassian.plugin.webresource.transformer.TransformerParameters)
	 */
	public TransformerUrlBuilder makeUrlBuilder(@Nullable final TransformerParameters params) {
		log.debug("Instantiating JsI18nTransformerUrlBuilder");
		return new JsI18nTransformerUrlBuilder(webResourceIntegration);
	}

	private static final class JsI18nTransformerUrlBuilder implements TransformerUrlBuilder {

		private final WebResourceIntegration webResourceIntegration;
		
		public JsI18nTransformerUrlBuilder(final WebResourceIntegration webResourceIntegration) {
			this.webResourceIntegration = webResourceIntegration;
		}

		public void addToUrl(@Nullable UrlBuilder urlBuilder) {
			assert (null != urlBuilder);
			// Adds the i18n state hash to the URL hash, so a different hash gives a different
			// resource URL.
			urlBuilder.addToHash("qrf-locale-hash", webResourceIntegration.getI18nStateHash());
			// The language tag, such as de-DE, is the only way the serving side learns which
			// locale to translate into.
			urlBuilder.addToQueryString(LOCALE_KEY, webResourceIntegration.getLocale().toLanguageTag());
		}
		
	}


	/* (non-Javadoc)
	 * @see com.atlassian.plugin.webresource.transformer.WebResourceTransformerFactory#makeResourceTransformer(com.atlassian.plugin.webresource.transformer.TransformerParameters)
	 */
	public UrlReadingWebResourceTransformer makeResourceTransformer(@Nullable final TransformerParameters params) {
		log.debug("Instantiating UrlReadingWebResourceTransformer");
		return new JsI18nUrlReadingWebResourceTransformer(webResourceIntegration);
	}

	
	private static final class JsI18nUrlReadingWebResourceTransformer implements UrlReadingWebResourceTransformer {

		private final WebResourceIntegration webResourceIntegration;

		public JsI18nUrlReadingWebResourceTransformer(final WebResourceIntegration webResourceIntegration) {
			this.webResourceIntegration = webResourceIntegration;
		}

		public DownloadableResource transform(@Nullable TransformableResource transformableResource,
				@Nullable QueryParams params) {
			assert (null != transformableResource);
			assert (null != params);
			final Locale locale = getLocaleFromQueryParams(params);
			log.debug("transforming resource {} with params {} giving locale {}", transformableResource, params, locale);
			// The wrapper holds the next resource and the locale; the replacement itself runs
			// later, in the wrapper's transform.
			return new QotiCharSequenceDownloadableResource(transformableResource.nextResource(), locale, webResourceIntegration);
		}



	}
	
	private static Locale getLocaleFromQueryParams(final QueryParams params) {
		final String localeKey = params.get(LOCALE_KEY);
		// A missing or blank parameter falls back to Locale.US rather than the integration's
		// current locale.
		if(null != localeKey && !StringUtils.isBlank(localeKey))
			return Locale.forLanguageTag(nn(localeKey));
		return Locale.US;
	}
	
	/**
	 * The lookbehind skips calls such as obj.qtxt( or myqtxt(. Group 1 is the quote and must match
	 * at both ends, group 2 is the key, and group 3 is the closing parenthesis or a comma.
	 */
	private static final class QotiCharSequenceDownloadableResource extends CharSequenceDownloadableResource {

		/*
		 * Regex to find only qtxt("..") and qtxt('..') I18n translation tokens.
		 * That means no filenames embedded as strings etc.
		 * Disposition is [...qtxt("A").qtxt("B").qtxt('C')....] -- grab A B and C.
		 * MUST continue where you left off, dealing with args to AJS.format() etc.
		 */
		private static final Pattern PATTERN =
				Pattern.compile("(?<![a-zA-Z0-9._])(?:qtxt)\\(\\s*(['\"])([\\w.-]+)\\1\\s*([\\),])");

		private final WebResourceIntegration webResourceIntegration;
		private final Locale locale;


		public QotiCharSequenceDownloadableResource(DownloadableResource originalResource,
				final Locale locale, final WebResourceIntegration webResourceIntegration) {
			super(originalResource);
			this.locale = locale;
			this.webResourceIntegration = webResourceIntegration;
		}

		@Override
		protected CharSequence transform(CharSequence original) {
			Matcher matcher = PATTERN.matcher(original);
			StringBuffer output = new StringBuffer();
			while (matcher.find()) {
				CharSequence sequence = doReplace(locale, matcher);
				// The replacement is empty so that any $ or backslash in a translation is never
				// read as a group reference; the text is appended as is instead.
				matcher.appendReplacement(output, ""); // output changes!
				output.append(sequence);  // appended after replacement
			}
			// Copies the text after the last match; with no match at all, the output equals the
			// original.
			matcher.appendTail(output);
			return output;
		}

		private StringBuilder doReplace(final Locale locale, final Matcher matcher) {
			String key = nn(matcher.group(2));
			// A trailing comma means arguments follow. For qtxt('rf.count', n) the match ends at
			// the comma, giving AJS.format("...", n) with the original closing parenthesis kept.
			// For qtxt("rf.title") the closing parenthesis is consumed and only the literal
			// remains.
			boolean format = ",".equals(matcher.group(3));
			StringBuilder result = new StringBuilder();
			if(format) {
				result.append("AJS.format(");
				// Uses raw text so the placeholders reach AJS.format in the browser; a missing
				// translation falls back to the key itself.
				String translation = defaultIfNull(this.webResourceIntegration.getI18nRawText(locale, key), key);
				assert(null != translation);
				result.append("\"").append(jsEncode(translation)).append("\"");
				result.append(",");
			} else {
				String translation = defaultIfNull(this.webResourceIntegration.getI18nText(locale, key), key);
				result.append("\"").append(jsEncode(translation)).append("\"");
			}
			return result;
		}

		private static String jsEncode(String str) {
			// Escaping keeps quotes and line breaks in a translation from ending the double-quoted
			// literal early.
			return nn(escapeEcmaScript(str));
		}

	}

}
