/*
 * Non-blank, trimmed label of at most MAX_LENGTH characters, checked only by assertions in the
 * private constructor; JSON and toString both give the bare string.
 */
package com.ixderix.rf.util.data;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonValue;

public class ValidLabel {

    public static final int MAX_LENGTH = 100;

    public final String string;

    private ValidLabel(String string) {
        assert StringUtils.isNotBlank(string);
        assert string.trim().equals(string) : "'" + string + "'";
        assert string.length() <= MAX_LENGTH : "'" + string + "'";
        this.string = string;
    }

    public static ValidLabel of(String string) {
        return new ValidLabel(string);
    }

    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    @Override
    public String toString() {
        return string;
    }

}
