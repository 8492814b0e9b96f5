package com.ixderix.rf.stats.axis.item;

import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.stats.gauge.GlobalGaugeType;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 *
 * Represents one data item along an axis.
 *
 */
public abstract class AxisItem<T> {

  /**
   * Wraps a non-null option value; two such items are equal when their values are equal, whatever
   * type argument was used.
   */
  public static <@NonNull T> ValueItem<T> optionValue(T value) {
    return new ValueItem<>(value);
  }

  public static SmartClauseItem smartClause(SmartFilterClause clause) {
    return new SmartClauseItem(clause);
  }


  /**
   * Callers get the same instance for every type argument.
   */
  public static <T> EmptyValueItem<T> emptyValue() {
    // the empty option value is represented w/ a singleton value,
    // but since the value is never accessed, we can cast to an option value of any type
    return EmptyValueItem.SINGLETON;
  }

  public static NoClauseItem noSmartClause() {
    return NoClauseItem.SINGLETON;
  }

  public static <T> NoWorklogsItem<T> noWorklogs() {
    return NoWorklogsItem.SINGLETON;
  }

  /**
   * Like the other singleton factories, this hands back one shared raw-typed instance for any T.
   */
  public static <T> TotalItem<T> total() {
    return TotalItem.SINGLETON;
  }

  public static <T> IrrelevantItem<T> irrelevant() {
    return IrrelevantItem.SINGLETON;
  }

  public static <T> OtherItem<T> other() {
    return OtherItem.SINGLETON;
  }

  /**
   * Passes true, so the item is a gauge value; gaugeTotal passes false for the same type.
   */
  public static GaugeItem gaugeValue(GlobalGaugeType gaugeType) {
    return new GaugeItem(gaugeType, true);
  }

  public static GaugeItem gaugeTotal(GlobalGaugeType gaugeType) {
    return new GaugeItem(gaugeType, false);
  }

  /**
   * Declared abstract so every item type must define its own equality, hashing and label.
   */
  @Override
  public abstract boolean equals(@Nullable Object obj);

  @Override
  public abstract int hashCode();

  @Override
  public abstract String toString();

}
