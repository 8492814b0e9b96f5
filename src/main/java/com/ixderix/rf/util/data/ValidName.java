/*
 * Non-blank, trimmed name, checked only by constructor assertions; unlike the label type, no
 * length is asserted, and JSON and toString give the bare string.
 */
package com.ixderix.rf.util.data;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonValue;

public class ValidName {

    public static final int MAX_LENGTH = 100;

    public final String string;

    private ValidName(String labelString) {
        assert StringUtils.isNotBlank(labelString) : "'" + labelString + "'";
        assert labelString.trim().equals(labelString) : "'" + labelString + "'";
        this.string = labelString;
    }

    public static ValidName of(String string) {
        return new ValidName(string);
    }

    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    @Override
    public String toString() {
        return string;
    }

}
