/*
 * Describes a run of equal-length time intervals, given by a count and a TimeSlice frequency and
 * tied to a reference time. Subclasses supply the boundaries as local dates and zoned date times,
 * the index of the present interval, and aligned boundaries. A third boundary form, local date
 * times, is derived lazily from one of the first two depending on the frequency. Long and short
 * labels and coarse axis items are all built by the frequency from the aligned boundaries.
 * Equality and hashing use only the count and the frequency.
 */
package com.ixderix.rf.stats.date;

import com.atlassian.jira.util.I18nHelper;
import com.ixderix.rf.stats.axis.CoarseAxisItem;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.i18n.Msg;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class TimeIntervals {

  ////////////////////////////////////////////////////////////////////////

  /**
   * Number of intervals
   */
  protected final int duration;

  /**
   * Interval duration
   */
  protected final TimeSlice frequency;

  /**
   * Supplier of the interval boundaries as local dates.
   */
  protected final Supplier<@NonNull LocalDate[]> localDatesCache;

  /**
   * Supplier of the interval boundaries as zoned date times.
   */
  protected final Supplier<@NonNull ZonedDateTime[]> dateTimesCache;

  /**
   * Memoized interval boundaries as local date times.
   */
  private final Supplier<@NonNull LocalDateTime[]> localDateTimesCache;

  /**
   * Reference time of this interval list.
   */
  protected final ZonedDateTime now;

  ////////////////////////////////////////////////////////////////////////

  public TimeIntervals(final int duration, final TimeSlice frequency,
      final Supplier<@NonNull LocalDate[]> localDatesCache,
      final Supplier<@NonNull ZonedDateTime[]> dateTimesCache,
      final ZonedDateTime now) {
    this.duration           = duration;
    this.frequency          = frequency;
    this.now                = now;
    this.dateTimesCache     = dateTimesCache;
    this.localDatesCache    = localDatesCache;
    // hourly intervals keep their time of day; all others start at midnight
    this.localDateTimesCache = Func.memoize(() -> {
      // For HOUR the zoned boundaries are converted by dropping the zone, so a boundary at 14:00
      // in zone +01:00 becomes 14:00 local. For any other frequency the local dates are used and
      // each becomes midnight of that day.
      if (frequency == TimeSlice.HOUR) {
        return Arrays.stream(dateTimesCache.get()).map(ZonedDateTime::toLocalDateTime)
            .toArray(LocalDateTime[]::new);
      } else {
        return Arrays.stream(localDatesCache.get()).map(LocalDate::atStartOfDay)
            .toArray(LocalDateTime[]::new);
      }
    });
  }

  ////////////////////////////////////////////////////////////////////////

  public final int getCount() {
    // The duration field holds the number of intervals, not a length of time.
    return duration;
  }

  public boolean isPresentIndex(final int index) {
    // Compares against the subclass's present index on each call; no range check is made on either
    // value.
    return index == getPresentIndex();
  }

  protected abstract int getPresentIndex();

  public final TimeSlice getFrequency() {
    return frequency;
  }

  public @NonNull LocalDate[] getLocalDateBoundaries() {
    return localDatesCache.get();
  }

  public @NonNull ZonedDateTime[] getDateTimeBoundaries() {
    return dateTimesCache.get();
  }

  /**
   * Built by the memoized conversion set up in the constructor, from the hourly or daily source.
   */
  public @NonNull LocalDateTime[] getLocalDateTimeBoundaries() {
    return localDateTimesCache.get();
  }

  /**
   * These subclass-defined boundaries, not the local date time boundaries above, feed every label
   * and the coarse axis items.
   */
  public abstract @NonNull LocalDateTime[] getAlignedLocalDateTimeBoundaries();

  ////////////////////////////////////////////////////////////////////////

  public final Msg getTimeSpanShort() {
    // Combines frequency and count; for example, MONTH with a count of 12 asks the frequency for
    // its short text for 12 months.
    return getFrequency().getDurationShort(getCount());
  }


  public final Msg getTimeSpanLong() {
    return getFrequency().getDurationLong(getCount());
  }

  ////////////////////////////////////////////////////////////////////////

  public final String getLongLabel(final int index, final I18nHelper i18n) {
    // Valid indices run from 0 to count minus 1; the check runs only when assertions are enabled.
    assert index >= 0 && index < getCount() : index;
    return makeLongLabel(getAlignedLocalDateTimeBoundaries()[index], i18n);
  }

  public final String getShortLabel(final int index, final I18nHelper i18n) {
    assert index >= 0 && index < getCount() : index;
    return makeShortLabel(getAlignedLocalDateTimeBoundaries()[index], i18n);
  }

  ////////////////////////////////////////////////////////////////////////

  public final @NonNull CoarseAxisItem @Nullable [] getCoarseAxisItems(final I18nHelper i18n) {
    // May return null, as the annotation allows, when the frequency produces no coarse axis items.
    return getFrequency().makeCoarseAxisItems(getAlignedLocalDateTimeBoundaries(), i18n);
  }

  ////////////////////////////////////////////////////////////////////////

  private String makeLongLabel(final LocalDateTime localDateTime, final I18nHelper i18n) {
    return getFrequency().getLongLabel(localDateTime, i18n);
  }

  /**
   * Protected, unlike makeLongLabel, so subclasses can change how short labels are formed.
   */
  protected String makeShortLabel(final LocalDateTime localDateTime, final I18nHelper i18n) {
    return getFrequency().getShortLabel(localDateTime, i18n);
  }

  ////////////////////////////////////////////////////////////////////////

  @Override
  public final boolean equals(final @Nullable Object obj) {
    if (obj == this) return true;

    if (obj instanceof TimeIntervals) {
      final @NonNull TimeIntervals other = (TimeIntervals) obj;
      // The reference time, the suppliers and the concrete subclass are ignored, so two lists with
      // the same count and frequency are equal even if anchored at different times.
      return this.duration == other.duration
          && Objects.equals(this.frequency, other.frequency);
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // Hashes the same two fields that equals compares, keeping the two consistent.
    return Objects.hash(duration, frequency);
  }
}
