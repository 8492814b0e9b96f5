/*
 * Collects requests for tallies over indexed issues and their worklog entries, then assembles the
 * collectors that compute them. Each request method, such as hitCount, singleTermField, worklog or
 * filtered, lazily creates and caches a builder or collector, and the collector objects are handed
 * back to the caller as the readers of their results. After all requests are made, the build
 * methods walk the registered builders and combine their collectors into one per-document
 * collector, one aggregate collector and one worklog-entry collector. Filtered builders are
 * registered on the top builder and wrapped with bitsets or entry filters taken from a
 * BitsetCache.
 */
package com.ixderix.rf.collect.tally.impl;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.search.SearchException;
import com.ixderix.rf.collect.common.BitsetCache;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.collect.tally.TalliesOperationBuilder;
import com.ixderix.rf.collect.tally.TallyReader;
import com.ixderix.rf.collect.tally.TallyReadersBuilder;
import com.ixderix.rf.collect.tally.mapper.TallyMapper;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactory;
import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.vals.worklog.WorklogAttrValueMapper;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

class TallyReadersBuilderImpl<T extends TallyMapper> extends ReflectionToString
    implements TallyReadersBuilder, TalliesOperationBuilder<T> {

  /**
   * Shared unchanged with every filtered builder created from this one, so all of them map tallies
   * the same way.
   */
  protected final TallyMapperFactory<T> mapperFactory;
  /**
   * Source of term readers passed down to every collector built here; filtered and debug builders
   * receive this same instance.
   */
  protected final TermReadersFactory readers;

  // public
  public TallyReadersBuilderImpl(TallyMapperFactory<T> mapperFactory, TermReadersFactory readers) {
    this.mapperFactory = mapperFactory;
    this.readers = readers;
  }

  // ---------------------------------------------------------------------------
  // top level aggregators
  // ---------------------------------------------------------------------------

  private @Nullable OffsetHitCountCollector hitCounts;

  /**
   * Created on first request and cached, so every caller shares one counter;
   * buildOffsetDocCollector only adds it when it has been requested.
   */
  @Override
  public final OffsetHitCountCollector hitCount() {
    if (null != hitCounts)
      return hitCounts;
    return hitCounts = new OffsetHitCountCollector();
  }

  // ---------------------------------------------------------------------------
  // operations builders *Term..., *TermField
  // ---------------------------------------------------------------------------

  /**
   * Term counting operations ({@link #countAnyTerm()}, {@link #countTerm(String)}). <br><br>
   *
   * subclasses add number-specific collectors via {@link #addNumberTermCollectors}.
   *
   */
  private static abstract class TermOpsBuilderImpl extends ReflectionToString
      implements TermOpsBuilder {

    /**
     * Name of the index field whose terms this builder counts; used when the term collector is
     * adapted to a per-document collector.
     */
    protected final String luceneField;
    protected final @Nullable Field relevantField;

    /**
     * Stays null until countAnyTerm() is called, which keeps the any-term counter out of the built
     * collector.
     */
    private @Nullable OffsetHitCountCollector countAnyTerm;
    /**
     * Insertion-ordered, so per-term sub-collectors are built in the order the terms were first
     * requested.
     */
    private @Nullable Map<@NonNull String, @NonNull OffsetHitCountCollector> countTerm;

    TermOpsBuilderImpl(String luceneField, @Nullable Field relevantField) {
      this.luceneField = luceneField;
      this.relevantField = relevantField;
    }

    @Override
    public final OffsetHitCountCollector countAnyTerm() {
      if (null != countAnyTerm)
        return countAnyTerm;
      return countAnyTerm = new OffsetHitCountCollector();
    }

    /**
     * Asking twice for the same term returns the same counter rather than counting it twice.
     */
    @Override
    public final OffsetHitCountCollector countTerm(String term) {
      return countTerm().computeIfAbsent(term, t -> new OffsetHitCountCollector());
    }

    private final Map<@NonNull String, @NonNull OffsetHitCountCollector> countTerm() {
      if (null != countTerm)
        return countTerm;
      return countTerm = new LinkedHashMap<>();
    }

    // ---------------------------------------------------------------------------
    // make
    // ---------------------------------------------------------------------------

    protected final OffsetTermCollector makeTermCollector(TermReadersFactory readers) {
      final List<@NonNull OffsetTermCollector> termCollectors = new ArrayList<>();
      if (null != countAnyTerm) {
        // A null term is what distinguishes the any-term counter from the per-term counters built
        // below.
        final OffsetTermCollector collector = new OffsetTermCountCollector(null, countAnyTerm);
        termCollectors.add(collector);
      }

      if (null != countTerm) {
        countTerm.forEach((countedTerm, countCollector) -> {
          final OffsetTermCollector collector =
              new OffsetTermCountCollector(countedTerm, countCollector);
          termCollectors.add(collector);
        });
      }
      addNumberTermCollectors(termCollectors, readers);
      // The merged result is unwrapped directly, so at least one operation is expected to have
      // been requested on this field.
      return OffsetTermCollector.all(termCollectors).get();
    }

    protected abstract void addNumberTermCollectors(
        List<@NonNull OffsetTermCollector> subCollectors, TermReadersFactory readers);
  }

  // ---------------------------------------------------------------------------

  private static class TermFieldBuilderImpl extends TermOpsBuilderImpl
      implements TermFieldBuilder {
    /**
     * Set together with toNumberFunc in numberTerm(); numberField being non-null implies
     * toNumberFunc is set.
     */
    protected @Nullable NumberFieldBuilderImpl numberField;
    protected @Nullable Function<String, ? extends @Nullable Number> toNumberFunc;

    public TermFieldBuilderImpl(String luceneField, @Nullable Field relevantField) {
      super(luceneField, relevantField);
    }

    /**
     * Only the first call stores its conversion function; later calls return the cached builder
     * and their function is not used.
     */
    @Override
    public final NumberFieldBuilder numberTerm(Function<String, ? extends @Nullable Number> fn) {
      final NumberFieldBuilderImpl cached = numberField;
      if (null != cached)
        return cached;
      // Assigned before numberField so that, once numberField is visible as non-null,
      // Utils.nn(toNumberFunc) cannot fail.
      toNumberFunc = fn;
      return numberField = new NumberFieldBuilderImpl();
    }

    @Override
    protected final void addNumberTermCollectors(List<@NonNull OffsetTermCollector> subCollectors,
        TermReadersFactory readers) {
      // Adds a number collector only when numberTerm() was requested; its numeric results are fed
      // by converting each term with toNumberFunc.
      if (null != numberField) {
        final var collector =
            numberField.makeNumberCollector(readers).toTermCollector(Utils.nn(toNumberFunc));
        subCollectors.add(collector);
      }
    }

    // ---------------------------------------------------------------------------
    // make
    // ---------------------------------------------------------------------------

    public OffsetDocCollector makeDocTermCollector(TermReadersFactory readers) {
      // Per-document path: the merged term collector is adapted to read luceneField for each
      // document.
      final OffsetTermCollector termCollector = makeTermCollector(readers);
      return termCollector.toDocCollector(luceneField, relevantField, readers);
    }

    /**
     * Aggregate path, kept apart from the per-document one; present only when numberTerm() was
     * called and its sigma builder produced at least one collector.
     */
    public Optional<OffsetDocCollector> makeAggDocCollector(TermReadersFactory termReaders) {
      return Optional.ofNullable(numberField)
          .flatMap(t -> t.makeAggCollector(Utils.nn(toNumberFunc)))
          .map(tc -> tc.toDocCollector(luceneField, relevantField, termReaders));
    }
  }

  // ---------------------------------------------------------------------------
  // scope totals and types builders
  // ---------------------------------------------------------------------------

  private static class NumberTotalsBuilderImpl extends ReflectionToString
      implements NumberTotalsBuilder {
    /**
     * When set, sum() is reported through nullIfZeroCount against the count this supplier returns;
     * worklog attributes pass their entry counter here.
     */
    protected final @Nullable Supplier<@NonNull OffsetHitCountCollector> countSupplier;

    protected @Nullable OffsetNumberSumCollector sum;
    protected @Nullable OffsetNumberMinCollector min;
    protected @Nullable OffsetNumberMaxCollector max;
    /**
     * Counts values that are present, built as an OffsetNumbersCountCollector without a second
     * counter.
     */
    protected @Nullable OffsetHitCountCollector hasValueCount;
    protected @Nullable OffsetHitCountCollector negativeCount;

    /**
     * Child builder for the positive values only; it is itself clamped, so its own positive()
     * returns itself.
     */
    protected @Nullable NumberTotalsBuilderImpl positive;
    /**
     * True for the positive child; such a builder must not be asked for negativeCount() and never
     * creates another positive child.
     */
    protected boolean positiveClamped;

    /**
     * Can differ from sum: with a countSupplier it wraps the sum collector, while sum stays the
     * raw collector that addNumberCollectors adds.
     */
    protected @Nullable TallyReader sumReader;

    // ---------------------------------------------------------------------------
    // public
    // ---------------------------------------------------------------------------

    public NumberTotalsBuilderImpl() {
      this(false, null);
    }

    // ---------------------------------------------------------------------------
    // protected
    // ---------------------------------------------------------------------------

    protected NumberTotalsBuilderImpl(boolean positiveClamped,
        @Nullable Supplier<@NonNull OffsetHitCountCollector> countSupplier) {
      this.positiveClamped = positiveClamped;
      this.countSupplier = countSupplier;
    }

    @Override
    public final TallyReader sum() {
      if (null != sumReader)
        return sumReader;

      // sum and sumReader are set together, so sum must still be unset whenever sumReader is.
      assert null == sum : this;
      if (null != countSupplier) {
        return sumReader =
            TallyReader.nullIfZeroCount(sum = new OffsetNumberSumCollector(), countSupplier.get());

      } else {
        final OffsetNumberSumCollector c = new OffsetNumberSumCollector();
        sum = c;
        return sumReader = c;
      }
    }

    @Override
    public final TallyReader min() {
      if (null != min)
        return min;
      return min = new OffsetNumberMinCollector();
    }

    @Override
    public final TallyReader max() {
      if (null != max)
        return max;
      return max = new OffsetNumberMaxCollector();
    }

    @Override
    public final TallyReader hasValueCount() {
      if (null != hasValueCount)
        return hasValueCount;
      return hasValueCount = new OffsetHitCountCollector();
    }

    @Override
    public final TallyReader negativeCount() {
      // A clamped builder only sees positive values, so a negative count cannot be asked of it.
      if (positiveClamped)
        throw new AssertionError(this);

      if (null != negativeCount)
        return negativeCount;
      return negativeCount = new OffsetHitCountCollector();
    }

    @Override
    public NumberTotalsBuilder positive() {
      if (positiveClamped)
        return this;

      if (null != positive)
        return positive;
      return positive = new NumberTotalsBuilderImpl(true, countSupplier);
    }

    // ---------------------------------------------------------------------------
    // make
    // ---------------------------------------------------------------------------

    protected final OffsetNumberCollector makeNumberCollector(TermReadersFactory readers) {
      // Throws when no operation was requested on this builder, including a positive() child that
      // was created but never used.
      final List<@NonNull OffsetNumberCollector> subCollectors = new ArrayList<>();
      addNumberCollectors(subCollectors, readers);
      return OffsetNumberCollector.all(subCollectors).orElseThrow(() -> new AssertionError(
          this + " -?-> " + subCollectors));
    }

    protected void addNumberCollectors(List<@NonNull OffsetNumberCollector> subCollectors,
        TermReadersFactory readers) {
      // Min, sum and max collectors are themselves the readers handed out, so they are added
      // directly.
      Stream.of(sum, min, max).filter(Objects::nonNull).map(Utils::nn).forEach(subCollectors::add);

      if (null != hasValueCount) {
        subCollectors.add(new OffsetNumbersCountCollector(hasValueCount, null));
      }

      if (positiveClamped) {
        assert null == positive : this;
        assert null == negativeCount : this;
      } else {
        // Negative values are counted by the same wrapper that feeds positive values to the child,
        // so one pass splits the numbers; without a positive child a plain negative counter is
        // used.
        if (null != positive) {
          final var positiveColector = positive.makeNumberCollector(readers);
          subCollectors.add(new OffsetPositiveNumbersCollector(positiveColector, negativeCount));
        } else {
          if (null != negativeCount) {
            subCollectors.add(new OffsetNegativeNumbersCountCollector(negativeCount));
          }
        }
      }
    }
  }

  // ---------------------------------------------------------------------------

  private static class NumberFieldSigmaBuilderImpl extends ReflectionToString
      implements NumberFieldSigmaBuilder {
    /**
     * Sigma readers add the parent's per-document result to a separate aggregate result built by
     * the parent's makeAggCollector.
     */
    private final NumberFieldTotalsBuilderImpl parent;

    private @Nullable TallyReader sumReader;
    private @Nullable TallyReader posReader;
    private @Nullable TallyReader negReader;

    protected @Nullable OffsetNumberSumCollector sum;
    protected @Nullable OffsetNumberSumCollector positiveSum;
    protected @Nullable OffsetHitCountCollector negativeCount;

    protected NumberFieldSigmaBuilderImpl(NumberFieldTotalsBuilderImpl parent) {
      this.parent = parent;
      // Sigma needs the parent's negativeCount(), which a clamped builder rejects.
      assert !parent.positiveClamped : this;
    }

    @Override
    public @NonNull TallyReader sum() {
      if (null != sumReader)
        return sumReader;

      assert null == sum : this;
      // Also requests parent.sum(), so the per-document sum is collected whenever the sigma sum is
      // read.
      return sumReader = TallyReader.sum(parent.sum(), sum = new OffsetNumberSumCollector());
    }

    @Override
    public @NonNull TallyReader positiveSum() {
      if (null != posReader)
        return posReader;

      assert null == positiveSum : this;
      // Requests the parent's positive child and its sum, so both get built alongside this sigma
      // collector.
      return posReader = TallyReader.sum(parent.positive().sum(),
          positiveSum = new OffsetNumberSumCollector());
    }

    @Override
    public TallyReader negativeCount() {
      if (null != negReader)
        return negReader;

      assert null == negReader : this;
      // Requests parent.negativeCount() as well; the reader returns the per-document count plus
      // the aggregate count.
      return negReader = TallyReader.sum(parent.negativeCount(),
          negativeCount = new OffsetHitCountCollector());
    }
  }

  // ---------------------------------------------------------------------------

  private static class NumberFieldTotalsBuilderImpl extends NumberTotalsBuilderImpl
      implements NumberFieldTotalsBuilder {

    private @Nullable NumberFieldSigmaBuilderImpl sigma;

    public NumberFieldTotalsBuilderImpl() {
      this(false);
    }

    protected NumberFieldTotalsBuilderImpl(boolean positiveClamped) {
      // No count supplier is passed, so sums on field totals are never wrapped by nullIfZeroCount.
      super(positiveClamped, null);
    }

    @Override
    public NumberFieldSigmaBuilder sigma() {
      if (null != sigma)
        return sigma;
      return sigma = new NumberFieldSigmaBuilderImpl(this);
    }

    @Override
    public NumberTotalsBuilder positive() {
      if (positiveClamped)
        return this;

      if (null != positive)
        return positive;
      return positive = new NumberFieldTotalsBuilderImpl(true);
    }

    // ---------------------------------------------------------------------------
    // make
    // ---------------------------------------------------------------------------

    public Optional<OffsetTermCollector> makeAggCollector(
        Function<String, ? extends @Nullable Number> numberFunc) {

      // Only unclamped builders may carry sigma, since its constructor asserts that.
      assert !positiveClamped || null == sigma : this;
      // Returns empty when sigma was never requested or none of its sums or counts were asked for;
      // otherwise the sigma collectors are merged, like addNumberCollectors, into a term collector
      // using numberFunc.
      return Optional.ofNullable(sigma).flatMap(builder -> {
        final OffsetNumberSumCollector allSigma = builder.sum;
        final OffsetNumberSumCollector posSigma = builder.positiveSum;
        final OffsetHitCountCollector negCount = builder.negativeCount;

        final List<@NonNull OffsetNumberCollector> subCollectors = new ArrayList<>();
        if (null != allSigma) {
          subCollectors.add(allSigma);
        }

        if (null != posSigma) {
          // The negative count rides on the positive-sum wrapper when both exist, so each value is
          // tested once.
          subCollectors.add(new OffsetPositiveNumbersCollector(posSigma, negCount));
        } else if (null != negCount) {
          subCollectors.add(new OffsetNegativeNumbersCountCollector(negCount));
        }

        return OffsetNumberCollector.all(subCollectors);
      }).map(nc -> nc.toTermCollector(numberFunc));
    }
  }

  private static class NumberOpsBuilderImpl extends NumberTotalsBuilderImpl
      implements NumberOpsBuilder {
    /**
     * One totals builder per default value; keys use Number.equals, so for example Integer 1 and
     * Double 1.0 get separate builders.
     */
    private final Map<@NonNull Number, @NonNull NumberTotalsBuilderImpl> defaults =
        new LinkedHashMap<>();

    public NumberOpsBuilderImpl(
        @Nullable final Supplier<@NonNull OffsetHitCountCollector> countSupplier) {
      super(false, countSupplier);
    }

    @Override
    public NumberTotalsBuilder ifMissing(Number defaultValue) {
      // Default builders have no count supplier, so their sums are not wrapped by nullIfZeroCount.
      return defaults.computeIfAbsent(defaultValue, dv -> new NumberTotalsBuilderImpl());
    }

    // ---------------------------------------------------------------------------
    // make
    // ---------------------------------------------------------------------------

    @Override
    protected void addNumberCollectors(List<@NonNull OffsetNumberCollector> subCollectors,
        TermReadersFactory readers) {
      // The plain totals come first, then one collector per default value, each told which value
      // to use when the number is absent.
      super.addNumberCollectors(subCollectors, readers);

      defaults.forEach((defaultValue, builder) -> {
        OffsetNumberCollector subCollector = builder.makeNumberCollector(readers);
        subCollectors.add(subCollector.withDefaultValue(defaultValue));
      });
    }
  }


  // ---------------------------------------------------------------------------
  // field value operations
  // ---------------------------------------------------------------------------

  private static class NumberFieldBuilderImpl extends NumberFieldTotalsBuilderImpl
      implements NumberFieldBuilder {

    /**
     * Holds full field builders, so operations chained after ifMissing can include further
     * defaults and arithmetic.
     */
    public Map<@NonNull Number, @NonNull NumberFieldBuilderImpl> defaults = new LinkedHashMap<>();
    /**
     * A list, so each plus, minus or constant call adds a new operation even when its arguments
     * repeat.
     */
    public List<@NonNull NumberTotalsBuilderImpl> operations = new ArrayList<>();

    public NumberFieldBuilderImpl() {
      super();
    }

    @Override
    public NumberFieldBuilder ifMissing(Number defaultVal) {
      return defaults.computeIfAbsent(defaultVal, dv -> new NumberFieldBuilderImpl());
    }

    @Override
    public NumberTotalsBuilder plus(String luceneField, @Nullable Field relevantField,
        Function<String, ? extends @Nullable Number> termNumberFunc, @Nullable Number defaultValue,
        boolean strictlyBinary) {
      // Results are computed in double: a value of 5 plus a term value of 3 gives 8.0.
      final NumberFieldBinaryOpBuilder op = new NumberFieldBinaryOpBuilder(luceneField,
          relevantField, termNumberFunc, defaultValue, strictlyBinary,
          (a, b) -> a.doubleValue() + b.doubleValue());
      operations.add(op);
      return op;
    }

    @Override
    public NumberTotalsBuilder minus(String luceneField, @Nullable Field relevantField,
        Function<String, ? extends @Nullable Number> termNumberFunc, @Nullable Number defaultValue,
        boolean strictlyBinary) {
      final NumberFieldBinaryOpBuilder op = new NumberFieldBinaryOpBuilder(luceneField,
          relevantField, termNumberFunc, defaultValue, strictlyBinary,
          (a, b) -> a.doubleValue() - b.doubleValue());
      operations.add(op);
      return op;
    }

    @Override
    public NumberTotalsBuilder minusConstant(Number constant) {
      // Subtracts the constant from the value: a value of 3 with constant 10 gives -7.0.
      final NumberFieldUnaryOperationOpBuilder op =
          new NumberFieldUnaryOperationOpBuilder(a -> a.doubleValue() - constant.doubleValue());
      operations.add(op);
      return op;
    }

    @Override
    public NumberTotalsBuilder subtractFromConstant(Number constant) {
      // Reverses minusConstant's order: constant 10 minus a value of 3 gives 7.0.
      final NumberFieldUnaryOperationOpBuilder op =
          new NumberFieldUnaryOperationOpBuilder(a -> constant.doubleValue() - a.doubleValue());
      operations.add(op);
      return op;
    }

    // ---------------------------------------------------------------------------
    // make
    // ---------------------------------------------------------------------------

    @Override
    protected void addNumberCollectors(List<@NonNull OffsetNumberCollector> subCollectors,
        TermReadersFactory readers) {
      // Order of sub-collectors is the inherited totals, then default-value variants, then
      // arithmetic operations in the order they were added.
      super.addNumberCollectors(subCollectors, readers);

      defaults.forEach((defaultValue, builder) -> {
        OffsetNumberCollector subCollector = builder.makeNumberCollector(readers);
        subCollectors.add(subCollector.withDefaultValue(defaultValue));
      });

      operations.forEach(op -> {
        // The operation builder's own totals, such as sum or min, are applied to the computed
        // result rather than to the raw value.
        final OffsetNumberCollector operandCollector = op.makeNumberCollector(readers);

        final OffsetNumberCollector subCollector;
        // Dispatch is by concrete builder type; only the two operation builders created in this
        // class are accepted.
        if (op instanceof NumberFieldBinaryOpBuilder) {
          final NumberFieldBinaryOpBuilder bOp = (NumberFieldBinaryOpBuilder) op;
          subCollector = new OffsetNumberTermOpCollector(operandCollector, bOp.operator,
              bOp.luceneField, bOp.relevantField, bOp.termNumberFunc, bOp.defaultOperand,
              bOp.strictlyBinary, readers);
        } else if (op instanceof NumberFieldUnaryOperationOpBuilder) {
          final NumberFieldUnaryOperationOpBuilder uOp =
              (NumberFieldUnaryOperationOpBuilder) op;
          subCollector =
              new OffsetNumberTermOpCollectorUnary(operandCollector, uOp.operator, readers);
        } else {
          throw new AssertionError("Unsupported operator :" + op);
        }
        subCollectors.add(subCollector);
      });
    }
  }

  /**
   * Records the second operand's field, its term conversion, the default to use when it is missing
   * and the strictlyBinary flag, all handed unchanged to OffsetNumberTermOpCollector.
   */
  private static class NumberFieldBinaryOpBuilder extends NumberTotalsBuilderImpl {
    public final String luceneField;
    public final @Nullable Field relevantField;
    public final Function<String, ? extends @Nullable Number> termNumberFunc;
    public final @Nullable Number defaultOperand;
    public final boolean strictlyBinary;
    public final BinaryOperator<Number> operator;

    public NumberFieldBinaryOpBuilder(String luceneField, @Nullable Field relevantField,
        Function<String, ? extends @Nullable Number> termNumberFunc,
        @Nullable Number defaultValue, boolean strictlyBinary,
        BinaryOperator<Number> operation) {
      this.luceneField = luceneField;
      this.relevantField = relevantField;
      this.termNumberFunc = termNumberFunc;
      this.defaultOperand = defaultValue;
      this.strictlyBinary = strictlyBinary;
      this.operator = operation;
    }
  }

  /**
   * Holds only the unary function; the operand is the field value itself.
   */
  private static class NumberFieldUnaryOperationOpBuilder extends NumberTotalsBuilderImpl {

    public final UnaryOperator<Number> operator;

    private NumberFieldUnaryOperationOpBuilder(UnaryOperator<Number> operator) {
      this.operator = operator;
    }
  }

  // ---------------------------------------------------------------------------
  // worklog
  // ---------------------------------------------------------------------------

  private static class WorklogReadersBuilderImpl extends ReflectionToString
      implements WorklogReadersBuilder {

    private @Nullable OffsetHitCountCollector count = null;
    /**
     * Keyed by attribute mapper in a HashMap, so the order of the built attribute collectors
     * follows hashing rather than request order.
     */
    private final Map<@NonNull WorklogAttrValueMapper, @NonNull NumberOpsBuilderImpl> attrs =
        new HashMap<>();

    public WorklogReadersBuilderImpl() {
    }

    @Override
    public OffsetHitCountCollector entryCount() {
      if (null != count)
        return count;
      return count = new OffsetHitCountCollector();
    }

    @Override
    public NumberOpsBuilder attr(WorklogAttrValueMapper mapper) {
      // Each attribute builder reports its sum against this builder's entry counter, creating that
      // counter on demand.
      return attrs.computeIfAbsent(mapper, m -> new NumberOpsBuilderImpl(this::entryCount));
    }

    // ---------------------------------------------------------------------------
    // make
    // ---------------------------------------------------------------------------

    public List<@NonNull OffsetEntryCollector> makeEntryCollectors(TermReadersFactory readers) {
      // The entry counter is only present if entryCount() was called, directly or through an
      // attribute sum.
      final OffsetEntryCollector logsCount =
          Optional.ofNullable(count).map(OffsetHitCountCollector::toEntryCollector).orElse(null);

      if (attrs.isEmpty()) {
        // Shortcut when no attribute was requested; the returned list is read-only, and the caller
        // copies it with addAll.
        return (null != logsCount) ? Collections.singletonList(logsCount) : Collections.emptyList();
      }

      final List<@NonNull OffsetEntryCollector> collectors = new ArrayList<>();
      if (null != logsCount) {
        collectors.add(logsCount);
      }

      attrs.forEach((mapper, builder) -> {
        // Each attribute must have had at least one operation requested, else makeNumberCollector
        // throws.
        final var c = builder.makeNumberCollector(readers).toEntryCollector(mapper);
        collectors.add(c);
      });

      return collectors;
    }
  }

  // ---------------------------------------------------------------------------
  // master builder
  // ---------------------------------------------------------------------------

  private final Map<@NonNull String, TermFieldBuilderImpl> singleTermFields = new LinkedHashMap<>();

  /**
   * Created on the first worklog() call; buildOffsetEntryCollector skips worklog collectors while
   * it is null.
   */
  private @Nullable WorklogReadersBuilderImpl worklogBuilder = null;

  /**
   * Keyed by the filter clauses, so equal filters share one builder; nested filters are also
   * stored here on the top builder.
   */
  private final Map<@NonNull SplitClauseUnion, @NonNull FilteredTallyReadersBuilder> filteredBuilders =
      new LinkedHashMap<>();

  /**
   * A separate unfiltered builder whose term fields are read through the debug worklog terms
   * reader instead of the normal per-document path.
   */
  private @Nullable TallyReadersBuilderImpl<T> debugWorklogIndexBuilder;

  /**
   * Non-static so that filtered() can register intersected filters on the enclosing builder
   * instead of nesting them.
   */
  final private class FilteredTallyReadersBuilder extends TallyReadersBuilderImpl<T> {

    protected final SplitClauseUnion filterSplitClauses;

    protected FilteredTallyReadersBuilder(SplitClauseUnion filterSplitClauses) {
      super(TallyReadersBuilderImpl.this.mapperFactory, TallyReadersBuilderImpl.this.readers);
      this.filterSplitClauses = filterSplitClauses;
    }

    @Override
    public TallyReadersBuilder filtered(SplitClauseUnion extraSplitClauses) {
      if (extraSplitClauses.isEmpty())
        return this;
      // Filtering twice intersects the clauses: filtered(A).filtered(B) returns the top builder's
      // filtered(A ∩ B), so this builder's own filter map always stays empty.
      return TallyReadersBuilderImpl.this.filtered(
          QueryHelper.intersection(filterSplitClauses, extraSplitClauses));
    }

    @Override
    public @Nullable OffsetDocCollector buildOffsetDocCollector(BitsetCache bitsetCache)
        throws SearchException {
      // With worklog clauses in the filter, issue values are collected per entry in
      // buildOffsetEntryCollector instead, so the per-document path returns nothing.
      if (filterSplitClauses.hasWorklogClauses())
        return null;
      return super.buildOffsetDocCollector(bitsetCache);
    }

    @Override
    public @Nullable OffsetDocAggCollector buildOffsetDocAggCollector(BitsetCache bitsetCache)
        throws SearchException {
      if (filterSplitClauses.hasWorklogClauses())
        return null;
      return super.buildOffsetDocAggCollector(bitsetCache);
    }

    @Override
    public @Nullable OffsetEntryCollector buildOffsetEntryCollector(BitsetCache bitsetCache)
        throws SearchException {
      final OffsetEntryCollector worklogValuesCollector =
          super.buildOffsetEntryCollector(bitsetCache);
      if (!filterSplitClauses.hasWorklogClauses())
        return worklogValuesCollector;

      // Calls the inherited method directly to skip the override that returns null; aggregate
      // collectors are not supported together with worklog clauses.
      final OffsetDocAggCollector issueValAggCollector =
          super.buildOffsetDocAggCollector(bitsetCache);
      if (null != issueValAggCollector)
        throw new AssertionError(this);

      // Also bypasses the null-returning override to get the issue-level collectors that must be
      // applied per matching entry.
      final OffsetDocCollector issueValuesCollector = super.buildOffsetDocCollector(bitsetCache);
      if (null == issueValuesCollector)
        return worklogValuesCollector;

      final IssueEntriesFilter issueEntriesFilter =
          bitsetCache.getIssueEntriesFilter(filterSplitClauses);
      assert IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES != issueEntriesFilter : this;

      // No issue or entry matches, so only the worklog values are kept and the issue values are
      // dropped.
      if (IssueEntriesFilter.NO_ISSUES_NO_ENTRIES == issueEntriesFilter) {
        return worklogValuesCollector;
      }

      // Turns issue-level values into entry-level ones limited by the worklog filter.
      final OffsetEntryCollector filteredIssueValues =
          OffsetDocCollector.filtered(issueEntriesFilter, issueValuesCollector);

      // Either collector may be null; the non-null ones are merged into one entry collector.
      return Stream.of(worklogValuesCollector, filteredIssueValues).filter(Objects::nonNull)
          .map(Utils::<OffsetEntryCollector>nn)
          .collect(Collectors.collectingAndThen(Collectors.toList(), OffsetEntryCollector::all));
    }
  }

  // builders

  @Override
  public final TermFieldBuilder singleTermField(String luceneField, @Nullable Field relevantField) {
    // compute keeps the first builder for a field, so repeated requests share it and all their
    // counters.
    return singleTermFields.compute(luceneField, (luceneFieldName, existingBuilder) -> {
      if (Objects.isNull(existingBuilder)) {
        return new TermFieldBuilderImpl(luceneField, relevantField);
      }

      // A second request for the same index field must name the same issue field as the first.
      assert Objects.equals(relevantField, existingBuilder.relevantField) : relevantField
          + " !@ " + existingBuilder;
      return existingBuilder;
    });
  }

  @Override
  public final WorklogReadersBuilder worklog() {

    if (null != worklogBuilder)
      return worklogBuilder;
    return worklogBuilder = new WorklogReadersBuilderImpl();
  }

  // ---------------------------------------------------------------------------
  // filtered builders
  // ---------------------------------------------------------------------------

  @Override
  public TallyReadersBuilder filtered(SplitClauseUnion filterSplitClauses) {
    // An empty filter means no restriction, so requests go straight into this builder.
    if (filterSplitClauses.isEmpty())
      return this;

    return filteredBuilders.computeIfAbsent(filterSplitClauses, FilteredTallyReadersBuilder::new);
  }

  @Override
  public TallyReadersBuilder debugWorklogIndexField() {
    if (null != debugWorklogIndexBuilder)
      return debugWorklogIndexBuilder;
    // Shares this builder's mapper factory and readers but is never filtered itself.
    return debugWorklogIndexBuilder = new TallyReadersBuilderImpl<>(mapperFactory, readers);
  }

  // ---------------------------------------------------------------------------
  // make collectors
  // ---------------------------------------------------------------------------

  @Override
  public @Nullable OffsetDocCollector buildOffsetDocCollector(BitsetCache bitsetCache)
      throws SearchException {
    // Order is hit count, term fields, debug fields, then filtered builders.
    final List<@NonNull OffsetDocCollector> collectors = new ArrayList<>();
    if (null != hitCounts) {
      collectors.add(hitCounts.toDocCollector());
    }

    for (TermFieldBuilderImpl builder : singleTermFields.values()) {
      collectors.add(builder.makeDocTermCollector(readers));
    }

    if (null != debugWorklogIndexBuilder) {
      addDebugWorklogIndexCollector(collectors, debugWorklogIndexBuilder);
    }

    for (FilteredTallyReadersBuilder builder : filteredBuilders.values()) {
      final OffsetDocCollector unfiltered = builder.buildOffsetDocCollector(bitsetCache);
      // A filtered builder yields null when it has no per-document requests or its filter holds
      // worklog clauses.
      if (null == unfiltered)
        continue;

      // Empty bitsets are dropped, since no document could match; otherwise the filtered builder's
      // collector only sees documents in the bitset.
      bitsetCache.optNonEmptyBitset(builder.filterSplitClauses)
          .map(bitset -> OffsetDocCollector.filtered(bitset, unfiltered)).ifPresent(collectors::add);
    }

    // Null when nothing was requested.
    return OffsetDocCollector.all(collectors).orElse(null);
  }

  @Override
  public @Nullable OffsetDocAggCollector buildOffsetDocAggCollector(BitsetCache bitsetCache)
      throws SearchException {
    final List<@NonNull OffsetDocCollector> aggTerms = new ArrayList<>();
    for (TermFieldBuilderImpl builder : singleTermFields.values()) {
      builder.makeAggDocCollector(readers).ifPresent(aggTerms::add);
    }

    final List<@NonNull OffsetDocAggCollector> collectors = new ArrayList<>();
    OffsetDocCollector.all(aggTerms).map(OffsetDocAggCollector::adapt).ifPresent(collectors::add);

    for (FilteredTallyReadersBuilder builder : filteredBuilders.values()) {
      // Passing null is possible because a filtered builder's own filter map is always empty and
      // its build never reaches the cache.
      final OffsetDocAggCollector unfiltered = builder.buildOffsetDocAggCollector(null);
      if (null == unfiltered)
        continue;

      // Only filters with a non-empty bitset contribute.
      bitsetCache.optNonEmptyBitset(builder.filterSplitClauses).map(unfiltered::filtered).ifPresent(collectors::add);
    }

    return OffsetDocAggCollector.all(collectors);
  }

  @Override
  public @Nullable OffsetEntryCollector buildOffsetEntryCollector(BitsetCache bitsetCache)
      throws SearchException {
    final List<@NonNull OffsetEntryCollector> collectors = new ArrayList<>();

    if (null != worklogBuilder) {
      // Worklog entry counts and attribute collectors come first, then each filtered builder's
      // collectors.
      collectors.addAll(worklogBuilder.makeEntryCollectors(readers));
    }

    for (FilteredTallyReadersBuilder builder : filteredBuilders.values()) {
      final OffsetEntryCollector unfiltered = builder.buildOffsetEntryCollector(bitsetCache);
      if (null == unfiltered)
        continue;

      // Timed and tagged with the builder so filter cost appears in performance output.
      Perf.runStr("makeOffsetEntryCollector", () -> {
        Perf.tagFormat("Filtered builder: %s", builder);

        final IssueEntriesFilter f = bitsetCache.getIssueEntriesFilter(builder.filterSplitClauses);
        // The filtered builder's collector is limited to the entries the filter allows and is left
        // out when filtered returns nothing.
        OffsetEntryCollector.filtered(unfiltered, f).ifPresent(collectors::add);
      });
    }

    return OffsetEntryCollector.all(collectors);
  }

  @Override
  public final TallyMapperFactory<T> getTallyMapperFactory() {
    // Filtered builders share the same factory as this one.
    return mapperFactory;
  }

  // ---------------------------------------------------------------------------
  // debug helpers
  // ---------------------------------------------------------------------------

  private void addDebugWorklogIndexCollector(List<@NonNull OffsetDocCollector> collectors,
      TallyReadersBuilderImpl<T> builder) {
    // The debug builder may only hold term-field requests; hit counts, filters and nested debug
    // builders are not expected.
    assert builder.filteredBuilders.isEmpty() : builder;
    assert null == builder.hitCounts : builder;
    assert null == builder.debugWorklogIndexBuilder : builder;

    if (builder.singleTermFields.isEmpty())
      return;

    final Map<@NonNull String, @NonNull OffsetTermCollector> termCollectors = new HashMap<>();
    builder.singleTermFields.forEach((luceneField, subBuilder) -> {

      // Aggregate (sigma) requests are not supported on debug fields.
      assert !subBuilder.makeAggDocCollector(readers).isPresent() : subBuilder;

      // Each index field keeps its own merged term collector, matched by field name to the debug
      // reader.
      termCollectors.put(luceneField, subBuilder.makeTermCollector(readers));
    });

    if (termCollectors.isEmpty())
      throw new AssertionError(builder.singleTermFields);

    // debug mode: access field readers directly
    final DebugWorklogTermsReader reader =
        readers.debugWorklogTermsReader(termCollectors.keySet());

    // The adapter feeds terms from the debug reader into the matching term collectors.
    collectors.add(new DebugTermsReaderOffsetDocCollectorAdapter(termCollectors, reader));
  }

}
