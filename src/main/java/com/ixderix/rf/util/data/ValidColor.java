/*
 * Wraps a CSS hex color string, checked against COLOR_PATTERN only by assertion, and serializes as
 * that string for both Jackson versions.
 */
package com.ixderix.rf.util.data;

import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * CSS color format: #000000 or #000, in either letter case.
 */
public final class ValidColor {

    /**
     * Used with matches(), so the whole string must be "#" plus exactly three or six hex digits;
     * "#FFFF" fails.
     */
    public static final Pattern COLOR_PATTERN = Pattern.compile("#(([0-9a-f]{3})|([0-9a-f]{6}))", Pattern.CASE_INSENSITIVE);

    public static ValidColor DEFAULT_CLAUSE_COLOR = new ValidColor("#FFF");
    public static ValidColor DEFAULT_GLOBAL_COLOR = new ValidColor("#0052CC");

    public final String colorString;

    private ValidColor(String colorString) {
        assert COLOR_PATTERN.matcher(colorString).matches() : colorString;
        this.colorString = colorString;
    }

    public static ValidColor of(String colorString) {
        return new ValidColor(colorString);
    }

    @JsonValue
    @com.fasterxml.jackson.annotation.JsonValue
    @Override
    public String toString() {
        return colorString;
    }

}
