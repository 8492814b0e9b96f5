/*
 * Divides a fixed from-to range into slices of a TimeSlice frequency and locates the slice
 * containing now. The local-date, date-time and aligned boundary arrays are each built inside a
 * Func.memoize supplier, so they are computed on demand rather than in the constructor.
 */
package com.ixderix.rf.stats.date;

import com.ixderix.rf.util.func.Func;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;

public final class BoundedTimeIntervals extends TimeIntervals {
  private final ZonedDateTime from;

  private final ZonedDateTime to;
  /**
   * Boundaries from getLocalDateTimeBoundaries, each snapped to the start of its frequency period.
   */
  private final Supplier<@NonNull LocalDateTime[]> alignedLocalDateTimesCache;

  public BoundedTimeIntervals(
      ZonedDateTime from, ZonedDateTime to, TimeSlice frequency, ZonedDateTime now) {
    // The slice count is computed once here so the superclass and both boundary suppliers agree on
    // it.
    this(frequency.getTimeSliceNrBetweenDates(from, to), from, to, frequency, now);
  }

  private BoundedTimeIntervals(int sliceCount,
      ZonedDateTime from,
      ZonedDateTime to,
      TimeSlice frequency,
      ZonedDateTime now) {
    super(
        sliceCount,
        frequency,
        Func.memoize(
            () -> {
              @NonNull LocalDate[] boundaries =
                  frequency.makeLocalDateBoundaries(from, to, sliceCount);
              // n slices need n+1 boundaries, e.g. 3 monthly slices need 4 dates.
              assert boundaries.length == sliceCount + 1 : Arrays.asList(boundaries);
              assert Arrays.stream(boundaries).allMatch(Objects::nonNull) : Arrays.asList(boundaries);
              return boundaries;
            }),
        Func.memoize(
            () -> {
              @NonNull ZonedDateTime[] boundaries =
                  frequency.makeDateTimeBoundaries(from, to, sliceCount);
              assert boundaries.length == sliceCount + 1 : Arrays.asList(boundaries);
              assert Arrays.stream(boundaries).allMatch(Objects::nonNull) : Arrays.asList(boundaries);
              return boundaries;
            }),
        now);
    this.from = from;
    this.to = to;
    // The superclass boundaries are read only when this supplier is first called, not during
    // construction.
    this.alignedLocalDateTimesCache =
        Func.memoize(
            () ->
                Arrays.stream(getLocalDateTimeBoundaries())
                    .map(frequency::toStartOfPeriod)
                    .toArray(LocalDateTime[]::new));
  }

  @Override
  public @NonNull LocalDateTime[] getAlignedLocalDateTimeBoundaries() {
    return alignedLocalDateTimesCache.get();
  }

  @Override
  public int getPresentIndex() {
    // Returns -1 when now lies before the first period's start or after the start of the period
    // following to.
    if (frequency.toStartOfPeriod(from).isAfter(now)
        || frequency.toStartOfNextPeriod(to).isBefore(now)) {
      return -1;
    } else {
      // Counts period starts strictly before now, and the count minus one is the slice index; e.g.
      // monthly from January with now mid-March passes Jan, Feb and Mar, giving 3 and returning 2.
      int index = 0;
      for (ZonedDateTime ref = frequency.toStartOfPeriod(from);
          ref.isBefore(now);
          ref = frequency.toStartOfNextPeriod(ref)) {
        index += 1;
      }
      return index - 1;
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName()
        + "[" + duration + " " + frequency + " @ " + from + "]";
  }
}
