/*
 * Implements the rich-filter management interface by forwarding every operation unchanged to one
 * storage component held in a final field. Each method passes its arguments straight to the
 * storage method of the same name, including nulls, Optionals and the result-mapping function. It
 * returns that method's result or lets its exceptions propagate. No validation, permission check,
 * caching or conversion happens here, so all rules on ordering, existence and authorization are
 * applied by the storage component. The methods are grouped by entity: rich filters; static,
 * dynamic and smart filters with their clauses; views with columns; queues with queue views;
 * custom values; custom ratios; and time series.
 */
package com.ixderix.rf.config.manage.impl;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.queue.RichQueueDef;
import com.ixderix.rf.config.filters.queue.RichQueueViewDef;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.config.filters.quick.SmartFilterClauseDef;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.quick.StaticFilterDef;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.config.filters.series.TimeSeriesDef;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.config.filters.value.CustomValueDef;
import com.ixderix.rf.config.filters.view.RichViewColumnDef;
import com.ixderix.rf.config.filters.view.RichViewDef;
import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.config.manage.RichFilterSearchResult;
import com.ixderix.rf.config.manage.RichFilterSearchResultList;
import com.ixderix.rf.config.manage.RichFiltersManager;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchCustomRatioException;
import com.ixderix.rf.exceptions.missing.NoSuchCustomValueException;
import com.ixderix.rf.exceptions.missing.NoSuchDynamicFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchRichQueueException;
import com.ixderix.rf.exceptions.missing.NoSuchRichViewColumnException;
import com.ixderix.rf.exceptions.missing.NoSuchRichViewException;
import com.ixderix.rf.exceptions.missing.NoSuchSmartFilterClauseException;
import com.ixderix.rf.exceptions.missing.NoSuchSmartFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchStaticFilterException;
import com.ixderix.rf.exceptions.missing.NoSuchTimeSeriesException;
import com.ixderix.rf.exceptions.validation.ColorValidationException;
import com.ixderix.rf.exceptions.validation.DynamicFilterValidationException;
import com.ixderix.rf.exceptions.validation.NameValidationException;
import com.ixderix.rf.exceptions.validation.RichQueueValidationException;
import com.ixderix.rf.exceptions.validation.RichViewValidationException;
import com.ixderix.rf.exceptions.validation.SmartFilterValidationException;
import com.ixderix.rf.filters.handler.DynamicFilterHandler;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.DisplayFormat;
import com.ixderix.rf.stats.base.RatioBaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.data.ValidClause;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.data.ValidDescription;
import com.ixderix.rf.util.data.ValidName;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Declared final, so no subclass can change the delegation. Each override below is a single call
 * on the wrapped component with the arguments in the same order.
 */
public final class RichFiltersManagerPassThroughImpl implements RichFiltersManager {

  /**
   * The only state in the class. It is assigned once in the constructor and read by every method.
   * Anything shared between calls or between callers therefore lives in this component, not here.
   */
  private final RichFiltersStorageComponent wrapped;

  /**
   * Stores the given component as is, without a null check. Callers must pass a non-null
   * component, because a null one would only fail with NullPointerException at the first forwarded
   * call.
   */
  public RichFiltersManagerPassThroughImpl(RichFiltersStorageComponent storageComponent) {
    this.wrapped = storageComponent;
  }

  /**
   * The viewer may be null and is forwarded as null. Whether such a viewer may read the filter,
   * and when NoSuchRichFilterException is thrown, is decided entirely by the storage component.
   */
  @Override
  public RichFilterDef getRichFilter(Long richFilterId, @Nullable ApplicationUser viewer)
      throws NoSuchRichFilterException {
    return wrapped.getRichFilter(richFilterId, viewer);
  }

  /**
   * Returns the storage component's list object directly, without copying or filtering it, so
   * callers get whatever mutability and ordering that list has.
   */
  @Override
  public List<? extends RichFilterDef> listEditableRichFilters(@Nullable ApplicationUser viewer) {
    return wrapped.listEditableRichFilters(viewer);
  }

  /**
   * Differs from the editable listing only in which storage method it reaches. This layer applies
   * no filtering of its own to either list.
   */
  @Override
  public List<? extends RichFilterDef> listQueryableRichFilters(@Nullable ApplicationUser viewer) {
    return wrapped.listQueryableRichFilters(viewer);
  }

  /**
   * The paging values startAt and limit and the three flags are passed on without range checks. A
   * negative or zero limit therefore reaches the storage component exactly as given.
   */
  @Override
  public RichFilterSearchResultList findRichFilters(
      @Nullable String searchString,
      boolean queryableOnly,
      int startAt,
      int limit,
      boolean showTotal,
      boolean advancedSearch,
      @Nullable ApplicationUser viewer,
      Function<SearchRequest, RichFilterSearchResult.JiraFilterSearchResult>
          toJiraFilterSearchResult) {
    // The mapping function is never called in this class. The storage component decides when, and
    // whether, each SearchRequest is turned into a JiraFilterSearchResult.
    return wrapped.findRichFilters(
        searchString,
        queryableOnly,
        startAt,
        limit,
        showTotal,
        advancedSearch,
        viewer,
        toJiraFilterSearchResult);
  }

  /**
   * Single-filter form of the search above. It takes the same mapping-function argument, which is
   * forwarded without being applied.
   */
  @Override
  public RichFilterSearchResult findRichFilter(
      Long richFilterId,
      @Nullable ApplicationUser viewer,
      Function<SearchRequest, RichFilterSearchResult.JiraFilterSearchResult>
          toJiraFilterSearchResult)
      throws NoSuchRichFilterException {
    return wrapped.findRichFilter(richFilterId, viewer, toJiraFilterSearchResult);
  }

  /**
   * Here the SearchRequest parameter is non-null, while the variant below accepts null. The two
   * reach separate storage methods, so any difference in what they check is made there.
   */
  @Override
  public RichFilterDef createRichFilter(
      ValidName name, ValidDescription description, SearchRequest filter, ApplicationUser user)
      throws UnauthorizedException {
    return wrapped.createRichFilter(name, description, filter, user);
  }

  /**
   * The name and description are the same wrapper types as in the validated variant. Only the
   * filter parameter is relaxed to allow null.
   */
  @Override
  public RichFilterDef createRichFilterWithoutValidation(
      ValidName name, ValidDescription description, @Nullable SearchRequest filter, ApplicationUser user)
      throws UnauthorizedException {
    return wrapped.createRichFilterWithoutValidation(name, description, filter, user);
  }

  /**
   * Every update argument, and each value inside advancedOpts, may be null and is forwarded as
   * null. This layer neither merges the updates with the stored filter nor compares them with it.
   */
  @Override
  public RichFilterDef updateRichFilter(
      Long richFilterId,
      @Nullable ValidName nameUpdate,
      @Nullable ValidDescription descriptionUpdate,
      @Nullable SearchRequest filterUpdate,
      @Nullable Set<ApplicationUser> admins,
      @Nullable Map<String, @Nullable Object> advancedOpts,
      ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    return wrapped.updateRichFilter(
        richFilterId, nameUpdate, descriptionUpdate, filterUpdate, admins, advancedOpts, user);
  }

  /**
   * Takes no user, so no caller identity reaches storage for this call. It also declares no
   * UnauthorizedException, unlike the other mutating methods.
   */
  @Override
  public void updateRichFilterLastUsage(Long richFilterId) throws NoSuchRichFilterException {
    wrapped.updateRichFilterLastUsage(richFilterId);
  }

  /**
   * Copying is addressed by the source id plus the new name. The storage component produces and
   * returns the new definition.
   */
  @Override
  public RichFilterDef copyRichFilter(
      Long richFilterId, ValidName name, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    return wrapped.copyRichFilter(richFilterId, name, user);
  }

  /**
   * Unlike the child-entity deletes, which take ids, this delete takes the filter definition
   * object itself and passes that object on.
   */
  @Override
  public void deleteRichFilter(RichFilterDef filter, ApplicationUser user)
      throws UnauthorizedException, NoSuchRichFilterException {
    wrapped.deleteRichFilter(filter, user);
  }

  /**
   * Child entities are addressed by a pair: the Long rich-filter id and the Integer child id. Both
   * are forwarded together, so a child id is only meaningful within the rich filter given with it.
   */
  @Override
  public StaticFilterDef getStaticFilter(Long richFilterId, Integer staticFilterId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException, NoSuchStaticFilterException {
    return wrapped.getStaticFilter(richFilterId, staticFilterId, user);
  }

  @Override
  public List<? extends StaticFilterDef> listStaticFilters(Long richFilterId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException {
    return wrapped.listStaticFilters(richFilterId, user);
  }

  /**
   * The name and colour arrive as the ValidName and ValidColor wrapper types.
   * NameValidationException is still declared, so the storage component can reject a name on its
   * own rules.
   */
  @Override
  public StaticFilterDef createStaticFilter(
      Long richFilterId, ValidName name, ValidColor color, QuickFilterClause jql, ApplicationUser user)
      throws NoSuchRichFilterException, NameValidationException, UnauthorizedException {
    return wrapped.createStaticFilter(richFilterId, name, color, jql, user);
  }

  /**
   * Each of the three updates may be null independently. For example, passing only colorUpdate
   * forwards null for both the name and the JQL.
   */
  @Override
  public StaticFilterDef updateStaticFilter(
      Long richFilterId,
      Integer filterId,
      @Nullable ValidName nameUpdate,
      @Nullable ValidColor colorUpdate,
      @Nullable QuickFilterClause jqlUpdate,
      ApplicationUser user)
      throws NoSuchRichFilterException,
          NoSuchStaticFilterException,
          NameValidationException,
          UnauthorizedException {
    return wrapped.updateStaticFilter(richFilterId, filterId, nameUpdate, colorUpdate, jqlUpdate, user);
  }

  /**
   * Declares no checked exception for a missing static-filter id; only a missing rich filter is a
   * declared checked failure. The same holds for the other child deletes below.
   */
  @Override
  public void deleteStaticFilter(
      Long richFilterId, Integer filterId, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    wrapped.deleteStaticFilter(richFilterId, filterId, user);
  }

  /**
   * The destination is nullable and forwarded as null. What a null destination means for the new
   * position is defined by the storage component.
   */
  @Override
  public void moveStaticFilter(
      Long richFilterId, Integer toMove, @Nullable Integer destination, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchStaticFilterException {
    wrapped.moveStaticFilter(richFilterId, toMove, destination, user);
  }

  @Override
  public List<? extends DynamicFilterDef> listDynamicFilters(Long richFilterId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException {
    return wrapped.listDynamicFilters(richFilterId, user);
  }

  @Override
  public DynamicFilterDef getDynamicFilter(Long richFilterId, Integer dynamicFilterId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException, NoSuchDynamicFilterException {
    return wrapped.getDynamicFilter(richFilterId, dynamicFilterId, user);
  }

  /**
   * A dynamic filter is created from a handler rather than from a name and colour. Only the
   * handler and the ids reach storage.
   */
  @Override
  public DynamicFilterDef createDynamicFilter(Long richFilterId, DynamicFilterHandler handler, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, DynamicFilterValidationException {
    return wrapped.createDynamicFilter(richFilterId, handler, user);
  }

  /**
   * sortUpdate and reversedDirection are primitive booleans, so they always carry a value. Only
   * the options map may be null, and each value within it may also be null.
   */
  @Override
  public DynamicFilterDef updateDynamicFilter(Long richFilterId, Integer dynamicFilterId, boolean sortUpdate, boolean reversedDirection, @Nullable Map<String, @Nullable Object> optionsUpdate, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchDynamicFilterException {
    return wrapped.updateDynamicFilter(richFilterId, dynamicFilterId, sortUpdate, reversedDirection, optionsUpdate, user);
  }

  @Override
  public void deleteDynamicFilter(Long richFilterId, Integer dynamicFilterId, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    wrapped.deleteDynamicFilter(richFilterId, dynamicFilterId, user);
  }

  /**
   * The parameter is named dest here rather than destination but is forwarded in the same
   * position. It is passed as null when absent.
   */
  @Override
  public void moveDynamicFilter(Long richFilterId, Integer dynamicFilterId, @Nullable Integer dest, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchDynamicFilterException {
    wrapped.moveDynamicFilter(richFilterId, dynamicFilterId, dest, user);
  }

  @Override
  public List<? extends SmartFilterDef> listSmartFilters(Long richFilterId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException {
    return wrapped.listSmartFilters(richFilterId, user);
  }

  @Override
  public SmartFilterDef getSmartFilter(Long richFilterId, Integer smartFilterId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException, NoSuchSmartFilterException {
    return wrapped.getSmartFilter(richFilterId, smartFilterId, user);
  }

  /**
   * The tag types are a required enum-like argument at creation. They become nullable only in the
   * update and copy methods below.
   */
  @Override
  public SmartFilterDef createSmartFilter(
      Long richFilterId, ValidName name, SmartFilterDef.TagTypes tagTypes, ApplicationUser user)
      throws NoSuchRichFilterException, NameValidationException, UnauthorizedException {
    return wrapped.createSmartFilter(richFilterId, name, tagTypes, user);
  }

  /**
   * The type annotation is written as SmartFilterDef.@Nullable TagTypes because Java requires a
   * type annotation on a nested type to sit directly before its simple name.
   */
  @Override
  public SmartFilterDef updateSmartFilter(
      Long richFilterId,
      Integer filterId,
      @Nullable ValidName nameUpdate,
      SmartFilterDef.@Nullable TagTypes tagTypesUpdate,
      ApplicationUser user)
      throws NoSuchRichFilterException,
          NoSuchSmartFilterException,
          NameValidationException,
          UnauthorizedException {
    return wrapped.updateSmartFilter(
        richFilterId, filterId, nameUpdate, tagTypesUpdate, user);
  }

  @Override
  public void deleteSmartFilter(
      Long richFilterId, Integer filterId, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    wrapped.deleteSmartFilter(richFilterId, filterId, user);
  }

  @Override
  public void moveSmartFilter(
      Long richFilterId, Integer toMove, @Nullable Integer destination, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchSmartFilterException {
    wrapped.moveSmartFilter(richFilterId, toMove, destination, user);
  }

  /**
   * A copy may take a tag-types value that differs from the source's. Null is forwarded as null,
   * and how null is treated is decided in storage.
   */
  @Override
  public SmartFilterDef copySmartFilter(
      Long richFilterId,
      Integer toCopy,
      ValidName name,
      SmartFilterDef.@Nullable TagTypes tagTypes,
      ApplicationUser user)
      throws NoSuchRichFilterException,
          NoSuchSmartFilterException,
          NameValidationException,
          UnauthorizedException {
    return wrapped.copySmartFilter(richFilterId, toCopy, name, tagTypes, user);
  }

  /**
   * Clauses are addressed by both the rich-filter id and the smart-filter id. Only
   * NoSuchRichFilterException is declared for this listing.
   */
  @Override
  public List<? extends SmartFilterClauseDef> listSmartFilterClauses(
      Long richFilterId, Integer smartFilterId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException {
    return wrapped.listSmartFilterClauses(richFilterId, smartFilterId, user);
  }

  /**
   * Under Eclipse null analysis, NonNullByDefault with PARAMETER and RETURN_TYPE treats every
   * unannotated parameter and the return value as non-null, so all six arguments must be non-null.
   */
  @Override
  @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
  public SmartFilterClauseDef createSmartFilterClause(
      Long richFilterId,
      Integer smartFilterId,
      ValidColor color,
      ValidName name,
      QuickFilterClause jqlClause,
      ApplicationUser user)
      throws NoSuchRichFilterException,
          NoSuchSmartFilterException,
          ColorValidationException,
          NameValidationException,
          SmartFilterValidationException,
          UnauthorizedException {
    return wrapped.createSmartFilterClause(
        richFilterId, smartFilterId, color, name, jqlClause, user);
  }

  /**
   * The same non-null default applies here, and the explicit Nullable annotations override it for
   * the three updates. The Long and both Integer ids and the user stay non-null.
   */
  @Override
  @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
  public SmartFilterClauseDef updateSmartFilterClause(
      Long richFilterId,
      Integer smartFilterId,
      Integer smartFilterClauseId,
      @Nullable ValidColor colorUpdate,
      @Nullable ValidName nameUpdate,
      @Nullable QuickFilterClause jqlUpdate,
      ApplicationUser user)
      throws NoSuchRichFilterException,
          NoSuchSmartFilterClauseException,
          NameValidationException,
          UnauthorizedException,
          ColorValidationException {
    // smartFilterId and smartFilterClauseId are both Integer, so the compiler would not catch a
    // swap. They must stay in this order to match the storage method.
    return wrapped.updateSmartFilterClause(
        richFilterId,
        smartFilterId,
        smartFilterClauseId,
        colorUpdate,
        nameUpdate,
        jqlUpdate,
        user);
  }

  @Override
  public void deleteSmartFilterClause(
      Long richFilterId,
      Integer smartFilterId,
      Integer clauseId,
      ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    wrapped.deleteSmartFilterClause(richFilterId, smartFilterId, clauseId, user);
  }

  /**
   * smartFilterId and toMove are both Integer, so argument order matters here as well. A missing
   * clause surfaces as NoSuchSmartFilterClauseException.
   */
  @Override
  public void moveSmartFilterClause(
      Long richFilterId,
      Integer smartFilterId,
      Integer toMove,
      @Nullable Integer destination,
      ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchSmartFilterClauseException {
    wrapped.moveSmartFilterClause(
        richFilterId, smartFilterId, toMove, destination, user);
  }

  @Override
  public List<? extends RichViewDef> listRichViews(Long richFilterId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException {
    return wrapped.listRichViews(richFilterId, user);
  }

  @Override
  public RichViewDef getRichView(Long richFilterId, Integer richViewId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException, NoSuchRichViewException {
    return wrapped.getRichView(richFilterId, richViewId, user);
  }

  /**
   * The column list is forwarded as the same object. The initial columns come only from
   * NavigableField entries; the other column kinds are added by separate methods below.
   */
  @Override
  public RichViewDef createRichView(
      Long richFilterId, ValidName name, boolean showTotalsRow, List<NavigableField> columns, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NameValidationException {
    return wrapped.createRichView(richFilterId, name, showTotalsRow, columns, user);
  }

  /**
   * showTotalsRowUpdate is a boxed Boolean, so it can be null. This differs from the primitive
   * flag taken at creation.
   */
  @Override
  public RichViewDef updateRichView(
      Long richFilterId,
      Integer richViewId,
      @Nullable ValidName nameUpdate,
      @Nullable Boolean showTotalsRowUpdate,
      ApplicationUser user)
      throws NoSuchRichFilterException,
          UnauthorizedException,
          NoSuchRichViewException,
          NameValidationException {
    return wrapped.updateRichView(
        richFilterId, richViewId, nameUpdate, showTotalsRowUpdate, user);
  }

  @Override
  public void deleteRichView(Long richFilterId, Integer richViewId, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    wrapped.deleteRichView(richFilterId, richViewId, user);
  }

  @Override
  public void moveRichView(
      Long richFilterId, Integer toMove, @Nullable Integer destination, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException {
    wrapped.moveRichView(richFilterId, toMove, destination, user);
  }

  /**
   * The override is nullable. Null is forwarded as null, and storage decides what the copy's
   * totals-row setting becomes.
   */
  @Override
  public RichViewDef copyRichView(
      Long richFilterId,
      Integer toCopy,
      ValidName name,
      @Nullable Boolean showTotalsRowOverride,
      ApplicationUser user)
      throws NoSuchRichFilterException,
          NoSuchRichViewException,
          NameValidationException,
          UnauthorizedException {
    return wrapped.copyRichView(richFilterId, toCopy, name, showTotalsRowOverride, user);
  }

  @Override
  public List<? extends RichViewColumnDef> listRichViewColumns(
      Long richFilterId, Integer richViewId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException {
    return wrapped.listRichViewColumns(richFilterId, richViewId, user);
  }

  /**
   * The four column-creation methods reach four distinct storage methods: a Jira field, a smart
   * filter, a custom value or a special column type. Each declares its own missing-entity
   * exception.
   */
  @Override
  public RichViewColumnDef createRichViewFieldColumn(
      Long richFilterId, Integer richViewId, NavigableField navField, ApplicationUser user)
      throws NoSuchRichFilterException,
          NoSuchRichViewException,
          RichViewValidationException,
          UnauthorizedException {
    return wrapped.createRichViewFieldColumn(richFilterId, richViewId, navField, user);
  }

  /**
   * The smart-filter id refers to an entity of the same rich filter. NoSuchSmartFilterException is
   * declared for it.
   */
  @Override
  public RichViewColumnDef createRichViewSmartColumn(
      Long richFilterId, Integer richViewId, Integer smartFilterId, ApplicationUser user)
      throws NoSuchRichFilterException,
          UnauthorizedException,
          NoSuchRichViewException,
          NoSuchSmartFilterException,
          RichViewValidationException {
    return wrapped.createRichViewSmartColumn(richFilterId, richViewId, smartFilterId, user);
  }

  /**
   * The custom-value id is resolved by storage. NoSuchCustomValueException is declared for an
   * unknown id.
   */
  @Override
  public RichViewColumnDef createRichViewCustomColumn(
      Long richFilterId, Integer richViewId, Integer customValId, ApplicationUser user)
      throws NoSuchRichFilterException,
          NoSuchRichViewException,
          NoSuchCustomValueException,
          UnauthorizedException,
          RichViewValidationException {
    return wrapped.createRichViewCustomColumn(richFilterId, richViewId, customValId, user);
  }

  /**
   * A special column is identified only by its SpecialColumnType value, with no other
   * configuration.
   */
  @Override
  public RichViewColumnDef createRichViewSpecialColumn(
      Long richFilterId, Integer richViewId, SpecialColumnType type, ApplicationUser user)
      throws NoSuchRichFilterException,
          UnauthorizedException,
          NoSuchRichViewException,
          RichViewValidationException {
    return wrapped.createRichViewSpecialColumn(richFilterId, richViewId, type, user);
  }

  @Override
  public void deleteRichViewColumn(
      Long richFilterId, Integer richViewId, Integer columnId, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    wrapped.deleteRichViewColumn(richFilterId, richViewId, columnId, user);
  }

  /**
   * richViewId and toMove are both Integer and must keep this order. A missing column surfaces as
   * NoSuchRichViewColumnException.
   */
  @Override
  public void moveRichViewColumn(
      Long richFilterId,
      Integer richViewId,
      Integer toMove,
      @Nullable Integer destination,
      ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewColumnException {
    wrapped.moveRichViewColumn(richFilterId, richViewId, toMove, destination, user);
  }

  /**
   * The options map itself is non-null, but its values may be null. The map is forwarded without
   * being read or copied.
   */
  @Override
  public RichViewColumnDef updateRichViewColumn(
      Long richFilterId,
      Integer richViewId,
      Integer columnId,
      Map<String, @Nullable Object> options,
      ApplicationUser user)
      throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichViewColumnException {
    return wrapped.updateRichViewColumn(richFilterId, richViewId, columnId, options, user);
  }

  @Override
  public List<? extends RichQueueDef> listRichQueues(Long richFilterId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException {
    return wrapped.listRichQueues(richFilterId, user);
  }

  @Override
  public RichQueueDef getRichQueue(Long richFilterId, Integer richQueueId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException, NoSuchRichQueueException {
    return wrapped.getRichQueue(richFilterId, richQueueId, user);
  }

  /**
   * The colour, query and view-id list are all nullable and forwarded as given. The list is passed
   * as the same object or as null.
   */
  @Override
  public RichQueueDef createRichQueue(
      Long richFilterId,
      ValidName name,
      @Nullable ValidColor color,
      @Nullable JqlQuery query,
      @Nullable List<Integer> viewIds,
      ApplicationUser user)
      throws NoSuchRichFilterException,
          UnauthorizedException,
          NameValidationException,
          RichQueueValidationException,
          NoSuchRichQueueException,
          NoSuchRichViewException {
    return wrapped.createRichQueue(richFilterId, name, color, query, viewIds, user);
  }

  /**
   * viewIds is forwarded alongside the other updates. NoSuchRichViewException is declared,
   * matching the creation method.
   */
  @Override
  public RichQueueDef updateRichQueue(
      Long richFilterId,
      Integer richQueueId,
      @Nullable ValidName nameUpdate,
      @Nullable ValidColor colorUpdate,
      @Nullable JqlQuery queryUpdate,
      @Nullable List<Integer> viewIds,
      ApplicationUser user)
      throws NoSuchRichFilterException,
          UnauthorizedException,
          NoSuchRichQueueException,
          NameValidationException,
          RichQueueValidationException,
          NoSuchRichViewException {
    return wrapped.updateRichQueue(
        richFilterId, richQueueId, nameUpdate, colorUpdate, queryUpdate, viewIds, user);
  }

  /**
   * Copying takes a new name plus an optional colour and query. A null colour or query is passed
   * to storage as null.
   */
  @Override
  public RichQueueDef copyRichQueue(
      Long richFilterId,
      Integer toCopy,
      ValidName name,
      @Nullable ValidColor color,
      @Nullable JqlQuery query,
      ApplicationUser user)
      throws NoSuchRichFilterException,
          NoSuchRichQueueException,
          NameValidationException,
          UnauthorizedException {
    return wrapped.copyRichQueue(richFilterId, toCopy, name, color, query, user);
  }

  @Override
  public void deleteRichQueue(Long richFilterId, Integer richQueueId, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    wrapped.deleteRichQueue(richFilterId, richQueueId, user);
  }

  @Override
  public void moveRichQueue(
      Long richFilterId, Integer toMove, @Nullable Integer destination, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException {
    wrapped.moveRichQueue(richFilterId, toMove, destination, user);
  }

  @Override
  public RichQueueViewDef createRichQueueView(
      Long richFilterId, Integer richQueueId, Integer richViewId, ApplicationUser user)
      throws NoSuchRichFilterException,
          UnauthorizedException,
          NoSuchRichQueueException,
          NoSuchRichViewException,
          RichQueueValidationException {
    return wrapped.createRichQueueView(richFilterId, richQueueId, richViewId, user);
  }

  /**
   * Unlike the other listing methods, the user here is non-null and UnauthorizedException is
   * declared.
   */
  @Override
  public List<? extends RichQueueViewDef> listRichQueueViews(
      Long richFilterId, Integer richQueueId, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException {
    return wrapped.listRichQueueViews(richFilterId, richQueueId, user);
  }

  @Override
  public void deleteRichQueueView(
      Long richFilterId, Integer richQueueId, Integer queueViewId, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    wrapped.deleteRichQueueView(richFilterId, richQueueId, queueViewId, user);
  }

  /**
   * richQueueId and queueViewId are both Integer, so their order must match the storage method.
   */
  @Override
  public void moveRichQueueView(
      Long richFilterId,
      Integer richQueueId,
      Integer queueViewId,
      @Nullable Integer destination,
      ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException {
    wrapped.moveRichQueueView(
        richFilterId, richQueueId, queueViewId, destination, user);
  }

  @Override
  public List<? extends CustomValueDef> listCustomValues(
      Long richFilterId, @Nullable ApplicationUser user) throws NoSuchRichFilterException {
    return wrapped.listCustomValues(richFilterId, user);
  }

  @Override
  public CustomValueDef getCustomValue(Long richFilterId, Integer customValueId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException, NoSuchCustomValueException {
    return wrapped.getCustomValue(richFilterId, customValueId, user);
  }

  /**
   * The display key is an Optional rather than a nullable parameter. Optional.empty() is the
   * absent form, and it is forwarded without being unwrapped.
   */
  @Override
  public CustomValueDef createCustomValue(
      Long richFilterId,
      ValidName name,
      CustomValueColor color,
      BaseValue baseValue,
      TotalType totalType,
      Optional<DisplayKey> display,
      ValidClause clause,
      ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    return wrapped.createCustomValue(
        richFilterId, name, color, baseValue, totalType, display, clause, user);
  }

  /**
   * Every update is an Optional and is passed on as is. This layer never calls isPresent or get,
   * so the rule for which fields change lives entirely in storage.
   */
  @Override
  public CustomValueDef updateCustomValue(
      Long richFilterId,
      Integer customValueId,
      Optional<ValidName> nameUpdate,
      Optional<CustomValueColor> colorUpdate,
      Optional<BaseValue> baseUpdate,
      Optional<TotalType> totalUpdate,
      Optional<DisplayKey> displayUpdate,
      Optional<ValidClause> clauseUpdate,
      ApplicationUser user)
      throws NoSuchRichFilterException, NoSuchCustomValueException, UnauthorizedException {
    return wrapped.updateCustomValue(
        richFilterId,
        customValueId,
        nameUpdate,
        colorUpdate,
        baseUpdate,
        totalUpdate,
        displayUpdate,
        clauseUpdate,
        user);
  }

  @Override
  public void deleteCustomValue(
      Long richFilterId, Integer customValueId, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    wrapped.deleteCustomValue(richFilterId, customValueId, user);
  }

  @Override
  public void moveCustomValue(
      Long richFilterId, Integer toMove, @Nullable Integer destination, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchCustomValueException {
    wrapped.moveCustomValue(richFilterId, toMove, destination, user);
  }

  @Override
  public CustomRatioDef getCustomRatio(Long richFilterId, Integer customRatioId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException, NoSuchCustomRatioException {
    return wrapped.getCustomRatio(richFilterId, customRatioId, user);
  }

  /**
   * The numerator and denominator pairs share the types RatioBaseValue and ValidClause, so a
   * swapped pair still compiles. The argument order below must mirror this signature exactly.
   */
  @Override
  public CustomRatioDef createCustomRatio(
      Long richFilterId,
      ValidName name,
      CustomValueColor color,
      RatioBaseValue numeratorBase,
      ValidClause numeratorClause,
      RatioBaseValue denominatorBase,
      ValidClause denominatorClause,
      DisplayFormat display,
      Optional<DisplayKey> decimalFormat,
      ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    return wrapped.createCustomRatio(
        richFilterId,
        name,
        color,
        numeratorBase,
        numeratorClause,
        denominatorBase,
        denominatorClause,
        display,
        decimalFormat,
        user);
  }

  /**
   * No checked exceptions are declared, so any failure reaching the caller from this call is
   * unchecked.
   */
  @Override
  public CustomRatioDef updateCustomRatio(
      Long richFilterId,
      Integer customRatioId,
      Optional<ValidName> nameUpdate,
      Optional<CustomValueColor> colorUpdate,
      Optional<RatioBaseValue> numeratorBaseUpdate,
      Optional<ValidClause> numeratorClauseUpdate,
      Optional<RatioBaseValue> denominatorBaseUpdate,
      Optional<ValidClause> denominatorClauseUpdate,
      Optional<DisplayFormat> displayUpdate,
      Optional<DisplayKey> decimalFormatUpdate,
      ApplicationUser user) {
    // The order here must mirror the parameter list. For example, swapping the two base updates
    // would exchange the numerator and denominator bases without any compile error.
    return wrapped.updateCustomRatio(
        richFilterId,
        customRatioId,
        nameUpdate,
        colorUpdate,
        numeratorBaseUpdate,
        numeratorClauseUpdate,
        denominatorBaseUpdate,
        denominatorClauseUpdate,
        displayUpdate,
        decimalFormatUpdate,
        user);
  }

  @Override
  public void deleteCustomRatio(
      Long richFilterId, Integer customRatioId, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    wrapped.deleteCustomRatio(richFilterId, customRatioId, user);
  }

  @Override
  public void moveCustomRatio(
      Long richFilterId,
      Integer toMove,
      @Nullable Integer destination,
      ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchCustomRatioException {
    wrapped.moveCustomRatio(richFilterId, toMove, destination, user);
  }

  @Override
  public List<? extends TimeSeriesDef> listTimeSeries(
      Long richFilterId, @Nullable ApplicationUser user) throws NoSuchRichFilterException {
    return wrapped.listTimeSeries(richFilterId, user);
  }

  @Override
  public TimeSeriesDef getTimeSeries(Long richFilterId, Integer seriesId, @Nullable ApplicationUser user)
      throws NoSuchRichFilterException, NoSuchTimeSeriesException {
    return wrapped.getTimeSeries(richFilterId, seriesId, user);
  }

  /**
   * The date mapper is supplied only at creation. NoSuchCustomValueException is declared alongside
   * the missing-filter and authorization failures.
   */
  @Override
  public TimeSeriesDef createTimeSeries(
      Long richFilterId,
      ValidName name,
      ValidColor color,
      DateMapper dateMapper,
      SeriesValue seriesValue,
      ValidClause mainQuery,
      ApplicationUser user)
      throws NoSuchRichFilterException, NoSuchCustomValueException, UnauthorizedException {
    return wrapped.createTimeSeries(
        richFilterId, name, color, dateMapper, seriesValue, mainQuery, user);
  }

  /**
   * This method offers no DateMapper update. Only the name, colour, series value and main query
   * can be passed, each as an Optional forwarded without unwrapping.
   */
  @Override
  public TimeSeriesDef updateTimeSeries(
      Long richFilterId,
      Integer seriesId,
      Optional<ValidName> nameUpdate,
      Optional<ValidColor> colorUpdate,
      Optional<SeriesValue> valueUpdate,
      Optional<ValidClause> mainQueryUpdate,
      ApplicationUser user)
      throws NoSuchRichFilterException,
          NoSuchTimeSeriesException,
          NoSuchCustomValueException,
          UnauthorizedException {
    return wrapped.updateTimeSeries(
        richFilterId, seriesId, nameUpdate, colorUpdate, valueUpdate, mainQueryUpdate, user);
  }

  @Override
  public void deleteTimeSeries(
      Long richFilterId, Integer seriesId, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException {
    wrapped.deleteTimeSeries(richFilterId, seriesId, user);
  }

  /**
   * As with the other move methods, a null destination is forwarded unchanged. A missing series
   * surfaces as NoSuchTimeSeriesException.
   */
  @Override
  public void moveTimeSeries(
      Long richFilterId, Integer toMove, @Nullable Integer destination, ApplicationUser user)
      throws NoSuchRichFilterException, UnauthorizedException, NoSuchTimeSeriesException {
    wrapped.moveTimeSeries(richFilterId, toMove, destination, user);
  }
}
