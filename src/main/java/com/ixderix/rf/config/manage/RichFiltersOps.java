/*
 * Declares the management contract for rich filters and the parts that belong to each one: static,
 * dynamic and smart quick filters with their clauses, views with their columns, queues with their
 * view links, custom values, ratios and time series. A Jira SearchRequest sits underneath each
 * rich filter. Every child operation names the owning rich filter by its Long id and the child by
 * an Integer id, so a caller must already know the rich filter before it can reach any of its
 * parts. Most read methods accept a nullable user. Most methods that change data take a non-null
 * user and declare UnauthorizedException. The package default makes every unannotated parameter
 * and return non-null.
 */
package com.ixderix.rf.config.manage;

import com.atlassian.activeobjects.tx.Transactional;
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
 * Active Objects uses this annotation to run each interface method in one database transaction
 * when the implementation is wrapped by its transaction processor. A method that changes several
 * rows then commits or rolls back as a whole.
 */
@Transactional
public interface RichFiltersOps {
    /**
     * Under the package non-null default the return cannot be null, so an unknown id has to be
     * reported through NoSuchRichFilterException. The user may be null, which lets an anonymous
     * caller reach this lookup.
     */
    RichFilterDef getRichFilter(final Long id,
                                final @Nullable ApplicationUser user) throws NoSuchRichFilterException;

    /**
     * Returns the rich filters counted as editable for the given user, who may be null. The
     * wildcard element type lets callers read the entries as RichFilterDef but not add to the
     * list.
     */
    List<? extends RichFilterDef> listEditableRichFilters(final @Nullable ApplicationUser user);

    /**
     * Works like the editable listing but for filters that can be queried. This list and the
     * editable one are separate calls, and nothing in this contract makes one a subset of the
     * other.
     */
    List<? extends RichFilterDef> listQueryableRichFilters(final @Nullable ApplicationUser user);

    /**
     * Paged search over rich filters. The query may be null, offset and maxResults select the
     * window, and the two booleans choose the sort key and its direction. The caller passes
     * basicSearchResult, which turns the SearchRequest of each matching rich filter into the
     * nested JiraFilterSearchResult, so that conversion stays outside this interface.
     */
    RichFilterSearchResultList findRichFilters(@Nullable String query, boolean myOwned, int maxResults,
                                               int offset, boolean sortName, boolean sortDescending,
                                               final @Nullable ApplicationUser user,
                                               Function<SearchRequest,RichFilterSearchResult.JiraFilterSearchResult> basicSearchResult);

    /**
     * Single-id form of the search above. It uses the same caller-supplied SearchRequest
     * conversion, so one result and a page of results are built the same way. An unknown id raises
     * NoSuchRichFilterException.
     */
    RichFilterSearchResult findRichFilter(Long id,
                                          final @Nullable ApplicationUser user,
                                          Function<SearchRequest,RichFilterSearchResult.JiraFilterSearchResult> basicSearchResult)
            throws NoSuchRichFilterException;

    /**
     * Name and description arrive as ValidName and ValidDescription wrappers instead of raw
     * strings. The Jira filter and the owner are both non-null here, unlike the variant below.
     */
    RichFilterDef createRichFilter(ValidName name,
                                   ValidDescription description,
                                   SearchRequest jira_filter,
                                   ApplicationUser owner) throws UnauthorizedException;

    /**
     * Differs from createRichFilter in that jira_filter may be null, so a rich filter can be
     * created here with no SearchRequest behind it.
     */
    RichFilterDef createRichFilterWithoutValidation(ValidName name,
                                   ValidDescription description,
                                   final @Nullable SearchRequest jira_filter,
                                   ApplicationUser user) throws UnauthorizedException;

    /**
     * Only id and user are required. Name, description, Jira filter, editor set and property map
     * may each be null, and each property value inside the map may itself be null.
     */
    RichFilterDef updateRichFilter(final Long id,
                                   final @Nullable ValidName name,
                                   final @Nullable ValidDescription description,
                                   final @Nullable SearchRequest jira_filter,
                                   final @Nullable Set<ApplicationUser> editors,
                                   final @Nullable Map<String, @Nullable Object> updatedProperties,
                                   final ApplicationUser user) throws NoSuchRichFilterException,
                                                                      UnauthorizedException;

    /**
     * Takes only the rich filter id. It has no user parameter and declares no
     * UnauthorizedException, unlike the other methods that change a rich filter.
     */
    void updateRichFilterLastUsage(Long richFilterId) throws NoSuchRichFilterException;

    /**
     * The copy needs a fresh ValidName. The source is found by id, so an unknown id surfaces as
     * NoSuchRichFilterException.
     */
    RichFilterDef copyRichFilter(Long id, ValidName name, ApplicationUser user) throws NoSuchRichFilterException,
                                                               UnauthorizedException;

    /**
     * Unlike the other deletes, this one takes the RichFilterDef object itself instead of its id.
     * It can still report NoSuchRichFilterException.
     */
    void deleteRichFilter(RichFilterDef richFilter, ApplicationUser user) throws UnauthorizedException,
            NoSuchRichFilterException;

    /**
     * Lists the static filters of one rich filter. Only an unknown rich filter is declared as a
     * failure.
     */
    List<? extends StaticFilterDef> listStaticFilters(Long richFilterId,
                                                   final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException;

    /**
     * Needs both ids. The two checked exceptions tell apart an unknown rich filter and an unknown
     * static filter inside it.
     */
    StaticFilterDef getStaticFilter(Long richFilterId, Integer id,
                                    final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchStaticFilterException;

    /**
     * The clause is passed as a QuickFilterClause together with a ValidName and a ValidColor.
     * NameValidationException is declared even though the name is already a ValidName, so further
     * name checks remain possible at this level.
     */
    StaticFilterDef createStaticFilter(Long richFilterId,
                                       ValidName name,
                                       ValidColor color,
                                       QuickFilterClause clause,
                                       ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException, NameValidationException;

    /**
     * Name, color and clause may each be null on update. The static filter is picked by its
     * Integer id inside the rich filter.
     */
    StaticFilterDef updateStaticFilter(Long richFilterId,
                                       Integer id,
                                       final @Nullable ValidName name,
                                       final @Nullable ValidColor color,
                                       final @Nullable QuickFilterClause clause,
                                       ApplicationUser user) throws NoSuchRichFilterException,
                                                                             NoSuchStaticFilterException,
                                                                             UnauthorizedException,
                                                                             NameValidationException;

    /**
     * Declares no NoSuchStaticFilterException, unlike update and move. Callers therefore have no
     * checked signal for an unknown static filter id here.
     */
    void deleteStaticFilter(Long richFilterId, Integer id,
                            ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException;

    /**
     * Moves one static filter within the ordering of its rich filter. newIndex is a boxed Integer
     * and may be null.
     */
    void moveStaticFilter(final Long richFilterId,
                          final Integer staticFilterId,
                          final @Nullable Integer newIndex,
                          ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException, NoSuchStaticFilterException;

    /**
     * Lists the dynamic filters of one rich filter. Only an unknown rich filter is a declared
     * failure.
     */
    List<? extends DynamicFilterDef> listDynamicFilters(Long richFilterId,
                                                     final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException;

    /**
     * Looks up a dynamic filter by the pair of ids and separates a missing parent from a missing
     * child through two exception types.
     */
    DynamicFilterDef getDynamicFilter(Long richFilterId, Integer id,
                                      final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchDynamicFilterException;

    /**
     * A dynamic filter is created from a DynamicFilterHandler and not from a name or clause.
     * Failures of that handler's setup come back as DynamicFilterValidationException.
     */
    DynamicFilterDef createDynamicFilter(Long richFilterId,
                                         DynamicFilterHandler dynamicHandler,
                                         ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException, DynamicFilterValidationException;

    /**
     * enabled and group are primitive booleans, so every update has to supply both. Only the
     * handler configuration map is optional, and its values may be null.
     */
    DynamicFilterDef updateDynamicFilter(Long richFilterId,
                                         Integer id,
                                         boolean enabled,
                                         boolean group,
                                         final @Nullable Map<String, @Nullable Object> hndlrConfig,
                                         ApplicationUser user) throws NoSuchRichFilterException,
                                                                      NoSuchDynamicFilterException,
                                                                      UnauthorizedException;

    /**
     * Like the other child deletes, this needs only the two ids and the user. No not-found
     * exception is declared for the dynamic filter.
     */
    void deleteDynamicFilter(Long richFilterId, Integer id,
                             ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException;

    /**
     * Reorders a dynamic filter inside its rich filter. newIndex may be null, and an unknown
     * dynamic filter is reported as NoSuchDynamicFilterException.
     */
    void moveDynamicFilter(final Long richFilterId,
                           final Integer dynamicFilterId,
                           final @Nullable Integer newIndex,
                           ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException, NoSuchDynamicFilterException;

    /**
     * Lists the smart filters of one rich filter.
     */
    List<? extends SmartFilterDef> listSmartFilters(Long richFilterId,
                                                 final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException;

    /**
     * Looks up a smart filter by the pair of ids and separates a missing parent from a missing
     * child.
     */
    SmartFilterDef getSmartFilter(Long richFilterId, Integer id,
                                  final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchSmartFilterException;

    /**
     * A new smart filter takes a name and a default tag from SmartFilterDef.TagTypes. Its clauses
     * are added afterwards through createSmartFilterClause.
     */
    SmartFilterDef createSmartFilter(Long richFilterId, ValidName name,
                                     SmartFilterDef.TagTypes defaultTag,
                                     ApplicationUser user) throws NoSuchRichFilterException,
            NameValidationException, UnauthorizedException;

    /**
     * The annotation sits between the outer and nested type names because Java requires a type
     * annotation on a qualified nested type to come right before the simple name. Here it makes
     * defaultTag nullable, and name may be null as well.
     */
    SmartFilterDef updateSmartFilter(Long richFilterId, Integer id, final @Nullable ValidName name,
                                     final SmartFilterDef.@Nullable TagTypes defaultTag, ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchSmartFilterException, NameValidationException,
            UnauthorizedException;

    /**
     * Deletes a smart filter by its two ids. No NoSuchSmartFilterException is declared.
     */
    void deleteSmartFilter(Long richFilterId, Integer id,
                           ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException;

    /**
     * The parameter for the moved smart filter is named tagFilterId here. newIndex may be null.
     */
    void moveSmartFilter(Long richFilterId, Integer tagFilterId, final @Nullable Integer newIndex,
                         ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchSmartFilterException;

    /**
     * Copies an existing smart filter under a new, required name. The default tag may be null.
     */
    SmartFilterDef copySmartFilter(Long richFilterId, Integer id, ValidName name,
                                   final SmartFilterDef.@Nullable TagTypes defaultTag, ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchSmartFilterException, NameValidationException,
            UnauthorizedException;

    /**
     * Takes a smartFilterId but declares only NoSuchRichFilterException, so an unknown smart
     * filter has no checked signal on this call.
     */
    List<? extends SmartFilterClauseDef> listSmartFilterClauses(Long richFilterId,
                                                      Integer smartFilterId,
                                                      final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException;


    /**
     * Narrows the non-null default on this method to its parameters and return type. Color, name,
     * clause and all ids must therefore be non-null when a clause is created.
     */
    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    SmartFilterClauseDef createSmartFilterClause(Long richFilterId,
                                                 Integer smartFilterId,
                                                 ValidColor color,
                                                 ValidName name,
                                                 QuickFilterClause clause,
                                                 ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchSmartFilterException, ColorValidationException,
            NameValidationException, SmartFilterValidationException, UnauthorizedException;

    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    SmartFilterClauseDef updateSmartFilterClause(Long richFilterId,
                                                 Integer smartFilterId,
                                                 Integer smartFilterClauseId,
                                                 final @Nullable ValidColor color,
                                                 final @Nullable ValidName name,
                                                 final @Nullable QuickFilterClause clause,
                                                 ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchSmartFilterClauseException, NameValidationException,
            UnauthorizedException, ColorValidationException;

    /**
     * A clause is addressed by three ids: rich filter, smart filter and clause. Only a missing
     * rich filter is a declared failure.
     */
    void deleteSmartFilterClause(Long richFilterId,
                                 Integer smartFilterId,
                                 Integer smartFilterClauseId,
                                 ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException;

    /**
     * Reorders one clause inside its smart filter. newIndex may be null, and an unknown clause
     * raises NoSuchSmartFilterClauseException.
     */
    void moveSmartFilterClause(final Long richFilterId,
                               final Integer smartFilterId,
                               final Integer smartFilterClauseId,
                               final @Nullable Integer newIndex,
                               ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException,
            NoSuchSmartFilterClauseException;

    /**
     * Lists the views of one rich filter.
     */
    List<? extends RichViewDef> listRichViews(Long richFilterId,
                                             final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException;

    /**
     * Looks up a view by the pair of ids and separates a missing rich filter from a missing view.
     */
    RichViewDef getRichView(Long richFilterId, Integer id,
                            final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchRichViewException;

    /**
     * A view starts with an ordered list of Jira NavigableField columns. isDefaultView is a
     * primitive boolean and so must be given on create.
     */
    RichViewDef createRichView(Long richFilterId, ValidName name,
                               boolean isDefaultView,
                               List<NavigableField> columns,
                               ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException, NameValidationException;

    /**
     * isDefaultView is a boxed, nullable Boolean on update, so a caller may pass null for it just
     * as it may for the name.
     */
    RichViewDef updateRichView(Long richFilterId, Integer id,
                               final @Nullable ValidName name,
                               final @Nullable Boolean isDefaultView,
                               ApplicationUser user) throws NoSuchRichFilterException,
                                                                           UnauthorizedException,
                                                                           NoSuchRichViewException,
            NameValidationException;

    /**
     * Copies a view under a new, required name. isDefaultView may be null here as well.
     */
    RichViewDef copyRichView(Long richFilterId, Integer id, ValidName name,
                             final @Nullable Boolean isDefaultView, ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchRichViewException, NameValidationException,
            UnauthorizedException;

    /**
     * Deletes a view by its two ids. Only a missing rich filter is a declared failure.
     */
    void deleteRichView(Long richFilterId, Integer id, ApplicationUser user) throws NoSuchRichFilterException,
            UnauthorizedException;

    /**
     * Reorders a view inside its rich filter. newIndex may be null.
     */
    void moveRichView(final Long richFilterId,
                      final Integer richViewId,
                      final @Nullable Integer newIndex,
                      ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException,
            NoSuchRichViewException;

    /**
     * Takes the view id but declares only NoSuchRichFilterException, so an unknown view has no
     * checked signal on this call.
     */
    List<? extends RichViewColumnDef> listRichViewColumns(Long richFilterId,
                                                            Integer richViewId,
                                                            final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException;

    /**
     * One of four column-creation methods. Each one adds a different kind of column to a view.
     * This one adds a Jira NavigableField.
     */
    RichViewColumnDef createRichViewFieldColumn(Long richFilterId,
                                          Integer viewId,
                                          NavigableField column,
                                          ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchRichViewException,
                                                                                                   RichViewValidationException,
                                                                                                   UnauthorizedException;

    /**
     * Adds a column backed by a smart filter. That filter has to exist in the same rich filter, or
     * NoSuchSmartFilterException is raised.
     */
    RichViewColumnDef createRichViewSmartColumn(Long richFilterId,
                                          final Integer viewId,
                                          final Integer smartFilterId,
                                          ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchRichViewException, NoSuchSmartFilterException, UnauthorizedException, RichViewValidationException;

    /**
     * Adds a column backed by a custom value of the same rich filter. An unknown custom value id
     * raises NoSuchCustomValueException.
     */
    RichViewColumnDef createRichViewCustomColumn(Long richFilterId,
                                          Integer viewId,
                                          Integer customValueId,
                                          ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchRichViewException, NoSuchCustomValueException, UnauthorizedException, RichViewValidationException;



    /**
     * Adds a column of one of the SpecialColumnType kinds. No other object has to be looked up for
     * it.
     */
    RichViewColumnDef createRichViewSpecialColumn(Long richFilterId,
                                          Integer viewId,
                                          SpecialColumnType column,
                                          ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException, RichViewValidationException;

    /**
     * Removes a column by rich filter, view and column ids. No not-found exception is declared for
     * the view or the column.
     */
    void deleteRichViewColumn(Long richFilterId, Integer viewId, Integer id, ApplicationUser user)
                                                                                                          throws NoSuchRichFilterException,
                                                                                                                 UnauthorizedException;

    /**
     * Reorders a column within its view. newIndex may be null, and an unknown column raises
     * NoSuchRichViewColumnException.
     */
    void moveRichViewColumn(final Long richFilterId,
                            final Integer richViewId,
                            final Integer columnId,
                            final @Nullable Integer newIndex,
                            ApplicationUser user) throws NoSuchRichFilterException, NoSuchRichViewColumnException,
            UnauthorizedException;

    /**
     * The properties map itself must be non-null, but each value in it may be null.
     */
    RichViewColumnDef updateRichViewColumn(Long richFilterId, Integer richViewId, Integer id,
                                         Map<String, @Nullable Object> properties,
                                         ApplicationUser user) throws NoSuchRichFilterException,
            NoSuchRichViewColumnException,
            UnauthorizedException;

    /**
     * Lists the queues of one rich filter.
     */
    List<? extends RichQueueDef> listRichQueues(Long richFilterId,
                                                  final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException;

    /**
     * Looks up a queue by the pair of ids and separates a missing rich filter from a missing
     * queue.
     */
    RichQueueDef getRichQueue(Long richFilterId, Integer id,
                              final @Nullable ApplicationUser user) throws NoSuchRichFilterException, NoSuchRichQueueException;

    /**
     * Color, JqlQuery and the list of view ids may each be null. Listed view ids that are unknown
     * can surface as NoSuchRichViewException.
     */
    RichQueueDef createRichQueue(Long richFilterId,
                                 ValidName name,
                                 final @Nullable ValidColor color,
                                 final @Nullable JqlQuery sqlQuery,
                                 final @Nullable List<Integer> richViewIds,
                                 final ApplicationUser user) throws NoSuchRichFilterException,
            UnauthorizedException, NameValidationException, RichQueueValidationException, NoSuchRichQueueException, NoSuchRichViewException;

    /**
     * Every field except the ids and the user may be null. richViewIds carries the view links of
     * the queue, and an unknown view id raises NoSuchRichViewException.
     */
    RichQueueDef updateRichQueue(final Long richFilterId,
                                 final Integer id,
                                 final @Nullable ValidName name,
                                 final @Nullable ValidColor color,
                                 final @Nullable JqlQuery sqlQuery,
                                 final @Nullable List<Integer> richViewIds,
                                 final ApplicationUser user) throws NoSuchRichFilterException,
            UnauthorizedException, NoSuchRichQueueException, NameValidationException, RichQueueValidationException, NoSuchRichViewException;

    /**
     * Copies a queue under a new, required name, with an optional color and query. There is no
     * view-id list here, unlike create and update.
     */
    RichQueueDef copyRichQueue(final Long richFilterId,
                               final Integer richQueueId,
                               final ValidName name,
                               final @Nullable ValidColor color,
                               final @Nullable JqlQuery sqlQuery,
                               final ApplicationUser user) throws NoSuchRichFilterException, NoSuchRichQueueException, NameValidationException, UnauthorizedException;

    /**
     * Deletes a queue by its two ids. Only a missing rich filter is a declared failure.
     */
    void deleteRichQueue(Long richFilterId, Integer id, ApplicationUser user) throws NoSuchRichFilterException,
                                                                                             UnauthorizedException;

    /**
     * Reorders a queue inside its rich filter. newIndex may be null.
     */
    void moveRichQueue(final Long richFilterId,
                       final Integer richQueueId,
                       final @Nullable Integer newIndex,
                       final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException;

    /* rich queue views*/
    @Deprecated
    RichQueueViewDef createRichQueueView(final Long richFilterId, final Integer richQueueId,
                                                   final Integer richViewId, final ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException, NoSuchRichViewException, RichQueueValidationException;

    /**
     * The user is non-null and UnauthorizedException is declared, unlike the other list methods,
     * so listing a queue's views needs an identified caller.
     */
    List<? extends RichQueueViewDef> listRichQueueViews(final Long richFilterId, final Integer richQueueId,
                                                      final ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException;

    /**
     * The second parameter, id, is the queue id and richQueueViewId is the link inside it. This
     * delete is marked deprecated.
     */
    @Deprecated
    void deleteRichQueueView(final Long richFilterId, final Integer id, final Integer richQueueViewId,
                             final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException;

    /**
     * Reorders one queue-view link inside its queue. newIndex may be null.
     */
    void moveRichQueueView(final Long richFilterId, final Integer richQueueId, final Integer richQueueViewId,
                           final @Nullable Integer newIndex, final ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException;

    /* Custom Values */
    List<? extends CustomValueDef> listCustomValues(Long richFilterId,
                                                  final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException;

    /**
     * Looks up a custom value by the pair of ids and separates a missing rich filter from a
     * missing value.
     */
    CustomValueDef getCustomValue(Long richFilterId,
                                  Integer id,
                                  final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchCustomValueException;

    CustomValueDef createCustomValue(Long richFilterId,
                                     ValidName name,
                                     CustomValueColor color,
                                     BaseValue baseValue,
                                     TotalType totalType,
                                     Optional<DisplayKey> maybeDisplayKey,
                                     ValidClause clause,
                                     ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException;

    /**
     * Every changeable field comes wrapped in Optional, so the Optional objects themselves must be
     * non-null. Absence is expressed by an empty Optional.
     */
    CustomValueDef updateCustomValue(Long richFilterId,
                                     Integer id,
                                     Optional<ValidName> name,
                                     Optional<CustomValueColor> color,
                                     Optional<BaseValue> baseValue,
                                     Optional<TotalType> totalType,
                                     Optional<DisplayKey> maybeDisplayKey,
                                     Optional<ValidClause> clause,
                                     ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchCustomValueException, UnauthorizedException;

    /**
     * Deletes a custom value by its two ids. Only a missing rich filter is a declared failure.
     */
    void deleteCustomValue(Long richFilterId,
                           Integer id,
                           ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException;

    /**
     * Reorders a custom value inside its rich filter. newIndex may be null.
     */
    void moveCustomValue(final Long richFilterId,
                         final Integer customValueId,
                         final @Nullable Integer newIndex,
                         ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException,
            NoSuchCustomValueException;

    /* ratios */
    CustomRatioDef getCustomRatio(Long richFilterId,
                                  Integer id,
                                  final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchCustomRatioException;

    /**
     * A ratio is built from two halves, each a RatioBaseValue with its own ValidClause, plus a
     * DisplayFormat and an optional display key.
     */
    CustomRatioDef createCustomRatio(Long richFilterId,
                                     ValidName name,
                                     CustomValueColor color,
                                     RatioBaseValue numeratorBaseValue,
                                     ValidClause numeratorClause,
                                     RatioBaseValue denominatorBaseValue,
                                     ValidClause denominatorClause,
                                     DisplayFormat displayFormat,
                                     Optional<DisplayKey> maybeDisplayKey,
                                     ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException;

    /**
     * Declares no checked exceptions, unlike the other ratio methods. Any failure on update can
     * only reach the caller as an unchecked exception.
     */
    CustomRatioDef updateCustomRatio(Long richFilterId,
                                     Integer id,
                                     Optional<ValidName> name,
                                     Optional<CustomValueColor> color,
                                     Optional<RatioBaseValue> numeratorBaseValue,
                                     Optional<ValidClause> numeratorClause,
                                     Optional<RatioBaseValue> denominatorBaseValue,
                                     Optional<ValidClause> denominatorClause,
                                     Optional<DisplayFormat> displayFormat,
                                     Optional<DisplayKey> maybeDisplayKey,
                                     ApplicationUser user);

    /**
     * Deletes a ratio by its two ids. Only a missing rich filter is a declared failure.
     */
    void deleteCustomRatio(Long richFilterId, Integer id,
                           ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException;

    /**
     * Reorders a ratio inside its rich filter. newIndex may be null.
     */
    void moveCustomRatio(final Long richFilterId,
                         final Integer customRatioId,
                         final @Nullable Integer newIndex,
                         ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException,
            NoSuchCustomRatioException;

    /* time series */
    List<? extends TimeSeriesDef> listTimeSeries(Long richFilterId,
                                        final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException;

    /**
     * Looks up a time series by the pair of ids and separates a missing rich filter from a missing
     * series.
     */
    TimeSeriesDef getTimeSeries(Long richFilterId,
                                                              Integer id,
                                                              final @Nullable ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchTimeSeriesException;

    /**
     * Declares NoSuchCustomValueException, so the given SeriesValue can point at a custom value
     * that has to exist in this rich filter.
     */
    TimeSeriesDef createTimeSeries(Long richFilterId,
                                   ValidName name,
                                   ValidColor color,
                                   DateMapper dateMapper,
                                   SeriesValue seriesValue,
                                   ValidClause clause,
                                   ApplicationUser user) throws NoSuchRichFilterException, NoSuchCustomValueException, UnauthorizedException;

    /**
     * Has no DateMapper parameter, so through this contract the date mapping of a series can only
     * be set when the series is created.
     */
    TimeSeriesDef updateTimeSeries(Long richFilterId,
                                   Integer id,
                                   Optional<ValidName> name,
                                   Optional<ValidColor> color,
                                   Optional<SeriesValue> seriesValue,
                                   Optional<ValidClause> clause,
                                   ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchTimeSeriesException, NoSuchCustomValueException, UnauthorizedException;

    /**
     * Deletes a time series by its two ids. Only a missing rich filter is a declared failure.
     */
    void deleteTimeSeries(Long richFilterId, Integer id,
                           ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException;

    /**
     * Reorders a time series inside its rich filter. newIndex may be null.
     */
    void moveTimeSeries(final Long richFilterId, final Integer id,
                        final @Nullable Integer newIndex,
                        ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException,
            NoSuchTimeSeriesException;



}
