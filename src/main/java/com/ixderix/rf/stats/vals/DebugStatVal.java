package com.ixderix.rf.stats.vals;

import com.ixderix.rf.plugin.DebugTimingInfo;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.base.ValueSource;
import com.ixderix.rf.stats.base.ValueType;
import com.ixderix.rf.stats.vals.tally.StatValAvg;
import com.ixderix.rf.stats.vals.tally.StatValCount;
import com.ixderix.rf.stats.vals.tally.StatValSum;
import com.ixderix.rf.stats.vals.tally.StatValTally;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;

import java.util.function.Function;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Sub-class of {@link StatisticValue} which surfaces debug/performance data
 * Requires special handling - can be either a count or a timing measure and is stored directly in the Lucene index
 *
 */
public abstract class DebugStatVal extends StatisticValue {
  /**
   * {@link DebugStatVal} sub-class used to surface data stored in issues index of lucene
   */
  private final static class DebugIssueStatVal extends DebugStatVal {
    /**
     * Null for first-level debug vals; only group members such as "min" and "max" point back to
     * their group's key.
     */
    private final @Nullable StatValKey groupValKey;

    /**
     * @param statValName The name to show in the table header for this stat val
     * @param cssClass The CSS class to set on the table cells for this stat val
     * @param format How to format values for this stat val
     * @param groupValKey Will be non-null for second-level stat vals for this key's group, such as the "min" and "max"
     *   values for the group's value - allows looking up the first-level stat val, to find the formatter for showing
     *   the group value itself, if any
     * @param adjustTally Adjusts issue index values to the same scale as issue calculations (like convert nanos to
     *   micros)
     * @param luceneField the lucene field from which to read the stat value
     */
    public DebugIssueStatVal(StatValKey key, Msg statValName, String cssClass, StatValFormat format,
        @Nullable StatValKey groupValKey, Function<@Nullable Number, @Nullable Number> adjustTally,
        String luceneField) {
      // The raw index string is parsed to a long first and only then scaled by adjustTally, so
      // adjustTally must accept a null input.
      super(key, statValName, cssClass, StatValTally.issueFieldSum(luceneField, adjustTally.compose(Utils::tryParseLong),
          null, null, true), format);
      this.groupValKey = groupValKey;
    }

    @Override
    public @Nullable StatValKey tryGroupValKey() { return this.groupValKey; }
  }

  /**
   * {@link DebugStatVal} sub-class used to surface data stored in worklog index of lucene
   */
  private final static class DebugWorklogStatVal extends DebugStatVal {
    private final @Nullable StatValKey groupValKey;

    /**
     * @param statValName The name to show in the table header for this stat val
     * @param cssClass The CSS class to set on the table cells for this stat val
     * @param format How to format values for this stat val
     * @param groupValKey Will be non-null for second-level stat vals for this key's group, such as the "min" and "max"
     *   values for the group's value - allows looking up the first-level stat val, to find the formatter for showing
     *   the group value itself, if any
     * @param adjustTally Adjusts worklog index values to the same scale as issue calculations (like convert nanos to
     *   micros)
     * @param luceneField the lucene field from which to read the stat value
     */
    public DebugWorklogStatVal(StatValKey key, Msg statValName, String cssClass, StatValFormat format,
        Function<@Nullable Number, @Nullable Number> adjustTally, @Nullable StatValKey groupValKey,
        String luceneField) {
      // Same parse-then-scale order as the issues index. This constructor takes adjustTally before
      // groupValKey, the reverse of DebugIssueStatVal.
      super(key, statValName, cssClass, StatValSum.worklogAttrDebug(luceneField, adjustTally.compose(Utils::tryParseLong)), format);
      this.groupValKey = groupValKey;
    }

    @Override
    public @Nullable StatValKey tryGroupValKey() { return this.groupValKey; }
  }

  private final Msg statValName;
  private final String cssClass;

  /**
   * @param key The {@link StatValKey} used to track this stat value
   * @param sumTally A {@link StatValTally} used to sum data in the lucene index
   * @param statValName The name to show in the table header for this stat val
   * @param cssClass The CSS class to set on the table cells for this stat val
   * @param format How to format values for this stat val
   */
  protected DebugStatVal(StatValKey key, Msg statValName, String cssClass, StatValSum<?> sumTally, StatValFormat format) {
    // The value from either index is summed and then divided by the issue count, so every debug
    // value is shown as a per-issue average; this matches the ISSUE_AVG total type below.
    super(key, ValueType.DEBUG_VAL, new StatValAvg(sumTally, StatValCount.issueCount()), format);
    this.statValName = statValName;
    this.cssClass = cssClass;
  }

  /**
   * Create a {@link DebugStatVal} from the given debug info
   */
  public static DebugStatVal createDebugValue(DebugTimingInfo.DebugVal value) {
    // Shows either counts, or a timing of a measure in microseconds
    final Msg label;
    final String cssClass;
    final StatValFormat format;
    final Function<@Nullable Number, @Nullable Number> adjustTally;

    // Timings are stored in nanoseconds and shown in microseconds. Counters keep their stored
    // scale.
    if (value.isTiming) {
      // The label comes from a message key that takes the debug label as its argument, while
      // counter labels are shown exactly as given.
      label = Msg.text("com.ixderix.qrf.duration.debug.microseconds.stat-val.label", value.label);
      cssClass = "qrf-debug-timing";
      // A single integer formatter serves both the average and the total of a timing.
      format = StatValFormat.forDebugValues(ValueFormatter.forIntegers());
      // Integer division truncates, for example 2,500,999 ns becomes 2500 µs. A null stays null,
      // so a missing or unparsable field adds no value.
      adjustTally = nanos -> nanos == null ? null : nanos.longValue() / 1000L;
    } else {
      label = Msg.exact(value.label);
      cssClass = "qrf-debug-counter";
      // An average of whole counts is usually fractional, so averages get two fixed decimals while
      // totals stay integers.
      format = StatValFormat.forDebugValues(ValueFormatter.forFixedDecimals(2), ValueFormatter.forIntegers());
      adjustTally = n -> n;
    }

    // Create the sub-type for the appropriate lucene index field
    switch (value.luceneIndex) {
      // The index name must match exactly and is case-sensitive. A null luceneIndex throws
      // NullPointerException from the switch itself.
      case "issues":
        return createIssueIndex(value.key, value.luceneField, label, cssClass, format, value.groupKey, adjustTally);

      case "worklog":
        return createWorklogIndex(value.key, value.luceneField, label, cssClass, format, value.groupKey, adjustTally);

      default:
        // Any other index name fails creation of this debug value.
        throw new RuntimeException("Illegal lucene index in " + value);
    }
  }

  /**
   * Create all of the debug values in the given group
   */
  public static Stream<DebugStatVal> createDebugValues(DebugTimingInfo.DebugGroup group) {
    // The stream is lazy, so an illegal index only throws when the stream is consumed, not when
    // this method returns.
    return group.values.stream().map(DebugStatVal::createDebugValue);
  }

  /**
   * @param adjustTally Accepts debug index field values and transforms them into values that can be compared directly
   *   to calculated values from issues
   * @param luceneField the lucene field from which to read the stat value
   * @see #DebugIssueStatVal(StatValKey, Msg, String, StatValFormat, StatValKey, Function, String)
   */
  private static DebugStatVal createIssueIndex(StatValKey key, String luceneField, Msg label, String cssClass, StatValFormat format,
      @Nullable StatValKey groupValKey, Function<@Nullable Number, @Nullable Number> adjustTally) {
    return new DebugIssueStatVal(key, label, cssClass, format, groupValKey, adjustTally, luceneField);
  }

  /**
   * @param adjustTally Accepts debug index field values and transforms them into values that can be compared directly
   *   to calculated values from issues
   * @param luceneField the lucene field from which to read the stat value
   * @see #DebugWorklogStatVal(StatValKey, Msg, String, StatValFormat, Function, StatValKey, String)
   */
  private static DebugStatVal createWorklogIndex(StatValKey key, String luceneField, Msg label, String cssClass, StatValFormat format,
      @Nullable StatValKey groupValKey, Function<@Nullable Number, @Nullable Number> adjustTally) {
    // The argument order follows the DebugWorklogStatVal constructor, where adjustTally comes
    // before groupValKey.
    return new DebugWorklogStatVal(key, label, cssClass, format, adjustTally, groupValKey, luceneField);
  }

  /** {@inheritDoc} */
  @Override
  public final Msg getName() { return this.statValName; }

  /** {@inheritDoc} */
  @Override
  public final String getCssClass() { return this.cssClass; }

  /**
   * Only non-null for second-level stat vals for this debug val key's group, such as the "min" and "max" values for the
   * group's value
   */
  public abstract @Nullable StatValKey tryGroupValKey();

  /** {@inheritDoc} */
  @Override
  public final ValueSource getValueSource() { return ValueSource.DEBUG; }

  /** {@inheritDoc} */
  @Override
  public TotalType getTotalType() { return TotalType.ISSUE_AVG; }

  /** {@inheritDoc} */
  @Override
  public final <T> T visit(StatValVisitor<T> visitor) { return visitor.visit(this); }
}
