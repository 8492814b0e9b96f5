package com.ixderix.rf.stats.vals.display;

import com.ixderix.rf.stats.vals.StatValFormat;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Key used for selecting a specific display format option for UI-oriented
 * displays. The keys are persistent. Besides the fixed time tracking keys,
 * decimal display keys are built from segments separated by a colon.
 *
 */
public final class DisplayKey extends PrefKey {
    /**
     * Default display; if this value is used, then the default formatting
     * rules must be applied.
     */
    public static final DisplayKey DEFAULT
            = new DisplayKey("default");
    /**
     * These strings are persisted, so changing one breaks stored settings. They are also the only
     * keys in INDEX.
     */
    public static final DisplayKey WEEKS
            = new DisplayKey("weeks");
    public static final DisplayKey DAYS
            = new DisplayKey("days");
    public static final DisplayKey HOURS
            = new DisplayKey("hours");
    public static final DisplayKey MINUTES
            = new DisplayKey("minutes");
    public static final DisplayKey SECONDS
            = new DisplayKey("seconds");

    /**
     * Decimal keys start with this segment, e.g. decimal:fract_2_fix:ungrouped.
     */
    private static final String DECIMAL_KEY = "decimal";
    private static final String FRACT_KEY = "fract_";

    /**
     * Keys can be split by this character, as it cannot be used in the keys
     * themselves.
     */
    private static final String SEPARATOR = ":";

    /**
     * If present in the key as a segment, then the values are not to be
     * formatting with grouping characters (as opposed to the default).
     */
    private static final String UNGROUPED_INDICATOR = "ungrouped";

    /**
     * For number formatters, this specifies the maximum number of
     * fractional digits that must be shown. The key string will render
     * the number of max digits and an indicator to show the fraction is
     * maximum (max) or fixed (fix). For example, the key suffix
     * would be 2_fix to indicate that two fractional digits must be
     * displayed every time.
     */
    private static final Pattern FRACTION_PATTERN =
            Pattern.compile( "fract_([0-3])_(fix|max)");

    /**
     * Default fraction key, allowing up to three fractional digits.
     */
    private static final String DEFAULT_FRACTION_KEY = "3_max";

    /**
     * Content index of keys for fast access to parsing capabilities.
     * @see #parse(String)
     */
    private static final Map<String, DisplayKey> INDEX;

    static {
        // this must go after the static declarations
        INDEX = Stream.of( DEFAULT,
                    WEEKS, DAYS, HOURS, MINUTES, SECONDS
        ).collect( Collectors.collectingAndThen(
                Collectors.toMap( PrefKey::keyString, k -> k),
                Immutable::immutableMapCopy));
    }

    /**
     * Private, so instances come only from the constants and from parse.
     */
    private DisplayKey( final String key) {
        super( key);
    }

    /**
     * Convenience method for parsing keys supporting the stats gadgets
     * @param key the desired formatter configuration key, can be null
     * @return DEFAULT for a null key, the matching fixed instance, a new
     * instance for decimal display keys, or empty otherwise
     */
    public static Optional<DisplayKey> parse(@Nullable String key) {
        // A missing key means the default display, not an unknown one.
        if ( key == null) {
            return Optional.of( DEFAULT);
        }

        // The lookup is exact and case-sensitive.
        if (INDEX.containsKey( key)) {
            return Optional.of(INDEX.get( key));
        }

        // Only the first segment is checked, so any decimal:... key is accepted as a new instance
        // that is not indexed.
        if ( isDecimalDisplay( key)) {
            return Optional.of( new DisplayKey( key));
        }
        return Optional.empty();
    }

    /**
     * Method for parsing a key to get the decimal formatting details, if they
     * exist.
     * @param key the desired formatter configuration key, can be null
     * @return the object that is used to describe formatting, rounding, grouping,
     * empty if the key has no fraction segment
     */
    public static Optional<StatValFormat> getDecimalFormat(@Nullable String key) {
        if ( key == null) {
            return Optional.empty();
        }

        // Segment order and duplicates are ignored, and the first segment is not checked here.
        Set<String> formatParts = new HashSet<> (Arrays.asList( key.split(SEPARATOR)));
        // True unless some segment is exactly ungrouped.
        boolean showDecimalSeparator = !formatParts.contains(UNGROUPED_INDICATOR);
        // matches requires the whole segment to fit the pattern, so fract_4_max or fract_2_fix_x
        // is skipped.
        Optional<String> fractionPart = formatParts
            .stream()
            .filter( part -> part.matches( FRACTION_PATTERN.pattern()))
            .findFirst();

        return fractionPart.map(f -> {
            Matcher matcher = FRACTION_PATTERN.matcher( f);
            if ( matcher.matches()) {
                if ( matcher.groupCount() != 2) {
                    // unexpected pattern shape; nothing to build
                    return null;
                }

                // the first group is the digit count, the second the mode
                final int fractionCount = Integer.parseInt(Utils.nn(matcher.group(1)));
                // fract_2_max allows 0 to 2 fraction digits, while fract_2_fix always shows 2.
                if ("max".equals(matcher.group(2))) {
                    return StatValFormat.forNumbers(fractionCount, showDecimalSeparator);
                } else if ("fix".equals(matcher.group(2))) {
                    return StatValFormat.forNumbers(fractionCount, fractionCount, showDecimalSeparator);
                }
            }
            // Returning null from map yields an empty Optional.
            return null;
        });
    }

    /**
     * Static string generator for generate the key values for any decimal or number stat formatters
     * @param decimalFormat the fraction part of the key, e.g. 2_fix
     * @param useGrouping adds the ungrouped segment when FALSE
     */
    public static String createDecimalFormat(@Nullable String decimalFormat, @Nullable Boolean useGrouping) {
        // (2_fix, FALSE) gives decimal:fract_2_fix:ungrouped. A null or TRUE grouping adds no
        // segment.
        return String.join(SEPARATOR, DECIMAL_KEY, FRACT_KEY + decimalFormat)
            + (Boolean.FALSE.equals(useGrouping) ? SEPARATOR + UNGROUPED_INDICATOR : "");
    }

    /**
     * Helper for reading values from the stats gadget and initializing a DecimalFormat instance for number formatting
     * @param key containing the DecimalFormat initialization keys, passed down from the statistics gadget
     * @return a the DecimalFormatter or null if the key for decimal formatting was not present
     */
    public static @Nullable DecimalFormat getDecimalFormatFromValueDisplay(@Nullable String key) {
        if (key == null) {
            return null;
        }

        boolean useGrouping = true; // default is true unless otherwise disabled
        String decimal = DEFAULT_FRACTION_KEY; // default is three max digits
        // Non-decimal keys return null. A decimal key without a fraction segment gets 3_max.
        if (isDecimalDisplay(key)) {
            for (String part: key.split(SEPARATOR)) {
                if (part.matches(FRACTION_PATTERN.pattern())) {
                    // Later fraction segments overwrite earlier ones. decimal:fract_1_fix yields
                    // 1_fix.
                    decimal = part.replace(FRACT_KEY, "");
                }
                else if (part.equals(UNGROUPED_INDICATOR)) {
                    useGrouping = false;
                }
            }

            return new DecimalFormat(decimal, useGrouping);
        }

        return null;
    }

    private static boolean isDecimalDisplay(@Nullable String key) {
        // Only an exact first segment of decimal counts. A key of just decimal qualifies.
        return key != null && (key.split(SEPARATOR)[0]).equals(DECIMAL_KEY);
    }

    /**
     * Simple wrapper class for dealing with decimal format string wrangling
     */
    public static class DecimalFormat {
        /**
         * The fraction segment without the fract_ prefix, e.g. 2_fix.
         */
        public final String fractionKey;
        public final boolean useGrouping;

        public DecimalFormat(String fractionKey, boolean useGrouping) {
            this.fractionKey = fractionKey;
            this.useGrouping = useGrouping;
        }
    }
}
