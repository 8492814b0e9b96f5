/*
 * Converts Jira dashboard gadget colors into named colors and serializes each one as its lowercase
 * name, under both Jackson annotation sets.
 */
package com.ixderix.rf.migrate.cloud;

import com.atlassian.gadgets.dashboard.Color;

import java.util.Locale;

import org.codehaus.jackson.annotate.JsonValue;

public enum GadgetColor {

    BLUE,
    RED,
    YELLOW,
    GREEN,
    CYAN,
    PURPLE,
    GRAY,
    WHITE;

    /**
     * The Jira colors color1 to color8 map in order onto BLUE through WHITE; any other value
     * raises an AssertionError.
     */
    public static GadgetColor fromJiraGadgetColor(Color color) {
        switch (color) {
            case color1:
                return BLUE;
            case color2:
                return RED;
            case color3:
                return YELLOW;
            case color4:
                return GREEN;
            case color5:
                return CYAN;
            case color6:
                return PURPLE;
            case color7:
                return GRAY;
            case color8:
                return WHITE;
            default:
                throw new AssertionError("Unexpected color: " + color);
        }
    }

    @JsonValue @com.fasterxml.jackson.annotation.JsonValue
    public String getName() {
        return toString().toLowerCase(Locale.ROOT);
    }
}
