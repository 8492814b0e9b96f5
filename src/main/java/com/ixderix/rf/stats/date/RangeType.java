/*
 * Defines date range choices, each with a string key, and computes the start and end of the
 * relative ones around a reference time using TimeSlice period boundaries. THIS_ ranges run from
 * the start of the current period to the start of the next. LAST_ ranges run from the start of the
 * previous period to the start of the current one.
 */
package com.ixderix.rf.stats.date;

import java.time.ZonedDateTime;

public enum RangeType {

  BETWEEN_DATES("betweenDates"),

  INTERVALS("intervals"),

  THIS_MONTH("thisMonth"),

  THIS_QUARTER("thisQuarter"),

  THIS_YEAR("thisYear"),

  LAST_MONTH("lastMonth"),

  LAST_QUARTER("lastQuarter"),

  LAST_YEAR("lastYear");

  private final String key;

  private RangeType(final String key) {
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  /**
   * Only the six relative ranges are handled. BETWEEN_DATES and INTERVALS reach the default branch
   * and raise AssertionError, so callers must check the type before calling.
   */
  public ZonedDateTime getStartDateForDateRange(final ZonedDateTime now) {
    switch (this) {
      case THIS_MONTH   : return TimeSlice.MONTH.toStartOfPeriod(now);
      case THIS_QUARTER : return TimeSlice.QUARTER.toStartOfPeriod(now);
      case THIS_YEAR    : return TimeSlice.YEAR.toStartOfPeriod(now);
      case LAST_MONTH   : return TimeSlice.MONTH.toStartOfPreviousPeriod(now);
      case LAST_QUARTER : return TimeSlice.QUARTER.toStartOfPreviousPeriod(now);
      case LAST_YEAR    : return TimeSlice.YEAR.toStartOfPreviousPeriod(now);
      default: throw new AssertionError(this);
    }
  }

  /**
   * Each LAST_ end is the same toStartOfPeriod value that the matching THIS_ start returns, so
   * LAST_MONTH ends exactly where THIS_MONTH begins. BETWEEN_DATES and INTERVALS fail here too.
   */
  public ZonedDateTime getEndDateForDateRange(final ZonedDateTime now) {
    switch (this) {
      case THIS_MONTH   : return TimeSlice.MONTH.toStartOfNextPeriod(now);
      case THIS_QUARTER : return TimeSlice.QUARTER.toStartOfNextPeriod(now);
      case THIS_YEAR    : return TimeSlice.YEAR.toStartOfNextPeriod(now);
      case LAST_MONTH   : return TimeSlice.MONTH.toStartOfPeriod(now);
      case LAST_QUARTER : return TimeSlice.QUARTER.toStartOfPeriod(now);
      case LAST_YEAR    : return TimeSlice.YEAR.toStartOfPeriod(now);
      default: throw new AssertionError(this);
    }
  }

}
