/*
 * Optional free text of at most MAX_LENGTH characters, with blank input mapped to the shared NONE,
 * whose string is null; it serializes as that string.
 */
package com.ixderix.rf.util.data;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.Nullable;

public class ValidDescription {

    public static final int MAX_LENGTH = 500;

    public final @Nullable String string;

    private ValidDescription(@Nullable String string) {
        assert null == string || string.trim().equals(string) : "'" + string + "'";
        assert null == string || string.length() <= MAX_LENGTH : "'" + string + "'";
        // The assertions require input that is already trimmed and within MAX_LENGTH.
        this.string = StringUtils.isEmpty(string) ? null : string;
    }

    public static ValidDescription NONE = new ValidDescription(null);

    public static ValidDescription of(String string) {
        // Blank input such as "   " returns NONE; any other input must already be trimmed, or the
        // constructor assertion fails.
        return StringUtils.isBlank(string) ? NONE : new ValidDescription(string);
    }

    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    @Override
    public String toString() {
        return string;
    }

}
