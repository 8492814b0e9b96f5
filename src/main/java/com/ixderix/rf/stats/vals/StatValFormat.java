package com.ixderix.rf.stats.vals;

import com.atlassian.jira.util.JiraDurationUtils;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.gadget.StatValFormatBean;
import com.ixderix.rf.web.rest.beans.gadget.ValueFormatBean;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Container object for the "value formatter" of a stat value, which is things like the prefixes and suffixes. The
 * actual formatting takes place in the {@link ValueFormatter} which is wrapped by this object.
 * <p>
 * When rendering a stat value, there are two formatting decisions to make:
 * <ol>
 * <li>If the stat value has any issues, a <b>number</b> is shown; otherwise the content comes from the
 * {@link #withNoneValue(Msg, boolean)} method</li>
 * <li>Then the appropriate format string is used for the number. For instance, {@code #.#} is the format for decimals
 * (with up to one decimal place), while {@code #.##%} would be the format string for percentages with up to two decimal
 * places. Having the proper format string is the essence of the "value formatter"</li>
 * </ol>
 * If nothing at all should be rendered for a missing value, {@link #withoutNoneValue()} gives an empty none value
 * without prefixes/suffixes.
 * <br/>
 * To show 'N/A' for a missing value, {@link #withNoneValueNa()} is used; percentages for instance show like "42%" or
 * "N/A".
 * <br/>
 * Minimums/maximums use both a prefix for the value and the 'N/A' none value.
 *
 */
@SuppressWarnings("null")
public class StatValFormat extends ReflectionToString implements Cloneable {
  private static final Msg MIN_PREFIX = Msg.of("com.ixderix.qrf.value.min.value.prefix");
  private static final Msg MAX_PREFIX = Msg.of("com.ixderix.qrf.value.max.value.prefix");

  private static final String SUFFIX = "com.ixderix.qrf.value.unit.suffix.format";
  private static final Msg WEEKS_UNIT = Msg.of("com.ixderix.qrf.value.duration.weeks.unit");
  private static final Msg DAYS_UNIT = Msg.text("core.durationutils.unit.day", "");
  private static final Msg HOUR_UNIT = Msg.text("core.durationutils.unit.hour", "");
  private static final Msg MINS_UNIT = Msg.text("core.durationutils.unit.minute", "");
  private static final Msg SECS_UNIT = Msg.of("com.ixderix.qrf.value.duration.seconds.unit");

  /**
   * Each unit is wrapped in the shared unit-suffix format message and appended after the number.
   */
  private static final Msg WEEKS_SUFFIX = Msg.text(SUFFIX, WEEKS_UNIT);
  private static final Msg DAYS_SUFFIX = Msg.text(SUFFIX, DAYS_UNIT);
  private static final Msg HOURS_SUFFIX = Msg.text(SUFFIX, HOUR_UNIT);
  private static final Msg MINUTES_SUFFIX = Msg.text(SUFFIX, MINS_UNIT);
  private static final Msg SECONDS_SUFFIX = Msg.text(SUFFIX, SECS_UNIT);

  // Default instances
  protected static final Msg NOT_AVAILABLE = Msg.of("com.ixderix.qrf.value.not-available");
  protected static final Msg PCT_SUFFIX = Msg.text("com.ixderix.qrf.value.percent.suffix.format", Msg.PERCENT_CHAR);
  /**
   * This class only ever replaces these arrays and never writes into them, so instances and
   * shallow clones can share them, including this empty one.
   */
  protected static final @NonNull Msg[] EMPTY_MSGS = new Msg[0];
  /**
   * StatValPercentFormat shares this one array for both the value and the none suffixes, which
   * makes toJson report noneSuffix as TRUE.
   */
  protected static final @NonNull Msg[] PCT_MSGS = new @NonNull Msg[] { PCT_SUFFIX };

  /**
   * The wrapped {@link ValueFormatter}
   */
  private final ValueFormatter valueFormatter;

  /**
   * The prefixes to show on the main value
   */
  protected @NonNull Msg[] prefixes = EMPTY_MSGS;

  /**
   * The suffixes to show on the main value
   */
  protected @NonNull Msg[] suffixes = EMPTY_MSGS;

  /**
   * What to show when the stat value has no issues - can be an empty string
   */
  protected @Nullable Msg noneText;

  /**
   * Prefixes to show when the stat value has no issues
   */
  protected @NonNull Msg[] nonePrefixes = EMPTY_MSGS;

  /**
   * Suffixes to show when the stat value has no issues
   */
  protected @NonNull Msg[] noneSuffixes = EMPTY_MSGS;

  /**
   * @param valueFormatter The wrapped {@link ValueFormatter}
   */
  protected StatValFormat(ValueFormatter valueFormatter) {
    this.valueFormatter = valueFormatter;
  }

  /**
   * @return The wrapped {@link ValueFormatter}
   */
  public ValueFormatter valueFormatter() { return this.valueFormatter; }

  /**
   * Format the given value, which may be null if the stat value has no issues
   *
   * @return user-specific content
   * @implSpec Can override as necessary, but generally this is formatting done by {@link #valueFormatter()}
   */
  public @Nullable String formatValue(@Nullable Number value, RequestCtx ctx) {
    // With no noneText set, a missing value formats to null rather than text.
    if (null == value) return formatMissingValue(ctx);

    // A null from the wrapped formatter makes the whole result null, with no prefixes or suffixes
    // applied.
    var valueString = this.valueFormatter.formatValue(value, ctx);
    if (null == valueString) return null;

    // The text of each message is resolved for the given request context
    return Stream.of(Stream.of(this.prefixes), Stream.of(Msg.exact(valueString)), Stream.of(this.suffixes)).flatMap(s -> s)
      .map(msg -> msg.get(ctx)).collect(Collectors.joining());
  }

  /**
   * @return user-specific content based on {@link #withNoneValue(Msg, boolean)} text
   */
  public @Nullable String formatMissingValue(RequestCtx ctx) {
    // We can only format the missing value if a value has been specified
    if (null == this.noneText) return null;

    // noneText was checked just above. The output order is none prefixes, then none text, then
    // none suffixes.
    return Stream.of(Stream.of(this.nonePrefixes), Stream.of(Utils.nn(this.noneText)), Stream.of(this.noneSuffixes)).flatMap(s -> s)
      .map(msg -> msg.get(ctx)).collect(Collectors.joining());
  }

  /**
   * Create a JSON bean that encodes most of what is in this {@link StatValFormat}. Note that it loses the
   * {@link ValueFormatter} itself, and can not be reconstituted back into a {@link ValueFormatter}.
   *
   * @return user-specific content
   */
  public ValueFormatBean toJson(RequestCtx ctx) {
    final var layout = this.valueFormatter.getLayoutKey();
    // nullText is null when no none value was set, and empty after withoutNoneValue.
    final String nullText = null != this.noneText ? this.noneText.get(ctx) : null;
    String prefix, suffix;
    Object nonePrefix, noneSuffix;

    // For each affix side, the JSON encodes none affixes as TRUE when they equal the main affixes,
    // as text when they differ and are non-empty, and as FALSE when they are empty. When there are
    // no main affixes, both values are null and any none affixes are not sent.
    if (this.prefixes.length > 0) {
      prefix = Arrays.stream(this.prefixes).map(m -> m.get(ctx)).collect(Collectors.joining());

      if (Arrays.equals(this.prefixes, this.nonePrefixes)) {
        nonePrefix = Boolean.TRUE;
      } else if (this.nonePrefixes.length > 0) {
        nonePrefix = Arrays.stream(this.nonePrefixes).map(m -> m.get(ctx)).collect(Collectors.joining());
      } else {
        nonePrefix = Boolean.FALSE;
      }
    } else {
      prefix = null;
      nonePrefix = null;
    }

    if (this.suffixes.length > 0) {
      suffix = Arrays.stream(this.suffixes).map(m -> m.get(ctx)).collect(Collectors.joining());

      if (Arrays.equals(this.suffixes, this.noneSuffixes)) {
        noneSuffix = Boolean.TRUE;
      } else if (this.noneSuffixes.length > 0) {
        noneSuffix = Arrays.stream(this.noneSuffixes).map(m -> m.get(ctx)).collect(Collectors.joining());
      } else {
        noneSuffix = Boolean.FALSE;
      }
    } else {
      suffix = null;
      noneSuffix = null;
    }

    return new ValueFormatBean(layout, nullText, prefix, nonePrefix, suffix, noneSuffix);
  }

  /**
   * Get a {@link StatValFormatBean} of the wrapped {@link ValueFormatter}. This is used to transmit
   * details about the <b>number</b> itself.
   *
   * @see #toJson(RequestCtx)
   */
  public StatValFormatBean getStatValFormatBean() { return this.valueFormatter.getStatValFormat(); }

  /** {@inheritDoc} */
  @Override
  @SuppressWarnings("squid:S2975")
  protected StatValFormat clone() {
    try {
      // Shallow copy: the affix arrays are shared with the original until a with* method replaces
      // them.
      return (StatValFormat) super.clone();
    } catch (CloneNotSupportedException ex) {
      // Cannot happen, since this class implements Cloneable.
      throw new AssertionError(ex);
    }
  }

  /**
   * @return A clone
   * @param noneValueText What string to show when the stat value has no issues
   * @param clearAffixes Whether to remove affixes - generally would be {@code true}, for instance if the none value
   *   is something like "-", we don't want to combine "-" with "min:" prefix in some cases
   */
  protected StatValFormat withNoneValue(Msg noneValueText, boolean clearAffixes) {
    var clone = clone();
    clone.noneText = noneValueText;

    // Without clearing, the none value keeps any prefixes and suffixes, such as a "min" prefix.
    if (clearAffixes) {
      clone.nonePrefixes = EMPTY_MSGS;
      clone.noneSuffixes = EMPTY_MSGS;
    }

    return clone;
  }

  /**
   * @return A clone
   * @param prefix What string to add as a prefix (can be empty)
   * @param applyToNone Whether to also add as a "none" value prefix (can be empty string)
   */
  protected StatValFormat withPrefix(Msg prefix, boolean applyToNone) {
    var clone = clone();
    // The new prefix goes in front, so adding A and then B gives B, A.
    clone.prefixes = Stream.concat(Stream.of(prefix), Arrays.stream(clone.prefixes)).toArray(Msg[]::new);

    if (applyToNone) {
      // This compares the arrays from before the change. If the none prefixes matched the main
      // ones, including when both are empty, they keep matching by sharing the new array;
      // otherwise the prefix is put in front of the existing none prefixes.
      if (Arrays.equals(this.prefixes, this.nonePrefixes)) {
        clone.nonePrefixes = clone.prefixes;
      } else {
        clone.nonePrefixes = Stream.concat(Stream.of(prefix), Arrays.stream(clone.nonePrefixes)).toArray(Msg[]::new);
      }
    }

    return clone;
  }

  /**
   * Add the given symbol as a suffix. For instance, when converting to another time tracking unit, the "week", "day",
   * etc, or a "%" sign
   *
   * @return A clone
   * @param suffix What string to add as a suffix (can be empty)
   * @param applyToNone Whether to also add as a "none" value suffix (can be empty string)
   */
  protected StatValFormat withSuffix(Msg suffix, boolean applyToNone) {
    var clone = clone();
    // The new suffix goes last, so adding A and then B gives A, B.
    clone.suffixes = Stream.concat(Arrays.stream(clone.suffixes), Stream.of(suffix)).toArray(Msg[]::new);

    if (applyToNone) {
      // Same rule as the prefixes: none suffixes that matched before keep matching by sharing the
      // new array.
      if (Arrays.equals(this.suffixes, this.noneSuffixes)) {
        clone.noneSuffixes = clone.suffixes;
      } else {
        clone.noneSuffixes = Stream.concat(Arrays.stream(clone.noneSuffixes), Stream.of(suffix)).toArray(Msg[]::new);
      }
    }

    return clone;
  }

  /**
   * Generally used when no value at all would be considered, like in a table cell or if emitted as JSON and handled by
   * the client. Calling {@link #formatMissingValue(RequestCtx)} will then produce an empty string
   *
   * @return A clone of the current instance
   */
  public StatValFormat withoutNoneValue() {
    // A non-null empty noneText makes formatMissingValue return an empty string instead of null.
    return withNoneValue(Msg.exact(""), true);
  }

  /**
   * When an issue set has no issues, we want to show a string like "N/A"
   *
   * @return A clone of the current instance
   */
  public StatValFormat withNoneValueNa() {
    return withNoneValue(NOT_AVAILABLE, true);
  }

  /**
   * A shortcut method for calling {@link #withNoneValueNa()}. But it does suggest a bit more intent about how the
   * formatted value should behave and makes these statements more clear to someone coming back to the code later.
   *
   * @return A clone of the current instance
   */
  public StatValFormat forAverages() {
    return withNoneValueNa();
  }

  /**
   * For min aggregated value, adds the {@link #MIN_PREFIX} prefix and the "N/A" none value
   *
   * @return A clone of the current instance
   */
  public StatValFormat forMinValue() {
    // The none value is plain "N/A" without the min prefix, because the prefix is added with
    // applyToNone false.
    return withNoneValueNa().withPrefix(MIN_PREFIX, false);
  }

  /**
   * For max aggregated value, adds the {@link #MAX_PREFIX} prefix and the "N/A" none value
   *
   * @return A clone of the current instance
   */
  public StatValFormat forMaxValue() {
    // The none value is plain "N/A" without the max prefix.
    return withNoneValueNa().withPrefix(MAX_PREFIX, false);
  }

  /**
   * A format for proportions, like when dividing one stat value over a total, with separate {@link ValueFormatter}
   * instances used for formatting the part and the total.
   */
  public static abstract class StatValProportionFormat extends StatValFormat {
    private final ValueFormatter partFormatter;
    private final ValueFormatter totalFormatter;

    protected StatValProportionFormat(ValueFormatter valueFormatter, ValueFormatter partFormatter,
      ValueFormatter totalFormatter) {
      super(valueFormatter);
      this.partFormatter = partFormatter;
      this.totalFormatter = totalFormatter;
    }

    public ValueFormatter partFormatter() { return this.partFormatter; }

    public ValueFormatter totalFormatter() { return this.totalFormatter; }
  }

  /**
   * A {@link StatValProportionFormat} which shows the proportion as a percentage
   */
  public final static class StatValPercentFormat extends StatValProportionFormat {
    protected StatValPercentFormat(ValueFormatter valueFormatter, ValueFormatter partFormatter, ValueFormatter totalFormatter) {
      super(valueFormatter, partFormatter, totalFormatter);

      // Shows "N/A" when there are no issues, and the percent suffix for both the value and the none value
      super.noneText = NOT_AVAILABLE;
      // Set directly in the constructor. Unlike forPercentages(int), the missing value here keeps
      // the percent suffix as well.
      super.suffixes = super.noneSuffixes = PCT_MSGS;
    }
  }

  /**
   * A {@link StatValProportionFormat} which is used to show ratios
   */
  public final static class StatValRatioFormat extends StatValProportionFormat {
    protected StatValRatioFormat(ValueFormatter valueFormatter, ValueFormatter partFormatter, ValueFormatter totalFormatter) {
      // Ratios have no suffix on either the value or the none value.
      super(valueFormatter, partFormatter, totalFormatter);

      // Shows "N/A" when there are no issues
      super.noneText = NOT_AVAILABLE;
    }
  }

  /**
   * A {@link ValueFormatter} which is formatted appropriate for debug values
   */
  public final static class StatValDebugFormat extends StatValFormat {
    private final ValueFormatter totalFormatter;

    /**
     * valueFormatter formats averages and totalFormatter formats totals. No noneText is set, so
     * missing values format to null.
     */
    protected StatValDebugFormat(ValueFormatter valueFormatter, ValueFormatter totalFormatter) {
      super(valueFormatter);
      this.totalFormatter = totalFormatter;
    }

    public ValueFormatter totalFormatter() { return this.totalFormatter; }
  }

  /**
   * Basic creation method
   */
  public static StatValFormat forFormatter(ValueFormatter valueFormatter) {
    // A new format has no affixes and no noneText until a with* method is called.
    return new StatValFormat(valueFormatter);
  }

  /**
   * No decimals
   *
   * @see ValueFormatter#forIntegers()
   */
  public static StatValFormat forIntegers() {
    return forFormatter(ValueFormatter.forIntegers());
  }

  /**
   * @see ValueFormatter#forNumbers()
   */
  public static StatValFormat forNumbers() {
    return forFormatter(ValueFormatter.forNumbers());
  }

  /**
   * Up to maxDigits decimals
   *
   * @see ValueFormatter#forNumbers(java.util.function.Function, int, boolean)
   */
  public static StatValFormat forNumbers(int maxDigits, boolean useGrouping) {
    // The value is passed through unconverted.
    return forFormatter(ValueFormatter.forNumbers(v -> v, maxDigits, useGrouping));
  }

  /**
   * Between minDigits and maxDigits decimals
   *
   * @see ValueFormatter#forNumbers(java.util.function.Function, int, int, boolean)
   */
  public static StatValFormat forNumbers(int minDigits, int maxDigits, boolean useGrouping) {
    return forFormatter(ValueFormatter.forNumbers(v -> v, minDigits, maxDigits, useGrouping));
  }

  /**
   * A simple percentage value that will always be rounded to 0 decimals
   *
   * @see #forPercentages(int)
   */
  public static StatValFormat forPercentages() {
    // Zero decimal places.
    return forPercentages(0);
  }

  /**
   * @return a simple percentage value, without being part of a proportion
   * @param fractionDigits the number of decimals to have on a percentage
   */
  public static StatValFormat forPercentages(int fractionDigits) {
    // withNoneValueNa clears the none affixes set by withSuffix, so a value shows as "42%" but a
    // missing value shows as plain "N/A".
    return forFormatter(ValueFormatter.forPercentage(fractionDigits))
      .withSuffix(PCT_SUFFIX, true).withNoneValueNa();
  }

  /**
   * A simple percentage value for usage in Pie charts
   *
   */
  public static StatValFormat forPieChartPercentage() {
    return forFormatter(ValueFormatter.forPieChartPercentage())
      .withSuffix(PCT_SUFFIX, true).withNoneValueNa();
  }

  /**
   * @see ValueFormatter#forTimeTracking(JiraDurationUtils.DurationFormatter)
   */
  public static StatValFormat forTimeTracking(JiraDurationUtils.DurationFormatter durationFormatter) {
    return forFormatter(ValueFormatter.forTimeTracking(durationFormatter));
  }

  /**
   * Shows as weeks, with the weeks unit suffix
   *
   * @param hoursPerWorkDay how many hours per work day
   * @param workDaysPerWeek how many work days per week
   * @return a week-oriented {@link StatValFormat}
   */
  public static StatValFormat forTimeTrackingWeeks(BigDecimal hoursPerWorkDay, BigDecimal workDaysPerWeek) {
    // First _precisely_ count how many seconds make up a week
    final var secondsInHour = BigDecimal.valueOf(Duration.ofHours(1L).getSeconds());
    // The product is kept exact before the single conversion to double. For example, 3600 × 8 × 5
    // = 144000 seconds in a week of five 8-hour days.
    var secondsInWorkWeek = secondsInHour.multiply(hoursPerWorkDay, MathContext.UNLIMITED)
      .multiply(workDaysPerWeek, MathContext.UNLIMITED).doubleValue();

    // Fractional seconds are dropped before a floating division. For example, 288000 s / 144000
    // gives 2.00 weeks, shown to two decimals.
    var formatter = ValueFormatter.forTimeTrackingDecimal(v -> v.longValue() / secondsInWorkWeek, 2, DisplayKey.WEEKS);
    return forFormatter(formatter).withSuffix(WEEKS_SUFFIX, true);
  }

  /**
   * Shows as days, with the days unit suffix
   *
   * @return a days-oriented {@link StatValFormat}
   */
  public static StatValFormat forTimeTrackingDays(BigDecimal hoursPerWorkDay) {
    // First _precisely_ count how many seconds make up a work day
    final var secondsInHour = BigDecimal.valueOf(Duration.ofHours(1L).getSeconds());
    // For example, 8 hours × 3600 gives 28800 seconds in a work day.
    var secondsInWorkDay = hoursPerWorkDay.multiply(secondsInHour, MathContext.UNLIMITED).doubleValue();

    var formatter = ValueFormatter.forTimeTrackingDecimal(v -> v.longValue() / secondsInWorkDay, 2, DisplayKey.DAYS);
    return forFormatter(formatter).withSuffix(DAYS_SUFFIX, true);
  }

  /**
   * Shows as hours, with the hours unit suffix
   *
   * @return an hours-oriented {@link StatValFormat}
   */
  public static StatValFormat forTimeTrackingHours() {
    // Holding the divisor as a double makes the division floating point, so 5400 s gives 1.5
    // hours, shown to one decimal.
    double secondsInHour = Duration.ofHours(1L).getSeconds();

    var formatter = ValueFormatter.forTimeTrackingDecimal(v -> v.longValue() / secondsInHour, 1, DisplayKey.HOURS);
    return forFormatter(formatter).withSuffix(HOURS_SUFFIX, true);
  }

  /**
   * Shows as Minutes, with the minutes unit suffix
   *
   * @return a minutes-oriented {@link StatValFormat}
   */
  public static StatValFormat forTimeTrackingMinutes() {
    // getSeconds returns a long, so this is integer division that truncates: 119 s gives 1 minute.
    var secondsInMinute = Duration.ofMinutes(1L).getSeconds();

    var formatter = ValueFormatter.forTimeTrackingDecimal(v -> v.longValue() / secondsInMinute, 0, DisplayKey.MINUTES);
    return forFormatter(formatter).withSuffix(MINUTES_SUFFIX, true);
  }

  /**
   * Shows as seconds, with the seconds unit suffix
   *
   * @return a seconds-oriented {@link StatValFormat}
   */
  public static StatValFormat forTimeTrackingSeconds() {
    // Whole seconds only; any fractional part is dropped.
    var formatter = ValueFormatter.forTimeTrackingDecimal(Number::longValue, 0, DisplayKey.SECONDS);
    return forFormatter(formatter).withSuffix(SECONDS_SUFFIX, true);
  }

  /**
   * Relatively common for the difference between two different times of some milestone. This method also assumes that
   * the input value is in millis
   */
  public static StatValFormat forDurationDays() {
    // The input is in milliseconds, not seconds.
    return forFormatter(ValueFormatter.forMillisAsDays()).withSuffix(DAYS_SUFFIX, true);
  }

  /**
   * Ratios use the decimal format for the given key, or 2 fixed decimals if there is none
   */
  public static StatValRatioFormat forRatios(@Nullable String decimalFormatKey, ValueFormatter countFormatter) {
    // Only the ValueFormatter of the found decimal format is used, not its affixes or none text. A
    // key with no decimal format falls back to two fixed decimals.
    var valueFormatter = DisplayKey.getDecimalFormat(decimalFormatKey).<ValueFormatter>map(f -> f.valueFormatter)
      .orElse(ValueFormatter.forFixedDecimals(2));

    // The count formatter serves for both the part and the total.
    return new StatValRatioFormat(valueFormatter, countFormatter, countFormatter);
  }

  /**
   * @see ValueFormatter#forIntPercentage()
   */
  public static StatValPercentFormat forPercentages(ValueFormatter countFormatter) {
    return forPercentages(countFormatter, countFormatter);
  }

  /**
   * @see ValueFormatter#forIntPercentage()
   */
  public static StatValPercentFormat forPercentages(ValueFormatter partFormatter, ValueFormatter totalFormatter) {
    // The displayed proportion always uses the integer percentage formatter, whatever part and
    // total formatters are given.
    return new StatValPercentFormat(ValueFormatter.forIntPercentage(), partFormatter, totalFormatter);
  }

  /**
   * @see ValueFormatter#forRatings()
   */
  public static StatValFormat forRating() {
    return forFormatter(ValueFormatter.forRatings());
  }

  /**
   * Debug values using the same formatter for averages and totals
   */
  public static StatValDebugFormat forDebugValues(ValueFormatter singleFormat) {
    // The same formatter serves for both averages and totals.
    return forDebugValues(singleFormat, singleFormat);
  }

  /**
   * Debug values with separate formatters for averages and totals
   */
  public static StatValDebugFormat forDebugValues(ValueFormatter avgFormat, ValueFormatter totalFormat) {
    return new StatValDebugFormat(avgFormat, totalFormat);
  }
}
