/*
 * Decodes an escaped string into its plain value; as the Jackson creator, it decodes JSON text on
 * read. In the encoding, an underscore stands for a space, "-" plus two letters G..V gives a
 * character code of 0..255, and "-" plus four hex digits gives any 16-bit character. Text the
 * escapes do not match is copied unchanged. Badly formed input only logs a warning and is still
 * decoded as far as the escape pattern matches.
 */
package com.ixderix.rf.util.data;

import com.ixderix.rf.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonCreator;
import org.slf4j.Logger;

public class PrefString {

    private static final String SINGLE_DOT = "."; // encoded form of the empty string
    private static final Logger log = Utils.getLogger(PrefString.class);

    /**
     * Whole-string check that the input holds only letters, digits, underscores and well-formed
     * escapes.
     */
    private static final Pattern ENCODING_TEST_PATTERN = Pattern.compile("^([_a-zA-Z0-9]|(-[G-V]{2})|(-[a-fA-F0-9]{4}))*$");
    private static final Pattern ESCAPE_PATTERN = Pattern
            .compile("(?<underscore>[_])|(?:-(?<byte>[G-V]{2})|-(?<word>[a-fA-F0-9]{4}))");

    public final String stringValue;

    public PrefString(String string, boolean isEncoded) {
        this.stringValue = isEncoded ? decode(string) : string;
    }

    @JsonCreator
    @com.fasterxml.jackson.annotation.JsonCreator
    public static PrefString valueOf(String input) {
        return new PrefString(input, true);
    }

    @Override
    public String toString() {
        return stringValue;
    }

    private static String decode(String string) {
        if (SINGLE_DOT.equals(string)) return "";
        if (log.isWarnEnabled() && !ENCODING_TEST_PATTERN.matcher(string).matches()) {
            log.warn("Warning: badly encoded pattern in PrefString: '{}'", string);
        }
        return decodePrefString(string);
    }

    private static String decodePrefString(String string) {
        final Matcher m = ESCAPE_PATTERN.matcher(string);
        // With no escape present, the input is returned as is and no buffer is built.
        if (!m.find()) return string;
        final StringBuffer sb = new StringBuffer();
        do {
            String group = m.group("underscore");
            // A space needs no quoting, but decoded characters may be "$" or "\", so those go
            // through quoteReplacement.
            if (null != group) m.appendReplacement(sb, " ");
            else {
                group = m.group("byte");
                if (null != group) m.appendReplacement(sb, Matcher.quoteReplacement(decodeByte(group)));
                else {
                    group = m.group("word");
                    assert null != group;
                    m.appendReplacement(sb, Matcher.quoteReplacement(decodeWord(group)));
                }
            }
        } while (m.find());
        m.appendTail(sb);
        return sb.toString();
    }

    private static String decodeByte(String group) {
        assert group.length() == 2;
        // each letter G..V stands for a nibble 0..15
        final int charCode = (group.charAt(0) - 71 << 4) | (group.charAt(1) - 71);
        return ((Character) (char) charCode).toString();
    }

    private static String decodeWord(String group) {
        assert group.length() == 4;
        // The four hex digits are the UTF-16 code unit, e.g. "0041" gives 65.
        final int charCode = Integer.parseInt(group, 0x10);
        return ((Character) (char) charCode).toString();
    }

}
