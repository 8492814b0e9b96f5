/*
 * Collects the filters active for one request (static filters, smart filter clauses, dynamic
 * option, text, number and date filters, and a custom JQL text) and turns them into combined
 * queries. A Builder gathers the inputs and skips empty ones, and build hands them to the private
 * constructor. The constructor copies them into read-only collections, then derives three values
 * in a fixed order: the per-filter quick filter clauses, their split-clause union, and a single
 * JQL clause, each reading the clause list built first. Clauses are joined by union in inclusive
 * mode and by intersection or AND otherwise. Localized details for the dynamic filters are built
 * on first request and then reused.
 */
package com.ixderix.rf.filters;

import com.atlassian.query.clause.Clause;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.config.filters.quick.SmartFilterClause;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.quick.StaticFilter;
import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.filters.date.DynamicFilterDateHandler;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.filters.number.DynamicFilterNumberHandler;
import com.ixderix.rf.filters.options.FilterMatchMode;
import com.ixderix.rf.filters.options.handlers.DynamicFilterOptionsHandler;
import com.ixderix.rf.filters.text.DynamicFilterTextHandler;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.query.QueryHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.query.split.SplitClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.func.MemoizingSupplier;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.base.RichRequestCtx;
import com.ixderix.rf.web.rest.beans.DateBoundsBean;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * All fields are final and set in the constructor; only the dynamic filter details are computed
 * later, on the first call to getDynamicFilters.
 */
public final class EffectiveFilters {

  /**
   * Shared empty instance, built with null for every input including the context. All collections
   * become empty and both derived query values become null. It works without a context because the
   * empty clause lists return before isInclusiveModeEnabled is reached.
   */
  @SuppressWarnings("null")
  private static final EffectiveFilters NO_EFFECTIVE_FILTERS =
      new EffectiveFilters(null, null, null, null, null, null, null, null, null, null, null);


  private final ImmutableList<StaticFilter> staticFilters;

  /**
   * Each smart filter maps to the set of its active clauses, in the order the builder received
   * them.
   */
  private final ImmutableMap<SmartFilterDef, ImmutableSet<SmartFilterClause>> smartFilters;

  /**
   * Maps each dynamic filter definition to the handler last added for it; its value order decides
   * the order of dynamic clauses and details.
   */
  private final Map<DynamicFilterDef, DynamicFilterHandler> dynamicFilters;
  /**
   * Selected option ids per options handler; ids may be null, and duplicates were already removed
   * by the builder's set multimap.
   */
  private final ImmutableMap<DynamicFilterOptionsHandler, Set<@Nullable String>> optionFilters;
  /**
   * Requested match modes by filter key. The builder records a mode only for NONE or for more than
   * one option id, so a missing key later means ANY.
   */
  private final ImmutableMap<DynamicFilterKey, FilterMatchMode> optionFilterModes;
  private final ImmutableMap<DynamicFilterTextHandler, String> textFilters;
  private final ImmutableMap<DynamicFilterNumberHandler, ImmutableList<String>> numberFilters;
  private final ImmutableMap<DynamicFilterDateHandler, DateBoundsBean> dateFilters;

  /**
   * Custom JQL text (left) paired with its validated clause (right); null when no custom JQL was
   * given.
   */
  private final @Nullable ImmutablePair<String, QuickFilterClause> customJqlFilter;

  /**
   * Non-empty clauses in this order: static filters, dynamic filters in definition order, smart
   * filters, then the custom JQL clause.
   */
  private final List<QuickFilterClause> quickFilterClauses;

  private final @Nullable SplitClauseUnion splitClauseUnion;
  private final @Nullable Clause clauses;

  /**
   * Computed on first access because it resolves localized names and option labels through the
   * request context.
   */
  private final MemoizingSupplier<List<DynamicFilterDetails>> orderedDynamicFilters;

  private final RichRequestCtx<?> ctx;


  private EffectiveFilters(final RichRequestCtx<?> ctx,
      final @Nullable List<StaticFilter> staticFilters,
      final @Nullable SetMultimap<SmartFilterDef, SmartFilterClause> smartFilters,
      final @Nullable Map<DynamicFilterDef, DynamicFilterHandler> dynamicFilters,
      final @Nullable SetMultimap<DynamicFilterOptionsHandler, @Nullable String> optionFilters,
      final @Nullable Map<DynamicFilterKey, FilterMatchMode> optionFilterModes,
      final @Nullable Map<DynamicFilterTextHandler, String> textFilters,
      final @Nullable ListMultimap<DynamicFilterNumberHandler, String> numberFilters,
      final @Nullable Map<DynamicFilterDateHandler, DateBoundsBean> dateFilters,
      final @Nullable String customJqlAreaText,
      final @Nullable QuickFilterClause customJqlAreaClause) {
    // The context must be assigned before the make methods run, since they read it for i18n and
    // the inclusive-mode option.
    this.ctx = ctx;

    if (null == staticFilters)
      this.staticFilters = Immutable.immutableList();
    else
      this.staticFilters = Immutable.immutableListCopy(staticFilters);

    // Flattens the multimap into a map from each smart filter to a read-only copy of its clause
    // set.
    if (null == smartFilters)
      this.smartFilters = Immutable.immutableMap();
    else
      this.smartFilters =
          smartFilters.keySet().stream().collect(Utils.<SmartFilterDef, ImmutableSet<SmartFilterClause>>toImmutableMap(f -> Immutable.immutableSetCopy(smartFilters.get(f))));

    if (null == dynamicFilters)
      this.dynamicFilters = Immutable.immutableMap();
    else
      this.dynamicFilters = Immutable.immutableMapCopy(dynamicFilters);

    // A LinkedHashSet copy keeps the selection order of the option ids and still accepts a null
    // id.
    if (null == optionFilters)
      this.optionFilters = Immutable.immutableMap();
    else
      this.optionFilters = optionFilters.keySet().stream()
          .collect(
              Utils.<DynamicFilterOptionsHandler, Set<@Nullable String>>toImmutableMap(f -> Collections.unmodifiableSet(new LinkedHashSet<>(optionFilters.get(f)))));

    if (null == optionFilterModes)
      this.optionFilterModes = Immutable.immutableMap();
    else
      this.optionFilterModes = Immutable.immutableMapCopy(optionFilterModes);

    if (null == textFilters)
      this.textFilters = Immutable.immutableMap();
    else
      this.textFilters = Immutable.immutableMapCopy(textFilters);

    // Each number handler keeps all its queries as a list, in order and with any repeats.
    if (null == numberFilters)
      this.numberFilters = Immutable.immutableMap();
    else
      this.numberFilters = numberFilters.keySet().stream()
          .collect(Utils.<DynamicFilterNumberHandler, ImmutableList<String>>toImmutableMap(f -> Immutable.immutableListCopy(numberFilters.get(f))));

    if (null == dateFilters)
      this.dateFilters = Immutable.immutableMap();
    else
      this.dateFilters = Immutable.immutableMapCopy(dateFilters);

    // The builder sets the text and the clause together, and only for a non-empty clause, so both
    // are null or both are present.
    if (null == customJqlAreaText) {
      assert null == customJqlAreaClause;
      this.customJqlFilter = null;
    } else {
      assert customJqlAreaClause != null && customJqlAreaClause.isNotEmpty();
      this.customJqlFilter = ImmutablePair.of(customJqlAreaText, customJqlAreaClause);
    }

    // Order matters. makeSplitClauseUnion and makeClauses both read getFilterClauses, so this
    // field must be assigned first.
    this.quickFilterClauses = makeFilterClauses();
    this.splitClauseUnion = makeSplitClauseUnion();
    this.clauses = makeClauses();

    this.orderedDynamicFilters = Func.memoize(this::makeOrderedDynamicFilters);
  }


  public List<? extends StaticFilterDef> getStaticFilters() {
    return this.staticFilters;
  }

  public List<DynamicFilterDetails> getDynamicFilters() {
    return this.orderedDynamicFilters.get();
  }

  public Set<? extends Map.Entry<? extends SmartFilterDef, ? extends ImmutableSet<? extends SmartFilterClauseDef>>> getSmartFilters() {
    return this.smartFilters.entrySet();
  }

  public @Nullable String getCustomJqlFilter() {
    // Returns the raw JQL text the user entered, not the parsed clause.
    return null == this.customJqlFilter ? null : Utils.nn(this.customJqlFilter).left;
  }

  /**
   * dynamicFilters is not checked because every builder call that fills it also fills one of the
   * option, text, number or date maps.
   */
  public boolean isEmpty() {
    // @formatter:off
    return (this == NO_EFFECTIVE_FILTERS) ||
        (this.staticFilters.isEmpty() &&
            this.smartFilters.isEmpty() &&
            this.optionFilters.isEmpty() &&
            this.textFilters.isEmpty() &&
            this.numberFilters.isEmpty() &&
            this.dateFilters.isEmpty() &&
            null == this.customJqlFilter);
    // @formatter:on
  }

  public boolean isNonEmpty() {
    return !isEmpty();
  }

  /**
   * Can be true while isNonEmpty is also true. For example, a smart filter whose clauses include
   * an empty one is dropped, leaving no clauses to combine.
   */
  public boolean hasEmptyQuery() {
    return null == this.splitClauseUnion;
  }

  public boolean hasNonEmptyQuery() {
    return !hasEmptyQuery();
  }

  public List<QuickFilterClause> getFilterClauses() {
    return this.quickFilterClauses;
  }

  public @Nullable SplitClauseUnion getSplitClauseUnion() {
    return this.splitClauseUnion;
  }

  public @Nullable Clause getClauses() {
    return this.clauses;
  }


  /**
   * Builds the ordered list of non-empty quick filter clauses, one per contributing filter, that
   * the other make methods combine.
   */
  @SuppressWarnings("null")
  private List<QuickFilterClause> makeFilterClauses() {
    if (this == NO_EFFECTIVE_FILTERS)
      return Collections.emptyList();

    final ImmutableList.Builder<QuickFilterClause> builder = ImmutableList.builder();

    // Static filters whose split clause is empty add nothing.
    this.staticFilters.stream()
        .map(StaticFilter::getSplitClause)
        .filter(SplitClauseUnion::isNotEmpty)
        .forEach(builder::add);

    // use LinkedMap because the order is important
    final Map<DynamicFilterKey, SplitClause> splitClauses = new LinkedHashMap<>();

    this.optionFilters.forEach((optionsHandler, optionIds) -> {
      assert !optionIds.isEmpty();
      DynamicFilterKey filterKey = optionsHandler.getKey();

      // Uses the recorded mode only if this handler supports it; otherwise ANY is the default. For
      // example, a single id selected with a non-NONE mode was never recorded, so ANY is passed.
      FilterMatchMode matchMode = Utils.defaultIfEmpty(Optional.ofNullable(this.optionFilterModes.get(filterKey)).filter(optionsHandler.getMatchModes()::contains), FilterMatchMode.ANY);

      SplitClause splitClause = optionsHandler.getSplitClause(optionIds, matchMode);
      // A handler may yield no clause for the given ids, and then this filter contributes nothing.
      if (null == splitClause) {
        return;
      }

      splitClauses.put(filterKey, splitClause);
    });
    this.textFilters
        .forEach((DynamicFilterTextHandler textHandler, String textQuery) -> {
          assert StringUtils.isNotBlank(textQuery);
          splitClauses.put(textHandler.getKey(), Utils.nn(textHandler.getSplitClause(textQuery)));
        });

    this.numberFilters
        .forEach((DynamicFilterNumberHandler numberHandler, List<String> numberQueries) -> {
          assert !numberQueries.isEmpty();
          splitClauses.put(numberHandler.getKey(), Utils.nn(numberHandler.getSplitClause(numberQueries, this.ctx.i18n)));
        });

    this.dateFilters
        .forEach((DynamicFilterDateHandler dateHandler, DateBoundsBean dateBounds) -> splitClauses.put(dateHandler.getKey(),
            Utils.nn(dateHandler.getSplitClause(dateBounds))));

    // Walks the definitions in insertion order and looks up each handler's clause by key. A clause
    // with an issue part becomes a JQL clause, one with only a worklog part becomes a worklog
    // clause flagged true, and otherwise the split clause is wrapped as is.
    this.dynamicFilters.values().stream()
        .map(DynamicFilterHandler::getKey)
        .map(splitClauses::get)
        .filter(Objects::nonNull)
        .map(Utils::nn)
        .<QuickFilterClause>map(c -> c.optIssueClause()
            .map(ic -> new QuickFilterClause(ic.jqlClause, c, false))
            .orElseGet(() -> c.optWorklogClause()
                .map(wc -> new QuickFilterClause(wc.getWqlClause(), c, true))
                .orElse(new QuickFilterClause(c))))
        .forEach(builder::add);


    // A smart filter contributes only if every active clause is non-empty; a single empty clause
    // clears the list and drops the whole filter.
    this.smartFilters.forEach((smartFilter, smartClauses) -> {
      final List<QuickFilterClause> activeJqlClauses = new ArrayList<>();
      for (final SmartFilterClause smartClause : smartClauses) {
        final QuickFilterClause splitClause = smartClause.getSplitClause();
        if (splitClause.isEmpty()) {
          activeJqlClauses.clear();
          break;
        }
        activeJqlClauses.add(splitClause);
      }
      if (activeJqlClauses.isEmpty())
        return;

      final QuickFilterClause theClause;
      // One clause is used as is; several are combined by union. For example, clauses A and B give
      // A ∪ B.
      if (activeJqlClauses.size() == 1)
        theClause = activeJqlClauses.get(0);
      else
        theClause = new QuickFilterClause(QueryHelper.union(activeJqlClauses));

      if (theClause.isEmpty())
        return;

      builder.add(theClause);
    });


    // The custom JQL clause always goes last, after all other filters.
    final ImmutablePair<String, QuickFilterClause> customFilter = this.customJqlFilter;
    if (null != customFilter) {
      builder.add(customFilter.right);
    }

    return Utils.nn(builder.build());
  }

  private @Nullable SplitClauseUnion makeSplitClauseUnion() {
    final List<@NonNull QuickFilterClause> filterClauses = getFilterClauses();
    // Empty clauses were already excluded while the list was built; the assertion checks that
    // invariant when assertions are enabled.
    assert filterClauses.stream().noneMatch(SplitClauseUnion::isEmpty) : filterClauses;

    @Nullable
    SplitClauseUnion filterSplitClauses = filterClauses.stream()
        .filter(SplitClauseUnion::isNotEmpty)
        .collect(Collectors.collectingAndThen(
            Collectors.toList(),
            nonEmptyClauses -> {
              if (nonEmptyClauses.isEmpty())
                return null;

              // In inclusive mode an issue matching any filter passes, so clauses A, B, C give A ∪
              // B ∪ C. Otherwise an issue must match all filters, giving A ∩ B ∩ C. With no
              // clauses the result is null.
              if (isInclusiveModeEnabled())
                return QueryHelper.union(nonEmptyClauses);
              else
                return QueryHelper.intersection(nonEmptyClauses);
            }));

    return filterSplitClauses;
  }

  private @Nullable Clause makeClauses() {

    // Only clauses carrying a JQL input take part, so a clause without one affects the split union
    // but not this combined clause.
    final List<@NonNull QuickFilterClause> filterClauses = getFilterClauses().stream().filter(c -> c.getInput() != null)
        .collect(Collectors.toList());

    if (filterClauses.isEmpty())
      return null;

    // Joins the inputs with OR in inclusive mode and with AND otherwise, wrapping each result in a
    // clause with an empty split union.
    final Collector<QuickFilterClause, ?, @NonNull Optional<@NonNull QuickFilterClause>> filterOp =
        isInclusiveModeEnabled()
            ? JqlHelper.oring(c -> Utils.nn(c.getInput()),
                c -> new QuickFilterClause(c, SplitClauseUnion.of()))
            : JqlHelper.anding(c -> Utils.nn(c.getInput()),
                c -> new QuickFilterClause(c, SplitClauseUnion.of()));

    @NonNull
    final Optional<@NonNull QuickFilterClause> andingOptional = filterClauses.stream().collect(filterOp);
    // get cannot fail here because the list was checked to be non-empty above.
    return andingOptional.get().getInput();
  }

  /**
   * Builds display details for each dynamic filter, keyed by filter key, then returns them in the
   * order of the filter definitions.
   */
  private List<DynamicFilterDetails> makeOrderedDynamicFilters() {
    final Map<DynamicFilterKey, DynamicFilterDef> index = new HashMap<>();

    // Index from handler key to definition, needed because the option converter takes the
    // definition, while handlers are reached by key.
    this.dynamicFilters.forEach((filter, handler) -> {
      final DynamicFilterDef def = index.put(handler.getKey(), filter);
    });

    final Map<DynamicFilterKey, DynamicFilterDetails> pairs = new LinkedHashMap<>();

    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    this.optionFilters.forEach((optionsHandler, optionIds) -> {
      final DynamicFilterKey key = optionsHandler.getKey();
      // Display name and option labels are resolved for the request's locale through the context.
      final String filterName = optionsHandler.getDisplayName().get(this.ctx);
      final DynamicOptionBean[] beans =
          optionsHandler.getOptionKeysConverter().getOptionBeans(Utils.nn(index.get(key)), optionIds,
              this.ctx);

      // When the converter returns no beans, this filter is left out of the details.
      if (null == beans)
        return;

      final List<String> optionLabels =
          Arrays.stream(beans).map(bean -> bean.label).collect(Collectors.toList());
      // A mode label is shown only when a mode other than ANY was recorded. Its key is built from
      // the mode's key and then localized; otherwise the label is null.
      final String matchMode =
          Optional.ofNullable(this.optionFilterModes.get(key))
              .filter(fmm -> fmm != FilterMatchMode.ANY)
              .map(FilterMatchMode::getKey)
              .map(modeKey -> "com.ixderix.qrf.export.dashboard.metadata.details.filters.dynamic.mode."
                  + modeKey + ".label")
              .map(msgKey -> Msg.of(msgKey).get(this.ctx))
              .orElse(null);

      pairs.put(key, new DynamicFilterDetails(filterName, matchMode, optionLabels));
    });

    scheduler.shutdownNow();

    // A text filter's only option label is the query text itself.
    this.textFilters.forEach((textHandler, query) -> {
      final DynamicFilterDetails details = pairs.put(textHandler.getKey(),
          new DynamicFilterDetails(textHandler.getDisplayName().get(this.ctx), null, Collections.singletonList(query)));
    });

    // Number filters list their queries as given, without a mode label.
    this.numberFilters.forEach((numberHandler, queries) -> {
      final DynamicFilterDetails details = pairs.put(numberHandler.getKey(),
          new DynamicFilterDetails(numberHandler.getDisplayName().get(this.ctx), null, queries));
    });

    this.dateFilters.forEach((dateHandler, dateBounds) -> {
      // Holds zero to two labels: a localized lower-bound text, then an upper-bound text, each
      // added only when that bound is set.
      final List<String> dateLabels = new ArrayList<>(2);
      Optional.ofNullable(dateBounds.lowerBound)
          .map(bound -> Msg.text(
              "com.ixderix.qrf.export.dashboard.metadata.details.filters.dynamic.date.lower-bound",
              bound).get(this.ctx))
          .ifPresent(dateLabels::add);
      Optional.ofNullable(dateBounds.upperBound)
          .map(bound -> Msg.text(
              "com.ixderix.qrf.export.dashboard.metadata.details.filters.dynamic.date.upper-bound",
              bound).get(this.ctx))
          .ifPresent(dateLabels::add);
      pairs.put(dateHandler.getKey(),
          new DynamicFilterDetails(dateHandler.getDisplayName().get(this.ctx), null, dateLabels));
    });

    // Filters with no entry in the details map, such as options whose beans were null, are
    // skipped.
    return this.dynamicFilters.values().stream()
        .map(DynamicFilterHandler::getKey)
        .map(pairs::get)
        .filter(Objects::nonNull)
        .map(Utils::nn)
        .collect(Collectors.toList());
  }

  /**
   * Read from the rich filter's advanced options on each call; it decides union versus
   * intersection and OR versus AND.
   */
  private boolean isInclusiveModeEnabled() {
    return this.ctx.getRichFilter().getAdvancedOptions().isInclusiveModeEnabled();
  }


  /**
   * Mutable, single-use collector of filter inputs. Each collection is created on first use, so
   * unused kinds reach the constructor as null.
   */
  public static final class Builder {

    private @Nullable List<StaticFilter> staticFilters;
    private @Nullable SetMultimap<SmartFilterDef, SmartFilterClause> smartFilters;
    private @Nullable Map<DynamicFilterDef, DynamicFilterHandler> dynamicFilters;
    private @Nullable SetMultimap<DynamicFilterOptionsHandler, @Nullable String> optionFilters;
    private @Nullable Map<DynamicFilterKey, FilterMatchMode> optionFilterModes;
    private @Nullable Map<DynamicFilterTextHandler, String> textFilters;
    private @Nullable ListMultimap<DynamicFilterNumberHandler, String> numberFilters;
    private @Nullable Map<DynamicFilterDateHandler, DateBoundsBean> dateFilters;
    private @Nullable String customJqlAreaText;
    private @Nullable QuickFilterClause customJqlAreaClause;


    @SuppressWarnings("hiding")
    public Builder add(final StaticFilter filter) {
      List<StaticFilter> staticFilters = this.staticFilters;
      if (null == staticFilters) {
        staticFilters = this.staticFilters = new ArrayList<>();
      }
      staticFilters.add(filter);
      return this;
    }

    @SuppressWarnings("hiding")
    public Builder add(final SmartFilterDef smartFilter, final List<SmartFilterClause> activeSmartClauses) {
      // A smart filter with no active clauses is not recorded at all.
      if (activeSmartClauses.isEmpty())
        return this;

      SetMultimap<SmartFilterDef, SmartFilterClause> smartFilters = this.smartFilters;
      if (null == smartFilters) {
        smartFilters = this.smartFilters = LinkedHashMultimap.create();
      }
      smartFilters.putAll(smartFilter, activeSmartClauses);
      return this;
    }

    @SuppressWarnings("hiding")
    public Builder add(final DynamicFilterDef dynamicFilter,
        final DynamicFilterOptionsHandler optionsHandler, final FilterMatchMode matchMode,
        final Set<@Nullable String> optionIds) {
      // An empty id set adds nothing, so neither the definition nor a mode is recorded.
      if (optionIds.isEmpty())
        return this;

      Map<DynamicFilterDef, DynamicFilterHandler> dynamicFilters = this.dynamicFilters;
      if (null == dynamicFilters) {
        dynamicFilters = this.dynamicFilters = new LinkedHashMap<>();
      }
      // Adding the same definition again replaces its handler, while the option ids below
      // accumulate in the set multimap.
      dynamicFilters.put(dynamicFilter, optionsHandler);

      SetMultimap<DynamicFilterOptionsHandler, @Nullable String> optionFilters = this.optionFilters;
      if (null == optionFilters) {
        optionFilters = this.optionFilters = LinkedHashMultimap.create();
      }
      optionFilters.putAll(optionsHandler, optionIds);

      // A mode is stored only for NONE or for more than one id. For example, one id with a
      // non-NONE mode stores nothing and later counts as ANY.
      if (matchMode == FilterMatchMode.NONE || optionIds.size() > 1) {
        Map<DynamicFilterKey, FilterMatchMode> optionFilterModes = this.optionFilterModes;
        if (null == optionFilterModes) {
          optionFilterModes = this.optionFilterModes = new HashMap<>();
        }
        optionFilterModes.put(optionsHandler.getKey(), matchMode);
      }

      return this;
    }

    @SuppressWarnings("hiding")
    public Builder add(final DynamicFilterDef dynamicFilter,
        final DynamicFilterTextHandler textHandler, final String textQuery) {
      // Blank queries are ignored; a later query for the same handler replaces the earlier one.
      if (StringUtils.isBlank(textQuery))
        return this;

      Map<DynamicFilterDef, DynamicFilterHandler> dynamicFilters = this.dynamicFilters;
      if (null == dynamicFilters) {
        dynamicFilters = this.dynamicFilters = new LinkedHashMap<>();
      }
      dynamicFilters.put(dynamicFilter, textHandler);

      Map<DynamicFilterTextHandler, String> textFilters = this.textFilters;
      if (null == textFilters) {
        textFilters = this.textFilters = new HashMap<>();
      }
      textFilters.put(textHandler, textQuery);

      return this;
    }

    @SuppressWarnings("hiding")
    public Builder add(final DynamicFilterDef dynamicFilter,
        final DynamicFilterNumberHandler numberHandler, final List<String> numberQueries) {
      // An empty query list adds nothing; repeated calls append further queries to the same
      // handler's list.
      if (numberQueries.isEmpty())
        return this;

      Map<DynamicFilterDef, DynamicFilterHandler> dynamicFilters = this.dynamicFilters;
      if (null == dynamicFilters) {
        dynamicFilters = this.dynamicFilters = new LinkedHashMap<>();
      }
      dynamicFilters.put(dynamicFilter, numberHandler);

      ListMultimap<DynamicFilterNumberHandler, String> numberFilters = this.numberFilters;
      if (null == numberFilters) {
        numberFilters = this.numberFilters = ArrayListMultimap.create();
      }
      numberFilters.putAll(numberHandler, numberQueries);

      return this;
    }

    @SuppressWarnings("hiding")
    public Builder add(final DynamicFilterDef dynamicFilter,
        final DynamicFilterDateHandler dateHandler, final DateBoundsBean dateBounds) {
      // Date bounds with no bound set are ignored; a later call for the same handler replaces the
      // bounds.
      if (dateBounds.isEmpty())
        return this;

      Map<DynamicFilterDef, DynamicFilterHandler> dynamicFilters = this.dynamicFilters;
      if (null == dynamicFilters) {
        dynamicFilters = this.dynamicFilters = new LinkedHashMap<>();
      }
      dynamicFilters.put(dynamicFilter, dateHandler);

      Map<DynamicFilterDateHandler, DateBoundsBean> dateFilters = this.dateFilters;
      if (null == dateFilters) {
        dateFilters = this.dateFilters = new HashMap<>();
      }
      dateFilters.put(dateHandler, dateBounds);

      return this;
    }

    @SuppressWarnings("hiding")
    public Builder add(final String customJql, final QuickFilterClause validatedClause) {
      // The clause is expected to be validated already; an empty one leaves any earlier custom JQL
      // in place.
      if (validatedClause.isEmpty())
        return this;

      assert StringUtils.isNotBlank(customJql);

      // Only one custom JQL filter is kept; a later non-empty call overwrites the earlier text and
      // clause.
      this.customJqlAreaText = customJql;
      this.customJqlAreaClause = validatedClause;

      return this;
    }


    /**
     * The builder's collections are passed on, and the constructor copies them, so later builder
     * calls do not change the result.
     */
    public EffectiveFilters build(final RichRequestCtx<?> ctx) {
      return new EffectiveFilters(ctx, this.staticFilters, this.smartFilters,
          this.dynamicFilters, this.optionFilters, this.optionFilterModes, this.textFilters, this.numberFilters,
          this.dateFilters, this.customJqlAreaText, this.customJqlAreaClause);
    }
  }


  public static Builder builder() {
    return new Builder();
  }

  public static EffectiveFilters empty() {
    return NO_EFFECTIVE_FILTERS;
  }


  /**
   * Display details of one dynamic filter: its localized name, an optional localized match-mode
   * label, and the labels of its selected options or queries.
   */
  public static final class DynamicFilterDetails extends ReflectionToString {

    public final String name;
    public final @Nullable String matchMode;
    public final List<String> options;

    protected DynamicFilterDetails(final String name, final @Nullable String matchMode,
        final List<String> options) {
      this.name = name;
      this.matchMode = matchMode;
      this.options = options;
    }


    public final String getName() {
      return this.name;
    }

    public final @Nullable String getMatchMode() {
      return this.matchMode;
    }

    public final List<String> getOptions() {
      return this.options;
    }
  }
}
