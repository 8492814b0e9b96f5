// Stand-in host internals (not host API): written for the plug-in's calls.
package standin.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * Messages from the plug-in's i18n file and the host's few keys, formatted with MessageFormat.
 * One text per key, whatever the locale.
 */
public final class I18n implements I18nHelper.BeanFactory {
    static final String[] BUNDLES = {"standin/jira-core-i18n.properties", "i18n/rich-filters.properties"};

    private final Properties texts = new Properties();
    private final Locale defaultLocale;

    public I18n(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
        for (String bundle : BUNDLES) {
            try (InputStream in = I18n.class.getClassLoader().getResourceAsStream(bundle)) {
                if (in != null) {
                    texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The unformatted text of the key, or null when there is none. */
    public String getRawText(String key) {
        return texts.getProperty(key);
    }

    @Override
    public I18nHelper getInstance(Locale locale) {
        return new Helper(locale == null ? defaultLocale : locale);
    }

    @Override
    public I18nHelper getInstance(ApplicationUser user) {
        return new Helper(defaultLocale);
    }

    private final class Helper implements I18nHelper {
        private final Locale locale;

        Helper(Locale locale) {
            this.locale = locale;
        }

        @Override
        public Locale getLocale() {
            return locale;
        }

        @Override
        public String getText(String key) {
            return getText(key, new Object[0]);
        }

        /** The key itself when it has no text; the raw text when it is no valid pattern. */
        @Override
        public String getText(String key, Object... parameters) {
            String text = texts.getProperty(key);
            if (text == null) {
                return key;
            }
            try {
                return new MessageFormat(text, locale).format(parameters == null ? new Object[0] : parameters);
            } catch (IllegalArgumentException e) {
                return text;
            }
        }
    }
}
