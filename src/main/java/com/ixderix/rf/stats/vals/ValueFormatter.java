package com.ixderix.rf.stats.vals;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.ixderix.rf.plugin.rfsdd.sla.SlaDurationFormat;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.gadget.StatValFormatBean;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Stores type, adjustment, and formatting strategy for the representation of
 * numeric data in layout. Also contains factory methods for common formatters.
 *
 */
public abstract class ValueFormatter extends ReflectionToString {
    /**
     * A very narrow space that replaces regular spaces in formatted
     * duration output.
     */
    private static final char HAIR_SPACE = '\u200A';

    /**
     * Chosen by each subclass. DecimalFormatter derives it from its maximum fraction digits, and
     * the factory methods fix it themselves.
     */
    private final LayoutKey layoutKey;
    /**
     * Applied by adjustNumber. The time tracking and SLA factories pass an identity here and do
     * any adjustment inside their own formatValue.
     */
    private final Function<Number, Number> adjuster;

    protected ValueFormatter( final LayoutKey key, final Function<Number, Number> aAdjuster) {
        layoutKey = key;
        adjuster = aAdjuster;
    }

    /**
     * Provides a standardized way of adjusting information without
     * needing to include full pass-through logic of {@link #formatValue}
     * @param raw the original number produced by the data source
     * @return the value that was adjusted and should be presented in
     * formatted form
     */
    public final Number adjustNumber( final Number raw) {
        // There is no null check here. DecimalFormatter calls this only after rejecting null, so
        // its adjusters never see null.
        return adjuster.apply( raw);
    }

    /**
     * Formats the value object with the correct wording.
     * @param value the data to present, the particular type will have to
     * correspond with the formatter's type (integer, decimal, time tracking)
     * @param i18n the i18n context to use for that formatting
     * @param user the user that the formatting should be for, which may
     * (or may not) influence some specific formatting concerns
     * @return the string representation of the value object
     */
    public abstract @Nullable String formatValue(
        @Nullable final Number value, final I18nHelper i18n, final @Nullable ApplicationUser user);

    /**
     * Convenience method for formatting the value in the context of a request
     * (to supply arguments from its request context).
     *
     * @param value value to render as text in the context of the gadget
     * @param ctx supplies necessary internationalization, user, and other
     * context to assist with formatting.
     * @return the formatted string representation of the requested value
     * @see #formatValue(Number, I18nHelper, ApplicationUser)
     */
    public final @Nullable String formatValue(
            final @Nullable Number value, final RequestCtx ctx) {
        return formatValue( value, ctx.i18n, ctx.user);
    }

    /**
     * Describes the formatting characteristics for an entity of the given
     * type, in a way that the service and UI can both contribute to the
     * display of the information.
     * @return the layout summary info for this statistical value
     */
    public abstract StatValFormatBean getStatValFormat();

    /**
     * Type of format approach used to display data. Influences layout options.
     */
    public final LayoutKey getLayoutKey() {
        return layoutKey;
    }

    /**
     * The common formatting approach is to produce decimal numbers.
     *
     */
    public final static class DecimalFormatter extends ValueFormatter {
        /**
         * A function that produces a NumberFormat instance for the requested
         * locale
         */
        private final Function<Locale,NumberFormat> formatCache;
        public final int minFractDigits;
        public final int maxFractDigits;
        public final boolean useGrouping;

        protected DecimalFormatter( final Function<Number, Number> aAdjuster,
                final int aMinFractDigits, final int aMaxFractDigits) {
            this( aAdjuster, aMinFractDigits, aMaxFractDigits, true);
        }

        protected DecimalFormatter( final Function<Number, Number> aAdjuster,
                final int aMinFractDigits, final int aMaxFractDigits,
                final boolean aUseGrouping) {
            // A maximum of zero fraction digits selects the integer layout, as forIntegers does
            // with (0, 0).
            super( (aMaxFractDigits > 0)?
                    LayoutKey.DECIMAL : LayoutKey.INTEGER,
                    aAdjuster);
            // Each formatter owns its own locale cache, so formats are reused only across calls on
            // the same instance.
            formatCache = ValueFormatter.getNumberFormat(
                    aMinFractDigits, aMaxFractDigits, aUseGrouping);
            // These checks run only when assertions are enabled. getNumberFormat repeats them.
            assert aMinFractDigits <= aMaxFractDigits : this;
            assert aMinFractDigits >= 0 : this;
            minFractDigits = aMinFractDigits;
            maxFractDigits = aMaxFractDigits;
            useGrouping = aUseGrouping;
        }

        @Override
        public @Nullable String formatValue(
            final @Nullable Number value, final I18nHelper i18n, final @Nullable ApplicationUser user) {
            if ( null == value) {
                return null;
            }

            NumberFormat format = formatCache.apply( Utils.nn( i18n.getLocale()));
            // Adjusting after the null check means null input returns null instead of reaching the
            // adjuster.
            Number adjusted = adjustNumber( value);
            return format.format( adjusted);
        }

        @Override
        public StatValFormatBean getStatValFormat() {
            // Integer layouts share the INTEGER bean. Only the decimal bean carries the digit
            // limits and the grouping flag.
            return (super.getLayoutKey() == LayoutKey.INTEGER) ?
                    StatValFormatBean.INTEGER :
                    StatValFormatBean.decimal(
                        minFractDigits, maxFractDigits, useGrouping);
        }
    }

    /**
     * Allows customized I18N formatting and rounding for display of integral
     * values. Supports optional value adjustment, which is applied to the
     * value before it is passed to the number formatter.
     * @return a rounded value for display
     */
    public static DecimalFormatter forIntegers(
            final Function<Number, Number> aAdjuster) {
        // With zero fraction digits the integer format rounds half-even, so 2.5 shows as 2 and 3.5
        // as 4.
        return new DecimalFormatter( aAdjuster, 0, 0);
    }

    /**
     * Allows customized I18N-awareness and rounding for display of integral
     * values. Supports optional value adjustment.
     * @see #forIntegers(Function) for more information
     * @return a value for display
     */
    public static DecimalFormatter forIntegers() {
        return forIntegers( v -> v); // no adjustment
    }

    /**
     * Formatter that adjusts the inputs of an integral percent value for
     * display. Expects input percentage values (e.g., values as
     * returned from MoSt or a calculation) to be expressed as decimals and
     * will show the converted value as rounded integers. Forwards null
     * values.
     * @return a formatter that expects decimal values and converts them to
     * percent values (times 100) for display with no decimal places
     */
    public static DecimalFormatter forIntPercentage() {
        // 0.2431 becomes 24.31 and shows as 24. 0.375 becomes 37.5 and rounds half-even to 38.
        return forIntegers( v -> v.doubleValue() * 100);
    }

    /**
     * Formatter for use in pie chart displays. Adjusts the inputs for
     * display, but does some additional logic to avoid displaying 0 or 100
     * percentage values in cases where they are close but not exact.. Expects
     * input percentage values (e.g., values as  returned from MoSt
     * or a calculation) to be expressed as decimals and will show the
     * converted value as rounded integers.
     * @return a formatter that expects decimal values and converts them to
     * percent values (times 100), handles under/overflow cases, and displays
     * the values as integers
     */
    public static ValueFormatter forPieChartPercentage() {
        return ValueFormatter.forIntegers( v -> {
            // The thresholds act on the scaled value. 0.004 becomes 0.4 and is raised to 1, and
            // 0.996 becomes 99.6 and is lowered to 99.
            final double percentageValue = v.doubleValue() * 100;
            // special corrections for the given percentage value for presentation
            // (e.g., don't show 0% if there is something there, keep it at 1%
            // instead, and same for 100 with 99); this techically changes the
            // value, so it must not influence any decision making.
            if (percentageValue > 0 && percentageValue < 1) {
                return 1;
            }
            if (percentageValue > 99 && percentageValue < 100) {
                return 99;
            }
            // Exactly 0, exactly 100, negatives and values above 100 pass through unchanged to
            // integer rounding.
            return percentageValue;
        });
    }

    /**
     * Allows customized formatting and rounding by specifying the min, max
     * fraction digits, without any weird leading zeros for value like .2
     * @param aAdjuster supports adjustment of value before display
     * @param aMinFractDigits minimum fractional value that must be shown
     * @param aMaxFractDigits maximum that can be shown, any others are rounded
     * away
     * @return an object that produces proper decimal display strings
     */
    public static DecimalFormatter forNumbers(
            final Function<Number, Number> aAdjuster,
            final int aMinFractDigits, final int aMaxFractDigits) {
        return new DecimalFormatter( aAdjuster, aMinFractDigits, aMaxFractDigits);
    }

    /**
     * Allows customized formatting and rounding by specifying the min, max
     * fraction digits, without any weird leading zeros for value like .2
     * @param aAdjuster supports adjustment of value before display
     * @param aMinFractDigits minimum fractional value that must be shown
     * @param aMaxFractDigits maximum that can be shown, any others are rounded
     * away
     * @param aUseGrouping whether or not to show formatting symbols for
     * large numbers
     * @return an object that produces proper decimal display strings
     */
    public static DecimalFormatter forNumbers(
            final Function<Number, Number> aAdjuster,
            final int aMinFractDigits, final int aMaxFractDigits,
            final boolean aUseGrouping) {
        return new DecimalFormatter(
                aAdjuster, aMinFractDigits, aMaxFractDigits, aUseGrouping);
    }

    /**
     * Allows customized formatting and rounding by specifying the max
     * fraction digits, without any weird leading zeros for value like .2
     * @param aAdjuster supports adjustment of value before display
     * @param aMaxFractDigits maximum that can be shown, any others are rounded
     * away
     * @return an object that produces proper decimal display strings
     */
    public static DecimalFormatter forNumbers(
        final Function<Number, Number> aAdjuster, final int aMaxFractDigits) {
        return new DecimalFormatter( aAdjuster, 0, aMaxFractDigits);
    }

    /**
     * Allows customized formatting and rounding by specifying the max
     * fraction digits, without any weird leading zeros for value like .2
     * @param aAdjuster supports adjustment of value before display
     * @param aMaxFractDigits maximum that can be shown, any others are rounded
     * away
     * @param aUseGrouping whether or not to show formatting symbols for
     * large numbers
     * @return an object that produces proper decimal display strings
     */
    public static DecimalFormatter forNumbers(
        final Function<Number, Number> aAdjuster,
        final int aMaxFractDigits, final boolean aUseGrouping) {
        return new DecimalFormatter(
                aAdjuster, 0, aMaxFractDigits, aUseGrouping);
    }

    /**
     * Most commonly used number formatting method for raw values.
     * @return a DecimalFormatter instance that is suitable for many general
     * data value displays. It shows up to three fraction digits.
     */
    public static DecimalFormatter forNumbers() {
        // Zero to three fraction digits, so 1.23456 shows as 1.235 and 2.0 as 2, without a
        // trailing separator.
        return forNumbers( v -> v, 0, 3);
    }

    /**
     * Formatting method for raw values that are shown with a fixed number
     * of decimal places.
     * @return a DecimalFormatter instance that always shows exactly the
     * given number of fraction digits
     */
    public static DecimalFormatter forFixedDecimals( final int fractionDigits) {
        // The minimum equals the maximum, so trailing zeros are kept. With 2 digits, 3 shows as
        // 3.00.
        return forNumbers( v -> v, fractionDigits, fractionDigits);
    }

    /**
     * Converts a millisecond duration into a number of days, displayed with
     * at most 2 decimals.
     *
     * @return a ValueFormatter based on the current i18n locale
     */
    public static ValueFormatter forMillisAsDays() {
        // This is 86,400,000 milliseconds, so 129,600,000 ms shows as 1.5.
        final long millisPerDay = Duration.ofDays( 1).toMillis();
        Function<Number, Number> adjuster = v -> v.doubleValue()/millisPerDay;
        // The layout is DECIMAL while the bean reports DURATION.
        return new ValueFormatter( LayoutKey.DECIMAL, adjuster) {
            @Override
            public @Nullable String formatValue(
                final @Nullable Number value, final I18nHelper i18n, final @Nullable ApplicationUser user) {
                // A new DecimalFormatter with an empty locale cache is built on every call. It
                // applies the adjuster itself, so the value is divided only once.
                return forNumbers( adjuster, 0, 2).formatValue( value, i18n, user);
            }

            @Override
            public StatValFormatBean getStatValFormat() {
                return StatValFormatBean.DURATION;
            }
        };
    }

    /**
     * Displays values that should be expressed as a percentage. If the
     * percentage is reported as a number, then a value of 0.2431 shows up
     * as 24.31
     * @return a Decimal formatter that understands that numbers must be
     * expressed as a percentage value. Each % is represented by 0.01 in the
     * input number
     */
    public static DecimalFormatter forPercentage( final int fractionDigits) {
        // shortcut to save overhead
        if ( fractionDigits == 0) {
            // Zero digits reuse the integer percentage formatter, so 0.2431 shows as 24. With 2
            // digits the scaled path below shows 0.2431 as 24.31 and 0.2 as 20.00.
            return forIntPercentage();
        }
        // expected output is a decimal (0/0..N) and needs to be represented
        // as a percentage (0/0..100), so we need to scale by 100
        return forNumbers( v -> v.doubleValue()*100, fractionDigits, fractionDigits);
    }

    /**
     * Formats the value in ratings format.
     * @return a Decimal formatter that will show exactly one fractional
     * digit.
     */
    public static ValueFormatter forRatings() {
        return new ValueFormatter(
            LayoutKey.DECIMAL, v -> v) {
            @Override
            public @Nullable String formatValue(
                    final @Nullable Number value, final I18nHelper i18n,
                    final @Nullable ApplicationUser user) {
                // Exactly one fraction digit, so 4 shows as 4.0 and 4.26 as 4.3.
                DecimalFormatter formatter = forNumbers( v -> v, 1, 1);
                return formatter.formatValue( value, i18n, user);
            }

            @Override
            public StatValFormatBean getStatValFormat() {
                return StatValFormatBean.RATING;
            }
        };
    }

    /**
     * Formats a time tracking value as a decimal number after applying the
     * given adjustment, with at most the given number of fraction digits.
     * @return a ValueFormatter supporting decimal time tracking display
     */
    public static ValueFormatter forTimeTrackingDecimal(
        final Function<Number, Number> adjuster, final int maxDigits,
        final DisplayKey displayKey
    ) {
        // With the identity adjuster here, adjustNumber returns the raw value. The given adjuster
        // is applied only inside formatValue.
        return new ValueFormatter(
                LayoutKey.OTHER, v -> v) {
            @Override
            public @Nullable String formatValue(
                final @Nullable Number value, final I18nHelper i18n,
                final @Nullable ApplicationUser user) {
                // The minimum is 0 fraction digits and grouping is on. A maxDigits of 0 switches
                // to integer rounding.
                ValueFormatter formatter =
                        forNumbers( adjuster, maxDigits);
                return formatter.formatValue( value, i18n, user);
            }

            @Override
            public StatValFormatBean getStatValFormat() {
                return StatValFormatBean.timeTracking(displayKey.keyString);
            }
        };
    }

    /**
     * Formats the value as a time tracking duration, based on duration
     * formatting from the Jira Duration Formatter.
     * @return a ValueFormatter supporting duration formatting
     */
    public static ValueFormatter forTimeTracking(
        final JiraDurationUtils.DurationFormatter durationFormatter
    ) {
        return new ValueFormatter(
                LayoutKey.OTHER, v -> v) {
            @Override
            public @Nullable String formatValue(
                    final @Nullable Number value, final I18nHelper i18n,
                    final @Nullable ApplicationUser user) {
                if (null == value) {
                    // Null is rendered as a zero duration, never as null, unlike the decimal
                    // formatters.
                    return durationFormatter.shortFormat( 0L, i18n.getLocale());
                }

                // longValue drops any fraction of the input. Zero-duration results, whether from
                // null or from empty output, skip the hair-space swap below.
                String shortFormat = durationFormatter.shortFormat(value.longValue(), i18n.getLocale());
                // an empty result is shown as a zero duration instead
                if ( shortFormat.isEmpty()) {
                    return durationFormatter.shortFormat( 0L, i18n.getLocale());
                }

                // regular spaces are swapped for hair spaces in the output
                return shortFormat.replace(' ', HAIR_SPACE);
            }

            @Override
            public StatValFormatBean getStatValFormat() {
                return StatValFormatBean.DEFAULT_TIME_TRACKING;
            }
        };
    }

    /**
     * Formats an SLA-specific duration in a way that can be printed.
     * @return a ValueFormatter supporting duration formatting for SLAs
     */
    public static ValueFormatter forSlaDurations(
            final SlaDurationFormat durationFormatter
        ) {
            return new ValueFormatter(
                    LayoutKey.OTHER, v -> v) {
                @Override
                public @Nullable String formatValue(
                        final @Nullable Number value, final I18nHelper i18n,
                        final @Nullable ApplicationUser user) {
                    if (null == value) {
                        // As in forTimeTracking, null is formatted as a zero duration without the
                        // hair-space swap. The user, which may be null, is passed through as
                        // given.
                        return durationFormatter.format( 0L, user);
                    }

                    final String shortFormat = durationFormatter.format( value.longValue(), user);
                    // regular spaces are swapped for hair spaces in the output
                    return shortFormat.replace( ' ', HAIR_SPACE);
                }

                @Override
                public StatValFormatBean getStatValFormat() {
                    return StatValFormatBean.SLA_DURATION;
                }
            };
        }

    /**
     * An adaptation of the NumberFormat, though it returns a function that is
     * expected to be invoked when the formatting actually takes place. The
     * function keeps a cache of the locales on which it has been used and
     * reuses the formats so that repeated requests for a core set of Locale
     * values can be served efficiently. While no keys are weakly referenced,
     * this seems acceptable in terms of memory usage.
     * @param minFractDigits minimum number of digits (0-N) for fractional part
     * @param maxFractDigits maximum number of digits (0-N) for fractional part
     * @param useGrouping if grouping characters should be used (T) or not (F)
     * @return a function producing prepared/cached NumberFormat instances
     * per locale
     */
    public static Function<Locale,NumberFormat> getNumberFormat(
            final int minFractDigits, final int maxFractDigits,
            final boolean useGrouping) {
        // Assertions run only when enabled. Otherwise NumberFormat reconciles conflicting limits
        // itself, following the setter order below.
        assert minFractDigits >= 0 : minFractDigits;
        assert minFractDigits <= maxFractDigits : minFractDigits + " !<? " + maxFractDigits;

        // ConcurrentHashMap since client threads may apply the same function
        final Map<Locale,NumberFormat> cache = new ConcurrentHashMap<>();

        // A zero maximum uses the integer instance, which rounds half-even to whole numbers. The
        // minimum must then be 0.
        if (maxFractDigits == 0) {
            // The first call for a locale builds and stores the format. Every call for that
            // locale returns a copy of the stored instance.
            return inputLocale -> (NumberFormat)
                cache.computeIfAbsent( inputLocale, locale -> {
                    final NumberFormat format =
                            NumberFormat.getIntegerInstance( locale);
                    format.setGroupingUsed( useGrouping);
                    return format;
                }).clone();
        }
        return inputLocale -> (NumberFormat)
            cache.computeIfAbsent( inputLocale, locale -> {
                // HALF_EVEN makes rounding more consistent in general and is
                // the default for DecimalFormat
                final NumberFormat format =
                        NumberFormat.getNumberInstance( locale);
                // config-specific minimum and maximum
                format.setMinimumFractionDigits( minFractDigits);
                // This is set after the minimum. If the minimum exceeded the maximum, NumberFormat
                // lowers the minimum to it, so the maximum wins.
                format.setMaximumFractionDigits( maxFractDigits);
                format.setGroupingUsed( useGrouping);
                // the decimal separator is only shown when there are
                // fraction digits to display
                if ( format instanceof DecimalFormat) {
                    // getNumberInstance normally returns a DecimalFormat. Any other implementation
                    // keeps its own separator and rounding defaults.
                    DecimalFormat decFormat = (DecimalFormat)format;
                    decFormat.setDecimalSeparatorAlwaysShown( false);
                    decFormat.setRoundingMode( RoundingMode.HALF_EVEN);
                }
                return format;
            }).clone();
    }
}
