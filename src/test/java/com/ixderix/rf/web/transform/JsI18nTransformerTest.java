/*
 * Builds the expected output from the plug-in's own properties file, then runs the registered
 * transformer on a script with four qtxt forms. A plain key becomes its quoted text, and a key
 * followed by an argument becomes an AJS.format call. A member call x.qtxt is left untouched, and
 * an unknown key leaves only its quoted key. It also checks that the URL builder adds a hash entry
 * and the locale as a query parameter.
 */
package com.ixderix.rf.web.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.atlassian.plugin.webresource.url.UrlBuilder;

import standin.Host;
import standin.TestHost;

/** The registered JS i18n transformer rewrites qtxt tokens of a script with the plug-in's texts. */
class JsI18nTransformerTest {
    @Test
    void rewritesQtxtTokensToTextsAndFormats() throws Exception {
        Properties texts = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/i18n/rich-filters.properties")) {
            texts.load(in);
        }
        String plain = "com.ixderix.qrf.admin.rf.display-format.ratio";
        String format = "com.ixderix.qrf.admin.common.msg.validate-jql.timeout.millis";
        // The second call uses single quotes, yet the expected output is double-quoted.
        String script = "a(qtxt(\"" + plain + "\")); b(qtxt('" + format + "', n)); x.qtxt(\"" + plain + "\"); qtxt(\"no.such\")";
        String expected = "a(\"" + texts.getProperty(plain) + "\"); b(AJS.format(\"" + texts.getProperty(format) + "\", n)); x.qtxt(\""
                + plain + "\"); \"no.such\"";

        try (TestHost host = TestHost.start(false)) {
            JsI18nTransformer transformer = (JsI18nTransformer) Host.getModuleDescriptor("qrf-js-i18n").getModule();
            assertEquals(expected, transformer.makeResourceTransformer(null)
                    .transform(() -> () -> script, key -> "locale".equals(key) ? "en-US" : null).getContent());
            List<String> url = new ArrayList<>();
            transformer.makeUrlBuilder(null).addToUrl(new UrlBuilder() {
                public void addToHash(String name, Object value) {
                    url.add(name);
                }

                public void addToQueryString(String name, String value) {
                    url.add(name + "=" + value);
                }
            });
            // The query string carries just the language, "en", cut from "en-US".
            assertEquals(List.of("qrf-locale-hash", "locale=en"), url);
        }
    }
}
