package com.ixderix.rf.stats.vals;

import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.util.ReflectionToString;

/**
 * A special column to pull the value from
 *
 */
public class SpecialColumn extends ReflectionToString {
  private final SpecialColumnType specialColumnType;

  /**
   * The type isn't checked for null and is kept as given.
   */
  public SpecialColumn(SpecialColumnType specialColumnType) {
    this.specialColumnType = specialColumnType;
  }

  /**
   * @return The type of this special column
   */
  public SpecialColumnType getSpecialColumnType() { return this.specialColumnType; }
}
