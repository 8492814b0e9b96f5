/*
 * Sends a statistic value to a handler function chosen by its kind and returns that handler's
 * result, with the handlers set up through a fluent builder. VisitorBuilder collects optional
 * handlers. Its build() checks that each kind is covered by its own handler, by a parent-kind
 * handler or by a catch-all, then passes the handlers to FunctionalVisitor, which fills each
 * missing handler with a fallback. PredicateBuilder wraps a Boolean VisitorBuilder so a predicate
 * can be set per kind. The static mapper and test methods build the visitor once and return a
 * Function or Predicate over StatisticValue. Setting the same handler twice on a builder fails.
 */
package com.ixderix.rf.stats.vals;

import com.ixderix.rf.stats.vals.issue.AggFieldSumStatVal;
import com.ixderix.rf.stats.vals.issue.FieldSumStatVal;
import com.ixderix.rf.stats.vals.issue.IssueCountStatVal;
import com.ixderix.rf.stats.vals.issue.IssueTermStatVal;
import com.ixderix.rf.stats.vals.issue.RequestFeedbackAvgStatVal;
import com.ixderix.rf.stats.vals.issue.TimeTrackingSumStatVal;
import com.ixderix.rf.stats.vals.issue.WorkRatioStatVal;
import com.ixderix.rf.stats.vals.sla.SlaAverageStatVal;
import com.ixderix.rf.stats.vals.sla.SlaDoneCountStatVal;
import com.ixderix.rf.stats.vals.sla.SlaFieldStatVal;
import com.ixderix.rf.stats.vals.sla.SlaSuccessCountStatVal;
import com.ixderix.rf.stats.vals.sla.SlaSuccessPercentStatVal;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrSumStatVal;
import com.ixderix.rf.stats.vals.worklog.WorklogCountStatVal;
import com.ixderix.rf.stats.vals.worklog.WorklogStatVal;
import com.ixderix.rf.util.Utils;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Overloads are chosen at compile time from the argument's static type. There is no overload for
 * IssueTermStatVal or WorklogStatVal; their handlers are reached only as fallbacks inside
 * FunctionalVisitor.
 */
public interface StatValVisitor<T> {

  T visit(IssueCountStatVal statVal);
  T visit(FieldSumStatVal statVal);
  T visit(TimeTrackingSumStatVal statVal);
  T visit(AggFieldSumStatVal statVal);
  T visit(WorkRatioStatVal statVal);
  T visit(RequestFeedbackAvgStatVal statVal);
  T visit(SlaFieldStatVal statVal);
  T visit(SlaDoneCountStatVal statVal);
  T visit(SlaSuccessCountStatVal statVal);
  T visit(SlaSuccessPercentStatVal statVal);
  T visit(SlaAverageStatVal statVal);
  T visit(WorklogCountStatVal statVal);
  T visit(WorklogAttrSumStatVal statVal);
  T visit(DebugStatVal statVal);
  T visit(CustomStatVal statVal);
  T visit(CustomRatioStatVal statVal);

  /**
   * Implements each visit overload by applying one stored function; all fields are final and set
   * in the constructor, so visiting keeps no state. The fallback method references only compile
   * because of these subtype relations: TimeTrackingSumStatVal is assignable to FieldSumStatVal;
   * FieldSumStatVal and AggFieldSumStatVal to IssueTermStatVal; the four SLA kinds to
   * SlaFieldStatVal; the two worklog kinds to WorklogStatVal; and every kind to StatisticValue.
   */
  final class FunctionalVisitor<T> implements StatValVisitor<T> {

    /**
     * Last-resort handler. It must be non-null, because the constructor binds method references to
     * it, and a bound method reference on a null receiver throws NullPointerException when it is
     * created.
     */
    private final Function<StatisticValue, T> defaultHandler;
    private final Function<IssueCountStatVal, T> hitCountsHandler;
    /**
     * Never applied by a visit method directly; it serves only as the fallback for the field-sum
     * and aggregated-field-sum handlers.
     */
    private final Function<IssueTermStatVal, T> termSumHandler;
    private final Function<FieldSumStatVal, T> fieldSumHandler;
    private final Function<TimeTrackingSumStatVal, T> timeTrackingSumHandler;
    private final Function<AggFieldSumStatVal, T> aggFieldSumHandler;
    private final Function<WorkRatioStatVal, T> workRatioHandler;
    private final Function<SlaFieldStatVal, T> slaFieldHandler;
    private final Function<SlaDoneCountStatVal, T> slaDoneCountHandler;
    private final Function<SlaSuccessCountStatVal, T> slaSuccessCountHandler;
    private final Function<SlaSuccessPercentStatVal, T> slaSuccessPercentHandler;
    private final Function<SlaAverageStatVal, T> slaAverageHandler;
    private final Function<RequestFeedbackAvgStatVal, T> requestFeedbackAvgHandler;
    /**
     * Like termSumHandler, used only as a fallback, here for the worklog count and attribute-sum
     * handlers.
     */
    private final Function<WorklogStatVal, T> worklogHandler;
    private final Function<WorklogCountStatVal, T> worklogCountHandler;
    private final Function<WorklogAttrSumStatVal, T> worklogAttrSumHandler;
    private final Function<CustomStatVal, T> customStatValHandler;
    private final Function<CustomRatioStatVal, T> customRatioStatValHandler;
    private final Function<DebugStatVal, T> debugHandler;

    /**
     * Each nullable argument is passed to Utils.defaultIfNull together with a fallback handler,
     * giving chains up to three levels deep, such as TimeTrackingSumStatVal to fieldSum to termSum
     * to default.
     */
    protected FunctionalVisitor(final Function<StatisticValue, T> defaultHandler, @Nullable
    final Function<IssueCountStatVal, T> hitCountsHandler, @Nullable
    final Function<IssueTermStatVal, T> termSumHandler, @Nullable
    final Function<FieldSumStatVal, T> fieldSumHandler, @Nullable
    final Function<TimeTrackingSumStatVal, T> timeTrackingSumHandler, @Nullable
    final Function<AggFieldSumStatVal, T> aggFieldSumHandler, @Nullable
    final Function<WorkRatioStatVal, T> workRatioHandler, @Nullable
    final Function<SlaFieldStatVal, T> slaFieldHandler, @Nullable
    final Function<SlaDoneCountStatVal, T> slaDoneCountHandler, @Nullable
    final Function<SlaSuccessCountStatVal, T> slaSuccessCountHandler, @Nullable
    final Function<SlaSuccessPercentStatVal, T> slaSuccessPercentHandler, @Nullable
    final Function<SlaAverageStatVal, T> slaAverageHandler, final Function<
      RequestFeedbackAvgStatVal, T> requestFeedbackAvgHandler, @Nullable
    final Function<WorklogStatVal, T> worklogHandler, @Nullable
    final Function<WorklogCountStatVal, T> worklogCountHandler, @Nullable
    final Function<WorklogAttrSumStatVal, T> worklogAttrSumHandler, @Nullable
    final Function<CustomStatVal, T> customStatValHandler, @Nullable
    final Function<CustomRatioStatVal, T> customRatioStatValHandler, @Nullable
    final Function<DebugStatVal, T> debugHandler) {
      // Assignment order matters. A bound reference like this.termSumHandler::apply reads the
      // field at the moment the reference is created, so a parent field must be assigned before
      // any child that falls back to it. Moving the termSum assignment below fieldSum would bind
      // to a still-null field and throw NullPointerException.
      this.defaultHandler = defaultHandler;
      // Kinds with no parent level fall back straight to the default handler.
      this.hitCountsHandler =
        Utils.defaultIfNull(hitCountsHandler, this.defaultHandler::apply);
      this.termSumHandler =
        Utils.defaultIfNull(termSumHandler, this.defaultHandler::apply);
      // Field sums fall back to the term-sum handler rather than the default, so one termSum
      // handler also covers FieldSumStatVal and, one step further, TimeTrackingSumStatVal.
      this.fieldSumHandler =
        Utils.defaultIfNull(fieldSumHandler, this.termSumHandler::apply);
      // Binds to the already resolved field-sum handler, which may itself already be the term-sum
      // or default fallback.
      this.timeTrackingSumHandler =
        Utils.defaultIfNull(timeTrackingSumHandler, this.fieldSumHandler::apply);
      // AggFieldSumStatVal skips the field-sum level and uses the term-sum fallback directly.
      this.aggFieldSumHandler =
        Utils.defaultIfNull(aggFieldSumHandler, this.termSumHandler::apply);
      this.workRatioHandler =
        Utils.defaultIfNull(workRatioHandler, this.defaultHandler::apply);
      // Ends the SLA chain by falling back to the default; the four SLA handlers below bind to the
      // result.
      this.slaFieldHandler =
          Utils.defaultIfNull(slaFieldHandler, this.defaultHandler::apply);
      // All four SLA kinds fall back to slaFieldHandler, which is why it is assigned just above
      // them.
      this.slaDoneCountHandler =
          Utils.defaultIfNull(slaDoneCountHandler, this.slaFieldHandler::apply);
      this.slaSuccessCountHandler =
          Utils.defaultIfNull(slaSuccessCountHandler, this.slaFieldHandler::apply);
      this.slaSuccessPercentHandler =
          Utils.defaultIfNull(slaSuccessPercentHandler, this.slaFieldHandler::apply);
      this.slaAverageHandler =
          Utils.defaultIfNull(slaAverageHandler, this.slaFieldHandler::apply);
      this.requestFeedbackAvgHandler =
        Utils.defaultIfNull(requestFeedbackAvgHandler, this.defaultHandler::apply);
      // Resolved before the count and attribute-sum handlers that bind to it.
      this.worklogHandler =
        Utils.defaultIfNull(worklogHandler, this.defaultHandler::apply);
      this.worklogCountHandler =
        Utils.defaultIfNull(worklogCountHandler, this.worklogHandler::apply);
      this.worklogAttrSumHandler =
        Utils.defaultIfNull(worklogAttrSumHandler, this.worklogHandler::apply);
      this.customStatValHandler =
      Utils.defaultIfNull(customStatValHandler, this.defaultHandler::apply);
      this.customRatioStatValHandler =
        Utils.defaultIfNull(customRatioStatValHandler, this.defaultHandler::apply);
      this.debugHandler =
          Utils.defaultIfNull(debugHandler, this.defaultHandler::apply);
    }

    /**
     * Each visit method only applies its stored function. The fallback was chosen once in the
     * constructor, so a visit costs a single call.
     */
    @Override
    public T visit(final IssueCountStatVal statVal) {
      return hitCountsHandler.apply(statVal);
    }

    @Override
    public T visit(final FieldSumStatVal statVal) {
      return fieldSumHandler.apply(statVal);
    }

      /**
       * With no handler of its own, a time-tracking sum goes through the field-sum chain; with
       * only termSum set, it reaches the term-sum handler.
       */
      @Override
      public T visit(TimeTrackingSumStatVal statVal) { return timeTrackingSumHandler.apply(statVal); }

    @Override
    public T visit(final AggFieldSumStatVal statVal) {
      return aggFieldSumHandler.apply(statVal);
    }

    @Override
    public T visit(final WorkRatioStatVal statVal) {
      return workRatioHandler.apply(statVal);
    }

    @Override
    public T visit(final RequestFeedbackAvgStatVal statVal) {
      return requestFeedbackAvgHandler.apply(statVal);
    }

    @Override
    public T visit(final SlaFieldStatVal statVal) {
      return slaFieldHandler.apply(statVal); }

    @Override
    public T visit(final SlaDoneCountStatVal statVal) {
      return slaDoneCountHandler.apply(statVal);
    }

    @Override
    public T visit(final SlaSuccessCountStatVal statVal) {
      return slaSuccessCountHandler.apply(statVal);
    }

    @Override
    public T visit(final SlaSuccessPercentStatVal statVal) {
      return slaSuccessPercentHandler.apply(statVal);
    }

    @Override
    public T visit(final SlaAverageStatVal statVal) {
      return slaAverageHandler.apply(statVal);
    }

    @Override
    public T visit(final WorklogCountStatVal statVal) {
      return worklogCountHandler.apply(statVal);
    }

    @Override
    public T visit(final WorklogAttrSumStatVal statVal) {
      return worklogAttrSumHandler.apply(statVal);
    }

    @Override
    public T visit(final CustomStatVal statVal) {
      return customStatValHandler.apply(statVal);
    }

    @Override
    public T visit(final CustomRatioStatVal statVal) {
      return customRatioStatValHandler.apply(statVal);
    }

    @Override
    public T visit(final DebugStatVal statVal) {
      return debugHandler.apply(statVal); }
  }

  /**
   * Collects optional handlers through setters that return the builder for chaining; every field
   * starts null, and null means not configured. build() may write placeholder functions into
   * termSumHandler, slaFieldHandler and defaultHandler, so after build the matching setters throw
   * as already configured.
   */
  final class VisitorBuilder<T> {

    /**
     * Set only through other and its wrappers assertNoneOther, orElse and orElseGet. When it is
     * present, build skips all coverage checks.
     */
    private @Nullable Function<StatisticValue, T> defaultHandler;
    private @Nullable Function<IssueCountStatVal, T> hitCountsHandler;
    private @Nullable Function<IssueTermStatVal, T> termSumHandler;
    private @Nullable Function<FieldSumStatVal, T> fieldSumHandler;
    private @Nullable Function<TimeTrackingSumStatVal, T> timeTrackingSumHandler;
    private @Nullable Function<AggFieldSumStatVal, T> aggFieldSumHandler;
    private @Nullable Function<WorkRatioStatVal, T> workRatioHandler;
    private @Nullable Function<SlaFieldStatVal, T> slaFieldHandler;
    private @Nullable Function<SlaDoneCountStatVal, T> slaDoneCountHandler;
    private @Nullable Function<SlaSuccessCountStatVal, T> slaSuccessCountHandler;
    private @Nullable Function<SlaSuccessPercentStatVal, T> slaSuccessPercentHandler;
    private @Nullable Function<SlaAverageStatVal, T> slaAverageHandler;
    private @Nullable Function<RequestFeedbackAvgStatVal, T> requestFeedbackAvgHandler;
    private @Nullable Function<WorklogStatVal, T> worklogHandler;
    private @Nullable Function<WorklogCountStatVal, T> worklogCountHandler;
    private @Nullable Function<WorklogAttrSumStatVal, T> worklogAttrSumHandler;
    private @Nullable Function<CustomStatVal, T> customStatValHandler;
    private @Nullable Function<CustomRatioStatVal, T> customRatioStatValHandler;
    private @Nullable Function<DebugStatVal, T> debugHandler;

    /**
     * Without a default handler, build demands coverage for each kind, accepting a parent handler
     * or a full set of child handlers in its place, and throws IllegalStateException naming the
     * first uncovered kind. With a default handler it accepts any combination, including no other
     * handlers at all.
     */
    public StatValVisitor<T> build() {
      // Example: a builder with only orElse(0) goes straight to construction, and every visit
      // returns 0. A builder with no default and no hitCount throws at the first check below.
      if (null == defaultHandler) {
        if (null == hitCountsHandler) {
          throw new IllegalStateException("No behavior configured for HitCountStatVal");
        }
        // A missing termSum handler is allowed only when both fieldSum and aggFieldSum are set.
        // timeTrackingSum is not checked, because it then falls back to the required fieldSum.
        if (null == termSumHandler) {
          if (null == fieldSumHandler) {
            throw new IllegalStateException("No behavior configured for FieldSumStatVal");
          }
          if (null == aggFieldSumHandler) {
            throw new IllegalStateException("No behavior configured for AggFieldSumStatVal");
          }
          // This placeholder is not reached through the visitor, since both handlers that would
          // fall back to it are set.
          termSumHandler =
            (sv) -> {
              throw new AssertionError(sv);
            };
        }
        // Kinds with no grouping under a parent handler need their own handler from here on.
        if (null == workRatioHandler) {
          throw new IllegalStateException("No behavior configured for WorkRatioStatVal");
        }
        // These four SLA kinds are checked. Without slaField, a plain SlaFieldStatVal reaches the
        // placeholder below and throws AssertionError when visited.
        if (null == slaFieldHandler) {
          if (null == slaDoneCountHandler) {
            throw new IllegalStateException("No behavior configured for SlaDoneCountStatVal");
          }
          if (null == slaSuccessCountHandler) {
            throw new IllegalStateException("No behavior configured for SlaSuccessCountStatVal");
          }
          if (null == slaSuccessPercentHandler) {
            throw new IllegalStateException(
              "No behavior configured for SlaSuccessPercentStatVal");
          }
          if (null == slaAverageHandler) {
            throw new IllegalStateException("No behavior configured for SlaAverageStatVal");
          }
          slaFieldHandler =
              (sv) -> {
                throw new AssertionError(sv);
              }; }
        // Required without a default, because this kind has no parent handler to fall back to.
        if (null == requestFeedbackAvgHandler) {
          throw new IllegalStateException("No behavior configured for RequestFeedbackAvgStatVal");
        }
        // Only the shared worklog handler is required; worklog counts and attribute sums fall back
        // to it when their own handlers are absent.
        if (null == worklogHandler) {
          throw new IllegalStateException("No behavior configured for WorklogStatVal");
        }
        if (null == customStatValHandler) {
          throw new IllegalStateException("No behavior configured for CustomStatVal");
        }
        if (null == customRatioStatValHandler) {
          throw new IllegalStateException("No behavior configured for CustomRatiosStatVal");
        }
        if (null == debugHandler) {
          throw new IllegalStateException("No behavior configured for DebugStatVal");
        }
        // Every kind dispatched by the visit overloads is covered at this point, so this throwing
        // default is not reached through them. It is set because the constructor needs a non-null
        // default.
        defaultHandler =
          (sv) -> {
            throw new AssertionError(sv);
          };
      }
      // Both branches leave defaultHandler non-null; the assert runs only with assertions enabled.
      assert null != defaultHandler;
      // Handlers still null here are passed through, and the visitor resolves them to their parent
      // handler or the default.
      return new FunctionalVisitor<>(
        defaultHandler,
          hitCountsHandler,
          termSumHandler,
          fieldSumHandler,
          timeTrackingSumHandler,
          aggFieldSumHandler,
          workRatioHandler,
          slaFieldHandler,
          slaDoneCountHandler,
          slaSuccessCountHandler,
          slaSuccessPercentHandler,
          slaAverageHandler,
          requestFeedbackAvgHandler,
          worklogHandler,
          worklogCountHandler,
          worklogAttrSumHandler,
          customStatValHandler,
          customRatioStatValHandler,
          debugHandler
      );
    }

    /**
     * Every setter follows this pattern: it throws IllegalStateException if its slot already holds
     * a handler, otherwise it stores the argument and returns this. Passing null leaves the slot
     * unset, so a later call for the same kind succeeds, and build treats that kind as not
     * configured.
     */
    public VisitorBuilder<T> hitCount(final Function<IssueCountStatVal, T> handler) {
      if (null != hitCountsHandler) {
        throw new IllegalStateException("Behavior already configured for HitCountStatVal");
      }
      hitCountsHandler = handler;
      return this;
    }

    /**
     * A term-sum handler also covers field sums, aggregated field sums and time-tracking sums that
     * have no handler of their own.
     */
    public VisitorBuilder<T> termSum(final Function<IssueTermStatVal, T> handler) {
      if (null != termSumHandler) {
        throw new IllegalStateException("Behavior already configured for TermSumStatVal");
      }
      termSumHandler = handler;
      return this;
    }

    public VisitorBuilder<T> fieldSum(final Function<FieldSumStatVal, T> handler) {
      if (null != fieldSumHandler) {
        throw new IllegalStateException("Behavior already configured for FieldSumStatVal");
      }
      fieldSumHandler = handler;
      return this;
    }

      /**
       * Optional even without a default handler. If it is omitted, time-tracking sums use the
       * field-sum handler, or the term-sum handler when that one is also missing.
       */
      public VisitorBuilder<T> timeTrackingSum(final Function<TimeTrackingSumStatVal, T> handler) {
          if (null != timeTrackingSumHandler) {
              throw new IllegalStateException("Behavior already configured for TimeTrackingSumStatVal");
          }
          timeTrackingSumHandler = handler;
          return this;
      }

    public VisitorBuilder<T> aggFieldSum(final Function<AggFieldSumStatVal, T> handler) {
      if (null != aggFieldSumHandler) {
        throw new IllegalStateException("Behavior already configured for AggFieldSumStatVal");
      }
      aggFieldSumHandler = handler;
      return this;
    }

    public VisitorBuilder<T> workRatio(final Function<WorkRatioStatVal, T> handler) {
      if (null != workRatioHandler) {
        throw new IllegalStateException("Behavior already configured for WorkRatioStatVal");
      }
      workRatioHandler = handler;
      return this;
    }

    /**
     * Covers every SLA kind that lacks its own handler. If it is omitted and there is no default,
     * all four SLA child handlers are required.
     */
    public VisitorBuilder<T> slaField(final Function<SlaFieldStatVal, T> handler) {
      if (null != slaFieldHandler) {
        throw new IllegalStateException("Behavior already configured for SlaFieldStatVal");
      }
      slaFieldHandler = handler;
      return this;
    }

    public VisitorBuilder<T> slaDoneCount(final Function<SlaDoneCountStatVal, T> handler) {
      if (null != slaDoneCountHandler) {
        throw new IllegalStateException("Behavior already configured for SlaDoneCountStatVal");
      }
      slaDoneCountHandler = handler;
      return this;
    }

    public VisitorBuilder<T> slaSuccessCount(final Function<SlaSuccessCountStatVal, T> handler) {
      if (null != slaSuccessCountHandler) {
        throw new IllegalStateException("Behavior already configured for SlaSuccessCountStatVal");
      }
      slaSuccessCountHandler = handler;
      return this;
    }

    public VisitorBuilder<T> slaSuccessPercent(
        final Function<SlaSuccessPercentStatVal, T> handler) {
      if (null != slaSuccessPercentHandler) {
        throw new IllegalStateException("Behavior already configured for SlaSuccessPercentStatVal");
      }
      slaSuccessPercentHandler = handler;
      return this;
    }

    public VisitorBuilder<T> slaAverage(
        final Function<SlaAverageStatVal, T> handler) {
      if (null != slaAverageHandler) {
        throw new IllegalStateException("Behavior already configured for SlaAverageStatVal");
      }
      slaAverageHandler = handler;
      return this;
    }

    /**
     * Configures the RequestFeedbackAvgStatVal slot.
     */
    public VisitorBuilder<T> ratingAvg(final Function<RequestFeedbackAvgStatVal, T> handler) {
      if (null != requestFeedbackAvgHandler) {
        throw new IllegalStateException("Behavior already configured for RequestFeedbackAvgStatVal");
      }
      requestFeedbackAvgHandler = handler;
      return this;
    }

    /**
     * Fallback for worklog counts and attribute sums; required when no default is set.
     */
    public VisitorBuilder<T> worklog(final Function<WorklogStatVal, T> handler) {
      if (null != worklogHandler) {
        throw new IllegalStateException("Behavior already configured for WorklogStatVal");
      }
      worklogHandler = handler;
      return this;
    }

    public VisitorBuilder<T> worklogCount(final Function<WorklogCountStatVal, T> handler) {
      if (null != worklogCountHandler) {
        throw new IllegalStateException("Behavior already configured for WorklogCountStatVal");
      }
      worklogCountHandler = handler;
      return this;
    }

    public VisitorBuilder<T> worklogAttrSum(final Function<WorklogAttrSumStatVal, T> handler) {
      if (null != worklogAttrSumHandler) {
        throw new IllegalStateException("Behavior already configured for WorklogAttrSumStatVal");
      }
      worklogAttrSumHandler = handler;
      return this;
    }

      public VisitorBuilder<T> debugVal(final Function<DebugStatVal, T> handler) {
        if (null != debugHandler) {
          throw new IllegalStateException("Behavior already configured for DebugStatVal");
        }
        debugHandler = handler;
        return this;
      }

    public VisitorBuilder<T> customStatVal(final Function<CustomStatVal, T> handler) {
      if (null != customStatValHandler) {
        throw new IllegalStateException("Behavior already configured for CustomStatVal");
      }
      customStatValHandler = handler;
      return this;
    }

    public VisitorBuilder<T> customRatioStatVal(final Function<CustomRatioStatVal, T> handler) {
      if (null != customRatioStatValHandler) {
        throw new IllegalStateException("Behavior already configured for CustomStatVal");
      }
      customRatioStatValHandler = handler;
      return this;
    }

    /**
     * The single entry point for the catch-all handler. assertNoneOther, orElse and orElseGet all
     * go through it, so only one of the four can be used per builder.
     */
    public VisitorBuilder<T> other(final Function<StatisticValue, T> handler) {
      if (null != defaultHandler) {
        throw new IllegalStateException("Default behavior already configured");
      }
      defaultHandler = handler;
      return this;
    }

    /**
     * Installs a throwing default, which makes build skip its coverage checks. An unhandled kind
     * then fails with AssertionError at visit time instead of IllegalStateException at build time.
     */
    public VisitorBuilder<T> assertNoneOther() {
      return this.other((sv) -> {
        throw new AssertionError(sv);
      });
    }

    /**
     * Every value that reaches the default gets this same object; no copy is made per visit.
     */
    public VisitorBuilder<T> orElse(final T value) {
      return this.other((sv) -> value);
    }

    /**
     * The supplier is called again on each visit that reaches the default, not once at build time.
     */
    public VisitorBuilder<T> orElseGet(final Supplier<T> supplier) {
      return this.other((sv) -> supplier.get());
    }
  }

  /**
   * Each method adapts a Predicate into a Boolean function and forwards it to the wrapped
   * VisitorBuilder, so the same once-only rules and build checks apply. There is no
   * customRatioStatVal method here, so a CustomRatioStatVal can only be covered through other,
   * elseTrue or elseFalse. Without one of them, build throws IllegalStateException.
   */
  final class PredicateBuilder {
    private final VisitorBuilder<Boolean> builder = new VisitorBuilder<>();

    public StatValVisitor<Boolean> build() {
      return builder.build();
    }

    /**
     * predicate::test returns a primitive boolean that is boxed to Boolean, so handlers made here
     * never return null.
     */
    private static <SV> Function<SV, Boolean> make(final Predicate<SV> predicate) {
      return predicate::test;
    }

    public PredicateBuilder hitCount(final Predicate<IssueCountStatVal> predicate) {
      builder.hitCount(make(predicate));
      return this;
    }

    /**
     * The no-argument form accepts every IssueCountStatVal, and the not-form rejects every one;
     * the other kinds below follow the same pattern.
     */
    public PredicateBuilder hitCount() {
      return this.hitCount(x -> true);
    }

    public PredicateBuilder notHitCount() {
      return this.hitCount(x -> false);
    }

    public PredicateBuilder termSum(final Predicate<IssueTermStatVal> predicate) {
      builder.termSum(make(predicate));
      return this;
    }

    public PredicateBuilder termSum() {
      return this.termSum(x -> true);
    }

    public PredicateBuilder notTermSum() {
      return this.termSum(x -> false);
    }

    public PredicateBuilder fieldSum(final Predicate<FieldSumStatVal> predicate) {
      builder.fieldSum(make(predicate));
      return this;
    }

    public PredicateBuilder fieldSum() {
      return this.fieldSum(x -> true);
    }

    public PredicateBuilder notFieldSum() {
      return this.fieldSum(x -> false);
    }

    public PredicateBuilder timeTrackingSum(final Predicate<TimeTrackingSumStatVal> predicate) {
      builder.timeTrackingSum(make(predicate));
      return this;
    }

      public PredicateBuilder timeTrackingSum() {
        return this.timeTrackingSum(x -> true);
      }

      public PredicateBuilder notTimeTrackingSum() {
        return this.timeTrackingSum(x -> false);
      }

    public PredicateBuilder aggFieldSum(final Predicate<AggFieldSumStatVal> predicate) {
      builder.aggFieldSum(make(predicate));
      return this;
    }

    public PredicateBuilder aggFieldSum() {
      return this.aggFieldSum(x -> true);
    }

    public PredicateBuilder notAggFieldSum() {
      return this.aggFieldSum(x -> false);
    }

    public PredicateBuilder workRatio(final Predicate<WorkRatioStatVal> predicate) {
      builder.workRatio(make(predicate));
      return this;
    }

    public PredicateBuilder workRatio() {
      return this.workRatio(x -> true);
    }

    public PredicateBuilder notWorkRatio() {
      return this.workRatio(x -> false);
    }

    public PredicateBuilder slaField(final Predicate<SlaFieldStatVal> consumer) {
      builder.slaField(make(consumer));
      return this;
    }

    public PredicateBuilder slaField() {
      return this.slaField(x -> true);
    }

    public PredicateBuilder notSlaField() {
      return this.slaField(x -> false);
    }

    public PredicateBuilder slaDoneCount(final Predicate<SlaDoneCountStatVal> consumer) {
      builder.slaDoneCount(make(consumer));
      return this;
    }

    public PredicateBuilder slaDoneCount() {
      return this.slaDoneCount(x -> true);
    }

    public PredicateBuilder notSlaDoneCount() {
      return this.slaDoneCount(x -> false);
    }

    public PredicateBuilder slaSuccessCount(final Predicate<SlaSuccessCountStatVal> consumer) {
      builder.slaSuccessCount(make(consumer));
      return this;
    }

    public PredicateBuilder slaSuccessCount() {
      return this.slaSuccessCount(x -> true);
    }

    public PredicateBuilder notSlaSuccessCount() {
      return this.slaSuccessCount(x -> false);
    }

    public PredicateBuilder slaSuccessPercent(final Predicate<SlaSuccessPercentStatVal> consumer) {
      builder.slaSuccessPercent(make(consumer));
      return this;
    }

    public PredicateBuilder slaSuccessPercent() {
      return this.slaSuccessPercent(x -> true);
    }

    public PredicateBuilder notSlaSuccessPercent() {
      return this.slaSuccessPercent(x -> false);
    }

    public PredicateBuilder slaAverage(final Predicate<SlaAverageStatVal> consumer) {
      builder.slaAverage(make(consumer));
      return this;
    }

    public PredicateBuilder slaAverage() {
      return this.slaAverage(x -> true);
    }

    public PredicateBuilder notSlaAverage() {
      return this.slaAverage(x -> false);
    }

    public PredicateBuilder worklog(final Predicate<WorklogStatVal> consumer) {
      builder.worklog(make(consumer));
      return this;
    }

    public PredicateBuilder worklog() {
      return this.worklog(x -> true);
    }

    public PredicateBuilder notWorklog() {
      return this.worklog(x -> false);
    }


    public PredicateBuilder worklogCount(final Predicate<WorklogCountStatVal> consumer) {
      builder.worklogCount(make(consumer));
      return this;
    }

    public PredicateBuilder worklogCount() {
      return this.worklogCount(x -> true);
    }

    public PredicateBuilder notWorklogCount() {
      return this.worklogCount(x -> false);
    }

    public PredicateBuilder worklogAttrSum(final Predicate<WorklogAttrSumStatVal> consumer) {
      builder.worklogAttrSum(make(consumer));
      return this;
    }

    public PredicateBuilder worklogAttrSum() {
      return this.worklogAttrSum(x -> true);
    }

    public PredicateBuilder notWorklogAttrSum() {
      return this.worklogAttrSum(x -> false);
    }

    public PredicateBuilder debugVal(final Predicate<DebugStatVal> consumer) {
      builder.debugVal(make(consumer));
      return this;
    }

    public PredicateBuilder debugVal() {
      return this.debugVal(x -> true);
    }

    public PredicateBuilder notDebugVal() {
      return this.debugVal(x -> false);
    }

    /**
     * Forwards to ratingAvg, so it tests RequestFeedbackAvgStatVal values; only the accepting
     * no-argument form exists for this kind.
     */
    public PredicateBuilder reqFeedback(final Predicate<RequestFeedbackAvgStatVal> consumer) {
      builder.ratingAvg(make(consumer));
      return this;
    }

    public PredicateBuilder reqFeedback() {
      return this.reqFeedback(x -> true);
    }

    public PredicateBuilder customStatVal(final Predicate<CustomStatVal> consumer) {
      builder.customStatVal(make(consumer));
      return this;
    }

    public PredicateBuilder customStatVal() {
      return this.customStatVal(x -> true);
    }

    public PredicateBuilder notCustomStatVal() {
      return this.customStatVal(x -> false);
    }

    /**
     * Gives the answer for every kind not configured otherwise, and turns off the build coverage
     * checks.
     */
    public PredicateBuilder other(final Predicate<StatisticValue> predicate) {
      builder.other(make(predicate));
      return this;
    }

    /**
     * Example: test(b -> b.hitCount().elseFalse()) yields a predicate that is true for
     * IssueCountStatVal values and false for every other kind.
     */
    public PredicateBuilder elseTrue() {
      return this.other(sv -> true);
    }

    public PredicateBuilder elseFalse() {
      return this.other(sv -> false);
    }
  }

  /**
   * Runs the configuration callback on a new builder and builds at once, so a missing or duplicate
   * handler fails here rather than when the returned function is applied. One visitor is shared by
   * every call of the returned function.
   */
  static <T> Function<StatisticValue, T> mapper(final Consumer<VisitorBuilder<T>> consumer) {
    final VisitorBuilder<T> builder = new VisitorBuilder<>();
    consumer.accept(builder);
    final StatValVisitor<T> visitor = builder.build();
    // The returned function passes the built visitor to the value's visit method and returns what
    // that yields.
    return (statVal) -> statVal.visit(visitor);
  }

  /**
   * Builds eagerly in the same way as mapper, but with the Boolean-only PredicateBuilder.
   */
  static Predicate<StatisticValue> test(final Consumer<PredicateBuilder> consumer) {
    final PredicateBuilder builder = new PredicateBuilder();
    consumer.accept(builder);
    final StatValVisitor<Boolean> visitor = builder.build();
    // booleanValue unboxes the visitor's Boolean result into the primitive that the Predicate
    // returns.
    return (statVal) -> statVal.visit(visitor).booleanValue(); }
}
