package com.ixderix.rf.stats.date;

import static com.google.common.collect.Iterables.transform;
import static java.time.DayOfWeek.MONDAY;
import static java.time.DayOfWeek.THURSDAY;
import static java.time.format.DateTimeFormatter.ofPattern;
import static java.time.temporal.ChronoUnit.DAYS;
import static java.time.temporal.ChronoUnit.HOURS;
import static java.time.temporal.ChronoUnit.MONTHS;
import static java.time.temporal.ChronoUnit.WEEKS;
import static java.time.temporal.ChronoUnit.YEARS;
import static java.time.temporal.TemporalAdjusters.next;
import static java.time.temporal.TemporalAdjusters.nextOrSame;
import static java.time.temporal.TemporalAdjusters.previousOrSame;
import static java.util.Arrays.asList;

import com.atlassian.jira.util.I18nHelper;
import com.ixderix.rf.stats.axis.CoarseAxisItem;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.SignStyle;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.codehaus.jackson.annotate.JsonValue;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

/**
 * Defines some convenient constants for commonly used time slices, and helps generate consistent {@link LocalDate}
 * and {@link ZonedDateTime} arrays to define the edges of time slice stats' data points.
 */
public enum TimeSlice {
  /**
   * A 1 hour time slice.
   */
  HOUR("hourly") {
    @Override
    public ZonedDateTime toStartOfPeriod(ZonedDateTime input) {
      return input.withSecond(0).withNano(0).withMinute(0);
    }

    @Override
    public ZonedDateTime toStartOfNextPeriod(ZonedDateTime input) {
      // plusHours works on the instant timeline, so across a DST change the next bound is one
      // elapsed hour later.
      return input.withSecond(0).withNano(0).withMinute(0).plusHours(1);
    }

    @Override
    public ZonedDateTime toStartOfPreviousPeriod(ZonedDateTime input) {
      // Step back one nanosecond from the aligned start and truncate again, so an unaligned input
      // still lands on the previous hour. 10:30 becomes 10:00, then 09:59:59.999999999, then
      // 09:00.
      final ZonedDateTime endOfPreviousPeriod = toStartOfPeriod(input).minusNanos(1);

      return toStartOfPeriod(endOfPreviousPeriod);
    }

    @Override
    public LocalDateTime toStartOfPeriod(final LocalDateTime input) {
      return input.withMinute(0).withSecond(0).withNano(0);
    }

    @Override
    public LocalDateTime toStartOfNextPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.plusHours(1));
    }

    @Override
    public LocalDateTime toStartOfPreviousPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.minusHours(1));
    }

    @Override
    protected int getTimeSliceNrBetweenAdjustedDates(
        final ZonedDateTime from,
        final ZonedDateTime to
    ) {
      // Hours between ZonedDateTimes are elapsed hours, so a DST day can hold 23 or 25 of them.
      return (int) HOURS.between(from, to);
    }
  },
  /**
   * A time slice of one day.
   */
  DAY("daily") {
    @Override
    public ZonedDateTime toStartOfPeriod(ZonedDateTime input) {
      // atStartOfDay with a zone gives the first valid time of the day when midnight falls in a
      // DST gap.
      return input.toLocalDate().atStartOfDay(input.getZone());
    }

    @Override
    public ZonedDateTime toStartOfNextPeriod(ZonedDateTime input) {
      // Adding a day and truncating again lands on midnight even for 23- or 25-hour days.
      return toStartOfPeriod(input.plusDays(1));
    }

    @Override
    public ZonedDateTime toStartOfPreviousPeriod(ZonedDateTime input) {
      return toStartOfPeriod(input.minusDays(1));
    }

    @Override
    public LocalDateTime toStartOfPeriod(final LocalDateTime input) {
      return input.toLocalDate().atStartOfDay();
    }

    @Override
    public LocalDateTime toStartOfNextPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.plusDays(1));
    }

    @Override
    public LocalDateTime toStartOfPreviousPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.minusDays(1));
    }

    @Override
    protected int getTimeSliceNrBetweenAdjustedDates(
        final ZonedDateTime from,
        final ZonedDateTime to
    ) {
      // Day counts between ZonedDateTimes use local date-times, so a 23- or 25-hour day still
      // counts as one.
      return (int) DAYS.between(from, to);
    }
  },
  /**
   * A time slice of one week.
   * Assumes a Monday to Sunday view of a week.
   */
  WEEK("weekly") {
    @Override
    public ZonedDateTime toStartOfPeriod(ZonedDateTime input) {
      // An input that is already a Monday stays in its own week.
      return
          input
              .with(previousOrSame(MONDAY))
              .toLocalDate()
              .atStartOfDay(input.getZone());
    }

    @Override
    public ZonedDateTime toStartOfNextPeriod(ZonedDateTime input) {
      return toStartOfPeriod(input.plusWeeks(1));
    }

    @Override
    public ZonedDateTime toStartOfPreviousPeriod(ZonedDateTime input) {
      return toStartOfPeriod(input.minusWeeks(1));
    }

    @Override
    public LocalDateTime toStartOfPeriod(final LocalDateTime input) {
      return
          input
              .with(previousOrSame(MONDAY))
              .toLocalDate()
              .atStartOfDay();
    }

    @Override
    public LocalDateTime toStartOfNextPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.plusWeeks(1));
    }

    @Override
    public LocalDateTime toStartOfPreviousPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.minusWeeks(1));
    }

    @Override
    public CoarseAxisItem[] makeCoarseAxisItems(final LocalDateTime[] boundaries, final I18nHelper i18n) {
      // Week starts rarely fall on month starts, so weeks are grouped into months by the Thursday
      // rule, not by the generic bound search.
      return makeCoarseWeekAxis(boundaries, i18n);
    }

    @Override
    protected int getTimeSliceNrBetweenAdjustedDates(
        final ZonedDateTime from,
        final ZonedDateTime to
    ) {
      return (int) WEEKS.between(from, to);
    }

    @Override
    public String getLongLabel(final LocalDateTime interval, final I18nHelper i18n) {
      return
          new DateTimeFormatterBuilder()
              .appendLiteral("W")
              .appendValue(WeekFields.ISO.weekOfWeekBasedYear(), 1, 2, SignStyle.NORMAL)
              .appendPattern(", yyyy-MM-dd")
              .toFormatter()
              .format(interval);
    }

    // Always two digits, for example W05. The long label uses one or two digits.
    @Override
    public String getShortLabel(final LocalDateTime interval, final I18nHelper i18n) {
      //return a week number based on the thursday of the week
      return
          new DateTimeFormatterBuilder()
              .appendLiteral("W")
              .appendValue(WeekFields.ISO.weekOfWeekBasedYear(), 2)
              .toFormatter()
              .format(interval);
    }
  },
  /**
   * A time slice of one month.
   */
  MONTH("monthly") {
    @Override
    public ZonedDateTime toStartOfPeriod(ZonedDateTime input) {
      return
          input
              .withDayOfMonth(1)
              .toLocalDate()
              .atStartOfDay(input.getZone());
    }

    @Override
    public ZonedDateTime toStartOfNextPeriod(ZonedDateTime input) {
      return toStartOfPeriod(input.plusMonths(1));
    }

    @Override
    public ZonedDateTime toStartOfPreviousPeriod(ZonedDateTime input) {
      return toStartOfPeriod(input.minusMonths(1));
    }

    @Override
    public LocalDateTime toStartOfPeriod(final LocalDateTime input) {
      return
          input
              .withDayOfMonth(1)
              .toLocalDate()
              .atStartOfDay();
    }

    @Override
    public LocalDateTime toStartOfNextPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.plusMonths(1));
    }

    @Override
    public LocalDateTime toStartOfPreviousPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.minusMonths(1));
    }

    @Override
    protected int getTimeSliceNrBetweenAdjustedDates(
        final ZonedDateTime from,
        final ZonedDateTime to
    ) {
      return (int) MONTHS.between(from, to);
    }
  },
  /**
   * A time slice of three months (a quarter).
   */
  QUARTER("quarterly") {
    @Override
    public ZonedDateTime toStartOfPeriod(ZonedDateTime input) {
      // Go back (month - 1) % 3 months to the quarter's first month. August is month 8, 7 % 3 = 1,
      // so the result is July 1st.
      return
          input
              .minusMonths((input.getMonthValue() - 1) % 3)
              .withDayOfMonth(1)
              .toLocalDate()
              .atStartOfDay(input.getZone());
    }

    @Override
    public ZonedDateTime toStartOfNextPeriod(ZonedDateTime input) {
      return toStartOfPeriod(input.plusMonths(3));
    }

    @Override
    public ZonedDateTime toStartOfPreviousPeriod(ZonedDateTime input) {
      return toStartOfPeriod(input.minusMonths(3));
    }

    @Override
    public String getLongLabel(final LocalDateTime interval, final I18nHelper i18n) {
      // The year part reuses YEAR's short pattern, so quarter and year labels format the year the
      // same way.
      final String yearPattern = i18n.getText(DATE_KEY_PREFIX + YEAR.key + ".fine.short");
      final DateTimeFormatter yearFormatter = //
          ofPattern(yearPattern).withLocale(i18n.getLocale());

      // Quarter number 1 to 4. August gives 7 / 3 + 1 = 3.
      final int quarter = (interval.getMonthValue() - 1) / 3 + 1;
      final String year = yearFormatter.format(interval);

      return i18n.getText("com.ixderix.qrf.date-format.java.quarterly.fine.long", Integer.toString(quarter), year);
    }

    @Override
    public String getShortLabel(final LocalDateTime interval, final I18nHelper i18n) {
      final int quarter = (interval.getMonthValue() - 1) / 3 + 1;
      return i18n.getText("com.ixderix.qrf.date-format.java.quarterly.fine.short", quarter);
    }

    @Override
    public LocalDateTime toStartOfPeriod(final LocalDateTime input) {
      return
          input
              .minusMonths((input.getMonthValue() - 1) % 3)
              .withDayOfMonth(1)
              .toLocalDate()
              .atStartOfDay();
    }

    @Override
    public int getTimeSliceNrBetweenAdjustedDates(
        final ZonedDateTime from,
        final ZonedDateTime to
    ) {
      // Both dates are quarter starts, so the month difference is a multiple of 3. January to
      // October is 9 months, which gives 3.
      final int months = (int) MONTHS.between(from, to);

      assert months % 3 == 0: asList(from, to, months);

      return months / 3;
    }

    @Override
    public LocalDateTime toStartOfNextPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.plusMonths(3));
    }

    @Override
    public LocalDateTime toStartOfPreviousPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.minusMonths(3));
    }
  },
  /**
   * A time slice of one year.
   */
  YEAR("yearly") {
    @Override
    public ZonedDateTime toStartOfPeriod(ZonedDateTime input) {
      return
          input
              .withDayOfYear(1)
              .toLocalDate()
              .atStartOfDay(input.getZone());
    }

    @Override
    public ZonedDateTime toStartOfNextPeriod(ZonedDateTime input) {
      return toStartOfPeriod(input.plusYears(1));
    }

    @Override
    public ZonedDateTime toStartOfPreviousPeriod(ZonedDateTime input) {
      return toStartOfPeriod(input.minusYears(1));
    }

    @Override
    public LocalDateTime toStartOfPeriod(final LocalDateTime input) {
      return
          input
              .withDayOfYear(1)
              .toLocalDate()
              .atStartOfDay();
    }

    @Override
    public LocalDateTime toStartOfNextPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.plusYears(1));
    }

    @Override
    public LocalDateTime toStartOfPreviousPeriod(final LocalDateTime input) {
      return toStartOfPeriod(input.minusYears(1));
    }

    @Override
    public @Nullable CoarseAxisItem[] makeCoarseAxisItems(
        final LocalDateTime[] boundaries,
        final I18nHelper i18n) {
      // A year has no coarser slice, so there is no summary axis. This is the documented null
      // result.
      return null;
    }

    @Override
    protected int getTimeSliceNrBetweenAdjustedDates(
        final ZonedDateTime from,
        final ZonedDateTime to
    ) {
      return (int) YEARS.between(from, to);
    }
  };

  private static final String DATE_KEY_PREFIX = "com.ixderix.qrf.date-format.joda.";
  /**
   * The shortest way to identify this time slice, useful for serializing without exact ordinals.
   */
  private final String key;
  /**
   * The logger for this class.
   */
  private static final Logger log = Utils.getLogger(TimeSlice.class);

  /**
   * Constructor for time slice enum values.
   *
   * @param key See {@link #key}.
   */
  private TimeSlice(final String key) {
    this.key = key;
  }

  /**
   * Both Jackson 1 and Jackson 2 annotations are present, so either mapper serializes the constant
   * as its key.
   */
  @JsonValue
  @com.fasterxml.jackson.annotation.JsonValue
  public String getKey() {
    return key;
  }

  /**
   * Truncates the input date time to the start of the input time slice period.
   *
   * @return the input time rounded down to the nearest hour in case of HOUR time slices, to midnight for
   *     the following values of time slices, or the enclosing Monday, first of the month, first
   *     of the quarter or the first of the year.
   */
  public abstract ZonedDateTime toStartOfPeriod(ZonedDateTime input);

  public abstract ZonedDateTime toStartOfNextPeriod(ZonedDateTime input);

  protected abstract ZonedDateTime toStartOfPreviousPeriod(ZonedDateTime input);

  protected abstract LocalDateTime toStartOfPeriod(LocalDateTime input);

  protected abstract LocalDateTime toStartOfNextPeriod(LocalDateTime input);

  protected abstract LocalDateTime toStartOfPreviousPeriod(LocalDateTime input);

  /**
   * Makes safe date time boundaries for statistics item creation.
   *
   * @param now The reference time used to align the 'now' time slice.
   *
   * @return A sorted array with all these elements:
   *     <ol>
   *       <li>The start (timezone-aware) of the first time slice.</li>
   *       <li>The start of the next time slice.</li>
   *       <li>The start of the next time slice after the previous, etc.
   *     </ol>
   *  So the last element of the array will define the end of its time slice, simplifying further
   *       processing.
   */
  public final @NonNull ZonedDateTime[] makeDateTimeBoundaries(
      TimeDirection direction,
      int sliceCount,
      ZonedDateTime now
  ) {
    // The slice containing `now` sits at nowIndex. With sliceCount 5, FUTURE puts it at 0, PRESENT
    // at 2 and PAST at 4. For PAST, sliceCount must be at least 1, otherwise nowIndex is -1 and
    // the array store throws.
    final ZonedDateTime start = toStartOfPeriod(now);
    final ZonedDateTime[] boundaries = new ZonedDateTime[sliceCount + 1];

    final int nowIndex;

    switch (direction) {
      case FUTURE:
        nowIndex = 0;
        break;
      case PRESENT:
        nowIndex = sliceCount / 2;
        break;
      case PAST:
        nowIndex = sliceCount - 1;
        break;
      default:
        throw new AssertionError(direction);
    }

    boundaries[nowIndex] = start;

    ZonedDateTime ref = start;
    // Each bound is derived from its neighbour and re-aligned, instead of adding n periods at
    // once. This keeps every bound on a period start across month lengths and DST changes.
    for (int i = nowIndex - 1; i >= 0; i--) {
      boundaries[i] = ref = toStartOfPreviousPeriod(ref);
    }

    ref = start;
    for (int i = nowIndex + 1; i < boundaries.length; i++) {
      boundaries[i] = ref = toStartOfNextPeriod(ref);
    }

    if (log.isDebugEnabled()) {
      log.debug(
          "\n\nFrom timeSlice={}, direction={} and sliceCount={} I got these boundaries: {}",
          this,
          direction,
          sliceCount,
          transform(asList(boundaries), boundary -> "\n" + boundary)
      );
    }

    return boundaries;
  }

  /**
   * Makes safe date time boundaries starting from a `from` and `to` range.
   * Both min and max bounds are included in the result!
   */
  public final @NonNull ZonedDateTime[] makeDateTimeBoundaries(
      ZonedDateTime from,
      ZonedDateTime to,
      final int sliceCount
  ) {
    final ZonedDateTime[] boundaries = new ZonedDateTime[sliceCount + 1];

    boundaries[0] = from;
    // `to` is stored as given. With sliceCount 0 the array has one element and `to` overwrites
    // `from`. A negative sliceCount fails on the array size.
    boundaries[sliceCount] = to;

    ZonedDateTime ref = from;
    for (int i = 1; i < sliceCount; i++) {
      boundaries[i] = ref = toStartOfNextPeriod(ref);
    }

    if (log.isDebugEnabled()) {
      log.debug(
          "\n\nFrom timeSlice={}, sliceCount={} I got these boundaries: {}",
          this,
          sliceCount,
          transform(asList(boundaries), boundary -> "\n" + boundary)
      );
    }

    return boundaries;
  }

  /**
   * @return A sorted array with dates for each time slice's start and 1 addition (= sliceCount + 1 items),
   *     marking the end of the last one.
   * @throws UnsupportedOperationException for {@link TimeSlice#HOUR}.
   */
  public final @NonNull LocalDate[] makeLocalDateBoundaries(
      final TimeDirection direction,
      final int sliceCount,
      final ZonedDateTime now
  ) {
    // A LocalDate cannot hold an hour, so several hourly bounds would collapse onto the same date.
    if (this == HOUR) {
      throw new UnsupportedOperationException();
    }

    final LocalDateTime[] boundaries = makeLocalDateTimeBoundaries(direction, sliceCount, now);
    final LocalDate[] localDates = new LocalDate[boundaries.length];

    for (int i = 0; i < boundaries.length; i++) {
      localDates[i] = boundaries[i].toLocalDate();
    }

    return localDates;
  }

  /**
   * Generates the same as {@link #makeLocalDateBoundaries(TimeDirection, int, ZonedDateTime)} but starting
   * from a `from` and `to` range.
   * Both min and max bounds are included in the result!
   */
  public final @NonNull LocalDate[] makeLocalDateBoundaries(
      final ZonedDateTime from,
      final ZonedDateTime to,
      final int sliceCount
  ) {
    if (this == HOUR) {
      throw new UnsupportedOperationException();
    }

    final LocalDateTime[] boundaries = makeLocalDateTimeBoundaries(from, to, sliceCount);
    final LocalDate[] localDates = new LocalDate[boundaries.length];

    for (int i = 0; i < boundaries.length; i++) {
      localDates[i] = boundaries[i].toLocalDate();
    }

    return localDates;
  }

  /**
   * @return String label corresponding to this time slice for the given time.
   */
  public String getLongLabel(final LocalDateTime interval, final I18nHelper i18n) {
    final String pattern = i18n.getText(DATE_KEY_PREFIX + this.key + ".fine.long");
    final DateTimeFormatter formatter = ofPattern(pattern).withLocale(i18n.getLocale());

    return formatter.format(interval);
  }

  /**
   * @return String label corresponding to this time slice for the given time (to be used inside a table).
   */
  public String getShortLabel(final LocalDateTime interval, final I18nHelper i18n) {
    final String pattern = i18n.getText(DATE_KEY_PREFIX + this.key + ".fine.short");
    final DateTimeFormatter formatter = ofPattern(pattern).withLocale(i18n.getLocale());

    return formatter.format(interval);
  }

  /**
   * @return A label for the duration of `duration` time slices in words. This will only give the translator
   *     the "{0}" parameter to insert a number.
   */
  public final Msg getDurationLong(int duration) {
    final String labelKey = "com.ixderix.qrf.time-span." + this.key + ".duration.words";

    return Msg.text(labelKey, duration);
  }

  /**
   * `from` is rounded down and `to` is rounded up unless it is already a period start, so every
   * slice the range touches is counted. For DAY, 10:00 on day 1 to 08:00 on day 3 becomes midnight
   * day 1 to midnight day 4, which gives 3.
   */
  public final int getTimeSliceNrBetweenDates(final ZonedDateTime from, final ZonedDateTime to) {
    ZonedDateTime adjustedFrom = toStartOfPeriod(from);
    ZonedDateTime adjustedTo = toStartOfPeriod(to);

    if (adjustedTo.isBefore(to)) {
      adjustedTo = toStartOfNextPeriod(to);
    }

    return getTimeSliceNrBetweenAdjustedDates(adjustedFrom, adjustedTo);
  }

  protected abstract int getTimeSliceNrBetweenAdjustedDates(
      final ZonedDateTime from,
      final ZonedDateTime to
  );

  /**
   * @return A short (letter-based) label for the duration of `duration` time slices, suitable for tables with
   *     limited space. This will only give the translator the "{0}" parameter to insert a number.
   */
  public final Msg getDurationShort(int duration) {
    final String labelKey = "com.ixderix.qrf.time-span." + this.key + ".duration.letters";

    return Msg.text(labelKey, duration);
  }

  /**
   * Converts lengthy arrays of fine data to coarser axis labels that summarize the fine items into bigger
   * units. The first and last coarse items may extend beyond the fine boundaries.
   *
   * <p>As an example, 90 days can be visualized reasonably well in a summary bar chart if the days from each month
   * are merged into annotated months:
   * <pre>
   * |-------------| |--------------| |--------------| |--------------| |
   *
   *   April           May              June             July
   * </pre></p>
   *
   * <p>Design:
   *  <ol>
   *    <li>Find the coarser slice: days for hours, months for days, years for months and quarters.</li>
   *    <li>Find the coarse slice boundaries that fall before and after fine time slice boundaries.</li>
   *    <li>Format coarse labels for the given range and locale.</li>
   *    <li>Generate coarse items with corresponding fine index ranges.</li>
   *  </ol></p>
   *
   * @param fineBounds Results of any of the boundary methods from the same slice.
   * @param i18n Provides the coarse label pattern and locale.
   *
   * @return One item per coarse period, holding its start and end index into the fine boundaries and its label,
   *     or null if this time slice has no coarser summary.
   */
  public @NonNull CoarseAxisItem @Nullable [] makeCoarseAxisItems(
      @NonNull final LocalDateTime[] fineBounds,
      final I18nHelper i18n
  ) {
    final TimeSlice coarseSlice;

    // WEEK and YEAR override this method, so only these four constants reach the switch. A new
    // constant without its own mapping fails here.
    switch (this) {
      case HOUR:
        coarseSlice = DAY;
        break;
      case DAY:
        coarseSlice = MONTH;
        break;
      case MONTH:
      case QUARTER:
        coarseSlice = YEAR;
        break;
      default:
        throw new AssertionError(this);
    }

    final List<LocalDateTime> coarseBounds = new ArrayList<>();
    final LocalDateTime firstFineBound = fineBounds[0];
    final LocalDateTime lastFineBound = fineBounds[fineBounds.length - 1];
    LocalDateTime coarseBound = coarseSlice.toStartOfPeriod(firstFineBound);

    coarseBounds.add(coarseBound);

    // The do-while adds at least one bound after the first, so there is always at least one label.
    // It stops at the first coarse bound at or after the last fine bound.
    do {
      coarseBound = coarseSlice.toStartOfNextPeriod(coarseBound);
      coarseBounds.add(coarseBound);
    } while (coarseBound.isBefore(lastFineBound));

    final int fineBoundCount = fineBounds.length;
    final int coarseBoundCount = coarseBounds.size();
    final int[] coarseIndexes = new int[coarseBoundCount];
    final String[] coarseLabels = new String[coarseBoundCount - 1];

    // The first coarse period starts before the first fine bound, so the item is partial. idx
    // counts fine periods from the coarse start up to the first fine bound. With daily bounds
    // starting on the 10th, the month starts on the 1st, idx is 9 and the index is stored as -9.
    if (coarseBounds.get(0).isBefore(fineBounds[0])) {
      int idx = 0;
      LocalDateTime tempBound = coarseBounds.get(idx);

      do {
        idx++;
        tempBound = toStartOfNextPeriod(tempBound);
      } while (tempBound.isBefore(fineBounds[0]));

      assert this == WEEK || tempBound.equals(fineBounds[0]) : tempBound + " : " + idx + " @ " + asList(fineBounds)
          + " // " + coarseBounds;

      // Negative index value to denote partial
      coarseIndexes[0] = -idx;
    } else {
      assert this == WEEK || coarseBounds.get(0).equals(fineBounds[0]) : this + " @ " + asList(fineBounds) + " // "
          + coarseBounds;

      coarseIndexes[0] = 0;
    }

    // The last coarse bound lies past the last fine bound. Extend the index beyond fineBoundCount
    // - 1 by the number of fine periods still missing.
    if (coarseBounds.get(coarseBoundCount - 1).isAfter(fineBounds[fineBoundCount - 1])) {
      int idx = fineBoundCount - 1;
      LocalDateTime tempBound = fineBounds[fineBoundCount - 1];

      do {
        idx++;
        tempBound = toStartOfNextPeriod(tempBound);
      } while (tempBound.isBefore(coarseBounds.get(coarseBoundCount - 1)));

      assert this == WEEK || tempBound.equals(coarseBounds.get(coarseBoundCount - 1)) :
          tempBound + " : " + idx + " @ " + asList(fineBounds) + " // " + coarseBounds;

      coarseIndexes[coarseBoundCount - 1] = idx;
    } else {
      coarseIndexes[coarseBoundCount - 1] = fineBoundCount - 1;
    }

    for (int i = 1; i < coarseBoundCount - 1; i++) {
      final LocalDateTime coarseBound1 = coarseBounds.get(i);

      assert coarseBound1.isAfter(coarseBounds.get(0)) && coarseBound1.isBefore(
          coarseBounds.get(coarseBoundCount - 1));

      // This relies on fineBounds being sorted ascending, as every boundary method returns them.
      // It also relies on each inner coarse bound being exactly one of the fine bounds, which
      // holds when fine bounds are aligned starts of a finer slice.
      final int idx = Arrays.binarySearch(fineBounds, coarseBound1);

      assert this == WEEK || idx > 0 && idx < fineBoundCount - 1 : coarseBound1 + " : " + idx + " @ "
          + asList(fineBounds) + " // " + coarseBounds;
      coarseIndexes[i] = idx;
    }

    final String pattern = i18n.getText(DATE_KEY_PREFIX + coarseSlice.key + ".coarse");
    final DateTimeFormatter formatter = ofPattern(pattern).withLocale(i18n.getLocale());

    for (int i = 0; i < coarseLabels.length; i++) {
      coarseLabels[i] = formatter.format(coarseBounds.get(i));
    }

    // Item i spans coarseIndexes[i] to coarseIndexes[i + 1]. That is why there is one label fewer
    // than there are bounds.
    return IntStream
        .range(0, coarseLabels.length)
        .mapToObj(index -> new CoarseAxisItem(coarseIndexes[index], coarseIndexes[index + 1], coarseLabels[index]))
        .toArray(CoarseAxisItem[]::new);
  }

  /**
   * Localtime (by definition, no TZ) version of {@link #makeDateTimeBoundaries(TimeDirection, int, ZonedDateTime)}.
   */
  private LocalDateTime[] makeLocalDateTimeBoundaries(
      final TimeDirection direction,
      final int sliceCount,
      final ZonedDateTime now
  ) throws AssertionError {
    // Only the local date of `now` counts. Time of day and zone are dropped before aligning, so
    // every bound starts at midnight.
    final LocalDateTime userDateTime = Utils.nn(now.toLocalDate().atStartOfDay());
    final LocalDateTime start = toStartOfPeriod(userDateTime);
    final LocalDateTime[] boundaries = new LocalDateTime[sliceCount + 1];
    final int nowIndex;

    switch (direction) {
      case FUTURE:
        nowIndex = 0;
        break;
      case PRESENT:
        nowIndex = sliceCount / 2;
        break;
      case PAST:
        nowIndex = sliceCount - 1;
        break;
      default:
        throw new AssertionError(direction);
    }

    boundaries[nowIndex] = start;

    LocalDateTime ref = start;
    for (int i = nowIndex - 1; i >= 0; i--) {
      boundaries[i] = ref = toStartOfPreviousPeriod(ref);
    }

    ref = start;
    for (int i = nowIndex + 1; i < boundaries.length; i++) {
      boundaries[i] = ref = toStartOfNextPeriod(ref);
    }

    if (log.isDebugEnabled()) {
      log.debug(
          "\n\nFrom timeSlice={}, direction={} and sliceCount={} I got these boundaries: {}",
          this,
          direction,
          sliceCount,
          transform(asList(boundaries), boundary -> "\n" + Utils.nn(boundary).toLocalDate())
      );
    }

    return boundaries;
  }

  /**
   * Like {@link #makeDateTimeBoundaries(ZonedDateTime, ZonedDateTime, int)}, but operates on
   * {@link LocalDateTime}s instead.
   */
  private LocalDateTime[] makeLocalDateTimeBoundaries(
      final ZonedDateTime from,
      final ZonedDateTime to,
      final int sliceCount
  ) throws AssertionError {
    final LocalDateTime startDateTime = from.toLocalDateTime();
    final LocalDateTime[] boundaries = new LocalDateTime[sliceCount + 1];

    // The first bound is `from` as given and is not aligned. Inner bounds are aligned period
    // starts, so with MONTH and `from` on the 15th the bounds are the 15th, then the 1st of each
    // following month.
    boundaries[0] = from.toLocalDateTime();
    // The inclusive `to` becomes an exclusive end bound one nanosecond later. For example,
    // 23:59:59.999999999 becomes the following midnight.
    boundaries[sliceCount] = to.toLocalDateTime().plusNanos(1);

    LocalDateTime ref = startDateTime;
    for (int i = 1; i < sliceCount; i++) {
      boundaries[i] = ref = toStartOfNextPeriod(ref);
    }

    if (log.isDebugEnabled()) {
      log.debug(
          "\n\nFrom timeSlice={}, sliceCount={} I got these boundaries: {}",
          this,
          sliceCount,
          transform(asList(boundaries), boundary -> "\n" + Utils.nn(boundary).toLocalDate())
      );
    }

    return boundaries;
  }

  private static CoarseAxisItem[] makeCoarseWeekAxis(final LocalDateTime[] weekStarts, final I18nHelper i18n) {
    final List<LocalDateTime> monthStarts = new ArrayList<>();
    final LocalDateTime firstWeekStart = weekStarts[0];
    // The last element is the end of the last week and is still a Monday. One week before it is the
    // start of the last shown week, which maps to a month by the same rule.
    final LocalDateTime lastWeekEnd = weekStarts[weekStarts.length - 1];
    final LocalDateTime startOfFirstMonth = getStartOfWeekMonth(firstWeekStart);
    final LocalDateTime startOfLastMonth = getStartOfWeekMonth(lastWeekEnd.minusWeeks(1));
    // One month past the last, so the final month gets a closing bound.
    final LocalDateTime startOfMonthAfterLast = startOfLastMonth.plusMonths(1);

    for (LocalDateTime startOfMonth = startOfFirstMonth; startOfMonth.isBefore(
        startOfMonthAfterLast); startOfMonth = startOfMonth.plusMonths(1)) {
      monthStarts.add(startOfMonth);
    }

    monthStarts.add(startOfMonthAfterLast);

    // Indices may be negative or beyond the array for months only partly covered by the weeks.
    final int[] boundaries = new int[monthStarts.size()];

    for (int i = 0; i < boundaries.length; i++) {
      boundaries[i] = getMonthIndexForWeeks(monthStarts.get(i), weekStarts);
    }

    final String pattern = i18n.getText(DATE_KEY_PREFIX + MONTH.key + ".coarse");
    final DateTimeFormatter formatter = ofPattern(pattern).withLocale(i18n.getLocale());

    final String[] labels = new String[boundaries.length - 1];

    for (int i = 0; i < labels.length; i++) {
      labels[i] = formatter.format(monthStarts.get(i));
    }

    return IntStream
        .range(0, labels.length)
        .mapToObj(index -> new CoarseAxisItem(boundaries[index], boundaries[index + 1], labels[index]))
        .toArray(CoarseAxisItem[]::new);
  }

  /**
   * The week-start date does not always indicate which month a week belongs to. This method finds the right timestamp
   * for the month that the given week belongs to.
   *
   * @return The beginning of the relevant month (at its first day).
   */
  private static LocalDateTime getStartOfWeekMonth(final LocalDateTime startOfWeek) {
    // Callers must pass aligned week starts. Only the day of week and nanoseconds are checked.
    assert startOfWeek.getDayOfWeek() == MONDAY: startOfWeek;
    assert startOfWeek.getNano() == 0: startOfWeek;

    // The Thursday decides the month, as in ISO week numbering. A week starting Monday the 29th of
    // a 30-day month has its Thursday on the 2nd, so it belongs to the next month.
    final LocalDateTime thursdayOfWeek = startOfWeek.with(nextOrSame(THURSDAY));

    return Utils.nn(thursdayOfWeek.withDayOfMonth(1));
  }

  /**
   * @return The index in {@code weekStarts} of the first week of the given month, extrapolated beyond the array
   *     bounds if needed.
   */
  private static int getMonthIndexForWeeks(
      final LocalDateTime monthStart,
      final LocalDateTime[] weekStarts
  ) {
    assert monthStart.getDayOfMonth() == 1: monthStart;
    assert monthStart.getNano() == 0: monthStart;

    final LocalDateTime firstWeekOfMonth;

    // Monday to Thursday have ordinals 0 to 3. A month that starts on one of those days owns the
    // week containing its 1st, because that week's Thursday falls inside the month. Otherwise its
    // first week is the following Monday. This matches the Thursday rule in getStartOfWeekMonth,
    // so both sides agree on which month a week belongs to.
    if (monthStart.getDayOfWeek().ordinal() <= THURSDAY.ordinal()) {
      firstWeekOfMonth = monthStart.with(previousOrSame(MONDAY));
    } else {
      firstWeekOfMonth = monthStart.with(next(MONDAY));
    }

    // If the month's first week lies before the shown range, count whole weeks back from
    // weekStarts[0] and return a negative index, for example -2 for two weeks earlier. This only
    // ends if weekStarts[0] is a Monday at the same time of day, a whole number of weeks away.
    if (firstWeekOfMonth.isBefore(weekStarts[0])) {
      LocalDateTime week = firstWeekOfMonth;
      int index = 0;

      do {
        index--;
        week = week.plusWeeks(1);
      } while (!week.equals(weekStarts[0]));

      return index;
    }

    for (int index = 0; index < weekStarts.length; index++) {
      if (firstWeekOfMonth.equals(weekStarts[index])) {
        return index;
      }
    }

    assert firstWeekOfMonth.isAfter(weekStarts[weekStarts.length - 1]);

    // Same extrapolation past the end. Count weeks back from the month's first week to the last
    // array element, so the index goes beyond weekStarts.length - 1.
    LocalDateTime week = firstWeekOfMonth;
    int index = weekStarts.length - 1;

    do {
      index++;
      week = week.minusWeeks(1);
    } while (!week.equals(weekStarts[weekStarts.length - 1]));

    return index;
  }
}
