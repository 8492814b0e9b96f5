package com.ixderix.rf.stats.vals.display;

import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;

import java.util.Optional;

/**
 * The display of numerical values can be customized by users of the graphic
 * display, so some indication of what forms of display are available needs to
 * be provided. This information is intended to be passed into the UI layer (in
 * gadget config and UI).
 *
 */
public final class ValueDisplay {
    private final DisplayKey key;
    private final Msg displayName;
    private final StatValFormat format;
    /**
     * Read as seconds, 131,400 is 36.5 × 3,600, the thirty-six and a half hours named below.
     */
    private static final long SAMPLE_DURATION = 131400L;

    /**
     * Supplies the static setup for the value display, and information for
     * presenting sample text as reference formatting.
     * @param key the identifier representing this display option
     * @param displayName the text
     * @param format will be used for enabling I18N-specific handling of
     * values, should correspond to the actual presentation (i.e., it should
     * match closely with the properties provided by the entity's Most
     * formatter)
     */
    public ValueDisplay(final DisplayKey key, final Msg displayName,
        final StatValFormat format) {
        // All three are non-null by package default and are stored as given.
        this.key = key;
        this.displayName = displayName;
        this.format = format;
    }

    /**
     * Formatting rules have a key that is persisted as configuration for the
     * UI presentation.
     * @see DisplayKey#keyString()
     * @return the key that is used for identifying format and rounding
     * for the statistic, normally this is a simple String, NOT NULL
     */
    public final DisplayKey getKey() {
        return key;
    }

    /**
     * Name that can be shown to a user as an option, and represents the key
     * in a deliberative and descriptive way.
     * @return the text to present as a localized name for this format
     */
    public final Msg getDisplayName() {
        return displayName;
    }

    /**
     * Represents the formatter that is associated in general with this
     * display option.
     * @return the object that contains the information that is necessary to
     * convert a numeric value into its UI-ready text display.
     */
    public StatValFormat getFormat() {
        return format;
    }

    /**
     * Supplies an example of values corresponding to time related tracking
     * values, with a value of thirty-six and a half hours.
     * @param ctx which supplies internationalization and other values
     * @return display text for the example number
     */
    public Optional<String> optExampleText(final RequestCtx ctx) {
        // A null formatting result becomes an empty Optional.
        return Optional.ofNullable( format.formatValue( SAMPLE_DURATION, ctx));
    }
}
