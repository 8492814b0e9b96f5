/*
 * Pairs a global gauge type with a flag that says whether the item is one gauge value or the whole
 * gauge total. The two gauge factories in AxisItem set the flag to true and false, and equality,
 * hashing and the text form all depend on both fields.
 */
package com.ixderix.rf.stats.axis.item;

import com.ixderix.rf.stats.gauge.GlobalGaugeType;

import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 *
 * Represents an item that is a gauge value on an axis (or a
 * whole gauge total).
 *
 */
public final class GaugeItem extends AxisItem<Boolean> {

  private final GlobalGaugeType gaugeType;

  /**
   * True for a gauge value and false for a gauge total; isGaugeTotal simply negates it.
   */
  private final boolean isGaugeValue;

  GaugeItem(GlobalGaugeType gaugeType, boolean value) {
    this.gaugeType = gaugeType;
    this.isGaugeValue = value;
  }


  public GlobalGaugeType getGaugeType() {
    return gaugeType;
  }

  public boolean isGaugeValue() {
    return this.isGaugeValue;
  }

  public boolean isGaugeTotal() {
    return !this.isGaugeValue;
  }


  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof GaugeItem) {
      GaugeItem other = (GaugeItem) obj;
      return this.gaugeType.equals(other.gaugeType) && this.isGaugeValue == other.isGaugeValue;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(ValueItem.class, this.gaugeType, this.isGaugeValue);
  }

  @Override
  public String toString() {
    return (isGaugeValue() ? "gauge" : "total") + "(" + this.gaugeType.getKey() + ")";
  }


}
