package com.ixderix.rf.config.store.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.field.CustomFieldDeletedEvent;
import com.atlassian.jira.event.issue.field.CustomFieldDetails;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.ShareManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.ixderix.rf.config.filters.impl.StoredCustomRatio;
import com.ixderix.rf.config.filters.impl.StoredCustomValue;
import com.ixderix.rf.config.filters.impl.StoredRichFilter;
import com.ixderix.rf.config.filters.impl.StoredRichQueue;
import com.ixderix.rf.config.filters.impl.StoredRichQueueView;
import com.ixderix.rf.config.filters.impl.StoredRichViewColumn;
import com.ixderix.rf.config.filters.impl.StoredTimeSeries;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFilterSearchResult;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.config.store.ao.entities.CustomRatioEntity;
import com.ixderix.rf.config.store.ao.entities.CustomValueEntity;
import com.ixderix.rf.config.store.ao.entities.DynamicFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterAdminEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichQueueEntity;
import com.ixderix.rf.config.store.ao.entities.RichQueueViewEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewColumnEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterEntity;
import com.ixderix.rf.config.store.ao.entities.TimeSeriesEntity;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.util.AcquiredClusterLock;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.json.ObjectMapperFactory;
import com.ixderix.rf.util.json.QotiObjectMapper;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Rich filters storage component using Atlassian Active Objects.
 */
@JiraComponent
@Profile("jira")
@NonNullByDefault({DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER,
                   DefaultLocation.RETURN_TYPE, DefaultLocation.TYPE_ARGUMENT, DefaultLocation.TYPE_BOUND})
public final class RichFiltersStorageComponentAOImpl implements RichFiltersStorageComponent,
                                                                InitializingBean,
                                                                DisposableBean {
  
  protected static final Logger log = Utils.getLogger (RichFiltersStorageComponentAOImpl.class);
 

  private final ActiveObjects ao;
  private final QrfSearchRequestManager searchRequestManager;
  private final PermissionsHelper permissionsHelper;
  private final ShareManager shareManager;
  private final EventPublisher eventPublisher;
  
  // Serialises changes to rich filter data across cluster nodes, both for updates and for custom
  // field cleanup.
  private final ClusterLock clusterLock;
  
  private static final QotiObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
  
  

  // ~~~~ Entity conversion
  
  
  /**
   * Convert {@link RichViewColumnEntity} to {@link StoredRichViewColumn} implementation,
   * dynamically based on the type of column.
   * @return concrete type which is a {@link StoredRichViewColumn} implementation
   */
  private static StoredRichViewColumn convertRichViewColumnEntity (
      final RichViewColumnEntity entity) {
    // Column kinds are checked in a fixed order: field ID, then smart filter, then custom value,
    // then special column type. A row with several of these set is classified by the first one
    // found.
    @Nullable final String fieldId = entity.getNavigableFieldId();
    @Nullable final SmartFilterEntity smartFilter;
    @Nullable final CustomValueEntity customValue;
    @Nullable final String specialColumn;
    
    if (null != fieldId) {
      return new StoredRichViewColumn.StoredFieldColumn (entity.getID(), 
                                    fieldId, 
                                    convertFromOptionsJson (entity.getOptionsJson()),
                                    entity.getSequence());
    }
    
    else if ((smartFilter = entity.getSmartFilter()) != null) {
      return new StoredRichViewColumn.StoredSmartColumn (entity.getID(),
                                    smartFilter.getID(),
                                    convertFromOptionsJson (entity.getOptionsJson()),
                                    entity.getSequence());
    }
      
    else if ((customValue = entity.getCustomValue()) != null) {
      return new StoredRichViewColumn.StoredCustomColumn (entity.getID(),
                                     customValue.getID(),
                                     convertFromOptionsJson (entity.getOptionsJson()),
                                     entity.getSequence());
    }
      
    else if ((specialColumn = entity.getSpecialColumnTypeId()) != null) {
      return new StoredRichViewColumn.StoredSpecialColumn (entity.getID(),
                                      specialColumn,
                                      convertFromOptionsJson (entity.getOptionsJson()),
                                      entity.getSequence());
    }
    
    else {
      // A row matching no kind still converts to an unknown column, keeping its ID, options and
      // sequence, so a bad row does not break loading the view.
      log.warn ("Found view column {}, but not its associated smart filter",
                entity.getID());
      return new StoredRichViewColumn.StoredUnknownColumn (entity.getID(),
                                      convertFromOptionsJson (entity.getOptionsJson()),
                                      entity.getSequence());
    }
  }
  
  
  private static List<StoredRichQueue> convertRichQueueEntities (final RichQueueEntity[] 
                                                                                  richQueues,
                                                                 final boolean alreadySorted) {
    // When alreadySorted is true the array is used in its given order. Otherwise it is ordered by
    // sequence before conversion.
    return Arrays.stream (alreadySorted ? richQueues : sequenceSort (richQueues))
                 .map (RichFiltersStorageComponentAOImpl::convertRichQueueEntity)
                 .collect (Utils.toImmutableList());
  }
  
  
  private static StoredRichQueue convertRichQueueEntity (final RichQueueEntity richQueue) {
    return new StoredRichQueue (richQueue.getID(), 
                                richQueue.getSequence(),
                                richQueue.getName(),
                                StringUtils.defaultIfEmpty (richQueue.getColor(), 
                                                ValidColor.DEFAULT_GLOBAL_COLOR.colorString),
                                richQueue.getJql(),
                                convertRichQueueViewEntities ( richQueue.getRichQueueViews(), 
                                                               false ));
  }


  private static List<StoredRichQueueView> convertRichQueueViewEntities (final RichQueueViewEntity[]
                                                                                richQueueViews,
                                                                         final boolean 
                                                                                alreadySorted) {
    return Arrays.stream (alreadySorted ? richQueueViews : sequenceSort (richQueueViews))
                 .map (RichFiltersStorageComponentAOImpl::convertRichQueueViewEntity)
                 .collect (Utils.toImmutableList());
  }
  
  
  private static StoredRichQueueView convertRichQueueViewEntity (final 
                                                                    RichQueueViewEntity 
                                                                     richQueueColumn) {
    // Each queue view must have a linked rich view, because its ID is read without a null check.
    return new StoredRichQueueView (richQueueColumn.getID(), 
                                    richQueueColumn.getSequence(),
                                    richQueueColumn.getRichView().getID());
  }


  private static List<StoredCustomValue> convertCustomValueEntities (
                                                                   final CustomValueEntity[] entities, 
                                                                   final boolean alreadySorted) {
    return Arrays.stream (alreadySorted ? entities : sequenceSort (entities))
                 .map (RichFiltersStorageComponentAOImpl::convertCustomValueEntity)
                 .collect (Utils.toImmutableList());
  }
  
  
  private static List<StoredCustomRatio> convertCustomRatioEntities (final CustomRatioEntity[]
                                                                                   entities,
                                                                     final boolean alreadySorted) {
    return Arrays.stream (alreadySorted ? entities : sequenceSort (entities))
                 .map (RichFiltersStorageComponentAOImpl::convertCustomRatioEntity)
                 .collect (Utils.toImmutableList());
  }
  
  
  private static StoredCustomValue convertCustomValueEntity (final CustomValueEntity entity) {
    return new StoredCustomValue ( entity.getID(),
                                   entity.getSequence(),
                                   entity.getLabel(),
                                   entity.getColor(),
                                   entity.getBaseValueKey(),
                                   entity.getTotalTypeKey(),
                                   entity.getValueDisplayKey(),
                                   entity.getJql() );
  }
  
  
  private static StoredCustomRatio convertCustomRatioEntity (final CustomRatioEntity entity) {
    return new StoredCustomRatio ( entity.getID(), 
                                   entity.getSequence(),
                                   entity.getLabel(),
                                   entity.getColor(), 
                                   entity.getNumeratorBaseValue(),
                                   entity.getNumeratorJql(),
                                   entity.getDenomBaseValue(), 
                                   entity.getDenomJql(),
                                   entity.getValueDisplayKey(),
                                   entity.getDecimalFormat() );
  }


  private static List<StoredTimeSeries> convertTimeSeriesEntities (
                                                                  @NonNull final TimeSeriesEntity[] 
                                                                     entities,
                                                                  final boolean alreadySorted) {
    if (!alreadySorted)  sequenceSort (entities);
    return Arrays.stream (entities)
                 .map (RichFiltersStorageComponentAOImpl::convertTimeSeriesEntity)
                 .collect (Utils.toImmutableList());
  }


  // A linked custom value takes precedence over the stored value key. If the two disagree, the
  // mismatch is only logged and the custom value ID is used.
  private static StoredTimeSeries convertTimeSeriesEntity (final TimeSeriesEntity entity) {
    final String valueKey = entity.getValueKey();
    final CustomValueEntity customValue = entity.getCustomValue();
    
    // HANDLES, AND WARNS ABOUT, POSSIBLE SITUATION WHERE CUSTOM VALUE IS SET BUT THE VALUE KEY
    // DOESN'T MATCH IT
    
    if (null != customValue) {
      // The expected key is built only when warnings are enabled, since it is needed only for the
      // log message.
      if (log.isWarnEnabled()) {
        final StatValKey expectedKey = StatValKey.custom (customValue.getID());
        if (!expectedKey.keyString().equals (valueKey)) {
          log.warn ("Found time series #{} ({}) with custom value #{} ({}) but with value key '{}'",
                    entity.getID(), 
                    entity.getLabel(), 
                    customValue.getID(), 
                    customValue.getLabel(), 
                    valueKey);
        }
      }
      return new StoredTimeSeries (Integer.valueOf (entity.getID()),
                                   entity.getSequence(),
                                   entity.getLabel(),
                                   entity.getColor(),
                                   entity.getSeriesKey(),
                                   Integer.valueOf (customValue.getID()),
                                   entity.getJql());
    }
    
    else if (StringUtils.isNotBlank (valueKey)) {
      return new StoredTimeSeries (Integer.valueOf (entity.getID()),
                                   entity.getSequence(),
                                   entity.getLabel(),
                                   entity.getColor(),
                                   entity.getSeriesKey(),
                                   valueKey,
                                   entity.getJql());
    }
    
    else {
      if (log.isWarnEnabled()) {
        log.warn ("Found time series #{} {} which has neither series value nor custom value",
                  entity.getID(), 
                  entity.getLabel());
      }
      return new StoredTimeSeries (Integer.valueOf (entity.getID()),
                                   entity.getSequence(),
                                   entity.getLabel(),
                                   entity.getColor(),
                                   entity.getSeriesKey(),
                                   "",
                                   entity.getJql());
    }
  }
  
  
  /**
   * Converts the persisted options JSON into a Map, failing gracefully with <code>null</code>.
   */
  @SuppressWarnings("unchecked")
  private static @Nullable Map<String, Object> convertFromOptionsJson (
      @Nullable final String optionsJson) {
    // Blank input and parse failures both give null. The raw JSON is logged only at debug level.
    if (StringUtils.isNotBlank (optionsJson)) {
      try {
        return mapper.readValue (optionsJson, Map.class);
      }
      catch (final Exception e) {
        log.error ("Error parsing options!", e);
        log.debug ("Options JSON was: {}", optionsJson);
        return null;
      }
    }
    else {
      return null;
    }
  }
  
  
  private static @Nullable String convertToOptionsJson (@Nullable
                                                        final Map<String, Object> options) {
    // Null or empty maps give null, so an empty map is never persisted as JSON.
    if (MapUtils.isNotEmpty (options)) {
      try {
        return mapper.writeValueAsString (options);
      }
      catch (final Exception e) {
        log.error ("Error serializing options!", e);
        log.debug ("Options were: {}", options);
        return null;
      }
    }
    else {
      return null;
    }
  }
  
  
  // Merges option updates into the stored options JSON. A null value removes that key. String
  // values are trimmed and then cut to validLength characters; with the default of 100, a
  // 150-character string keeps its first 100 characters. Other values are stored as given.
  private static @Nullable String mergeOptionsUpdate (
                                              @Nullable final String optionsJson,
                                              @Nullable final Map<String, @Nullable Object>
                                                                                   optionUpdates,
                                              final int validLength ) {
    // With no updates, the stored JSON is returned unchanged, even if it cannot be parsed.
    if ((null == optionUpdates) || MapUtils.isEmpty (optionUpdates)) {
      return optionsJson;
    }
    else {
      final Map<String, Object> old = convertFromOptionsJson (optionsJson);
      final Map<String, Object> merged;
      // Stored JSON that is blank or cannot be parsed counts as empty, so its earlier contents are
      // lost once any update is merged.
      if (null == old) {
        merged = Maps.newHashMap();
      }
      else {
        merged = Maps.newHashMap (old);
      }
      optionUpdates.forEach ( (key, value) -> {
        if (null != value) {
          if (value instanceof String) {
            final String stringVal = Utils.nn (StringUtils.trimToEmpty ( (String) value));
            merged.put (key, 
                        Utils.nn (StringUtils.left (stringVal, validLength)));
          }
          else {
            merged.put (key, value);
          }
        }
        else {
          merged.remove (key);
        }
      } );
      // If the updates remove every key, this returns null, which clears the stored options
      // instead of writing an empty object.
      return convertToOptionsJson (merged);
    }
  }
  
  
  private static @Nullable String mergeOptionsUpdate (
                                              @Nullable final String optionsJson,
                                              @Nullable final Map<String, @Nullable Object>
                                                                                   optionUpdates ) {
    return mergeOptionsUpdate (optionsJson, optionUpdates, 100);
  }
  
  
  // Joins the column names into a parameterised WHERE clause, such as allEq ("RICH_FILTER_ID",
  // "ADMIN_KEY") giving "RICH_FILTER_ID = ? AND ADMIN_KEY = ?". The bind values must be passed in
  // the same order as the names. At least one name is required: the assert only runs with
  // assertions enabled, and otherwise an empty array fails at columnNames[0].
  private static String allEq (final String... columnNames) {
    assert ArrayUtils.isNotEmpty (columnNames);
    final StringBuilder sb = new StringBuilder (columnNames[0])
                                             .append (" = ?");
    for (int i = 1; i < columnNames.length; ++i) {
      sb.append (" AND ")
        .append (columnNames[i])
        .append (" = ?");
    }
    return sb.toString();
  }
  

  // ~~~~ Querying and permissions
  
  
  protected boolean hasQueryPermission (final RichFilterEntity rfEntity, 
                                        @Nullable final ApplicationUser user) {
    // Query permission means the rich filter's Jira filter can be retrieved as this user. A null
    // result covers both a missing filter and one the user cannot see.
    final SearchRequest jiraFilter = searchRequestManager.getSearchRequestById (
                                                          user,
                                                          rfEntity.getJiraFilterId());
    return null != jiraFilter;
  }
  
  
  private boolean hasViewPermission (final RichFilterEntity rfEntity,
                                     @Nullable final ApplicationUser user) {
    // View permission is query permission or edit permission. The edit check, which may hit the
    // database, runs only when the query check fails.
    if (hasQueryPermission (rfEntity, user)) {
      return true;
    }
    return hasEditPermission (rfEntity, user);
  }
  
  
  protected boolean hasEditPermission (final RichFilterEntity rfEntity, 
                                       @Nullable final ApplicationUser user) {
    // An anonymous user can never edit. Jira administrators can edit every rich filter, and anyone
    // else needs an admin row for this filter.
    if (null != user) {
      if (permissionsHelper.isJiraAdmin (user)) {
        return true;
      }
      
      else {
        // now check whether the user is an administrator of this rich filter
        
        final int count = ao.count (RichFilterAdminEntity.class, 
                                    allEq ("RICH_FILTER_ID", "ADMIN_KEY"),
                                    rfEntity.getID(), 
                                    user.getKey());
        // At most one admin row per filter and user is expected. The assert is off in production,
        // and count > 0 still accepts duplicates.
        assert (count == 0) || (count == 1);
        return count > 0;
      }
    }
    
    else {
      return false;
    }
  }
  

  // ~~~~ Permissions checks and common entry validations
  
  
  private RichFilterEntity checkExistence (final Long richFilterId) 
      throws NoSuchRichFilterException {
    // Shared by every entry point, so any unknown ID raises NoSuchRichFilterException.
    final RichFilterEntity entity = Utils.nullable (ao.get (RichFilterEntity.class, richFilterId));
    if (null == entity) {
      throw new NoSuchRichFilterException();
    }
    else {
      return entity;
    }
  }

  
  private RichFilterEntity checkViewPermission (final Long richFilterId, 
                                                @Nullable final ApplicationUser user) 
      throws NoSuchRichFilterException {
    final RichFilterEntity rfEntity = checkExistence (richFilterId);
    if (hasViewPermission (rfEntity, user)) {
      return rfEntity;
    }
    else {
      // Lacking view permission raises the same exception as a missing filter, so callers cannot
      // tell whether a hidden filter exists.
      throw new NoSuchRichFilterException();
    }
  }
  

  private RichFilterEntity checkEditPermission (final Long richFilterId, 
                                                final ApplicationUser user) 
      throws NoSuchRichFilterException, UnauthorizedException {
    // Existence is checked before permission, so a missing filter gives NoSuchRichFilterException
    // rather than UnauthorizedException.
    final RichFilterEntity rfEntity = checkExistence (richFilterId);
    checkEditPermission (rfEntity, user);
    return rfEntity;
  }


  private RichFilterEntity checkEditPermission (final RichFilterEntity rfEntity, 
                                                @Nullable final ApplicationUser user) 
      throws UnauthorizedException {
    if (hasEditPermission (rfEntity, user)) {
      return rfEntity;
    }
    else {
      throw new UnauthorizedException();
    }
  }
  

  // ~~~~ Initialization and event listening
  
  
  public void afterPropertiesSet() {
    // Registering with the event publisher is what makes the @EventListener method below receive
    // events. It is undone in destroy so a disposed bean stops getting them.
    eventPublisher.register (this);
  }


  public void destroy() {
    eventPublisher.unregister (this);
  }

  
  // Removes view columns and dynamic filters that refer to the deleted custom field. The work runs
  // under the cluster lock so it does not interleave with updates made through acquireLock on any
  // node.
  @EventListener
  public void onCustomFieldDeletedEvent (final CustomFieldDeletedEvent event) {
    final String customFieldId = Utils.nn (event.getCustomFieldId());
    final CustomFieldDetails customField = event.getCustomField();
    
    try ( AcquiredClusterLock lock = AcquiredClusterLock.acquire (clusterLock) ) {
      log.debug ("Custom field '{}' with ID {} was deleted, removing related rich filter "
                    + "entities",
                 customField.getUntranslatedName(),
                 customFieldId);
      {
        // Each delete has its own try, so a failure in one is logged and the other still runs.
        try {
          final int count = ao.deleteWithSQL (RichViewColumnEntity.class,
                                              allEq ("FIELD_ID"),
                                              customFieldId);
          log.debug ("...deleted {} view columns.", count);
        }
        catch (final Exception e) {
          log.error ("Exception encountered deleting affected view columns", e);
        }
        
        try {
          final int count = ao.deleteWithSQL (DynamicFilterEntity.class,
                                              allEq ("FIELD_ID"),
                                              customFieldId);
          log.debug ("...deleted {} dynamic filters.", count);
        }
        catch (final Exception e) {
          log.error ("Exception encountered deleting affected dynamic filters", e);
        }
      }
      log.debug ("...done, flushing AO entities.");
      // Flushes the AO entity caches so previously loaded entities do not keep values from the
      // deleted rows.
      ao.flushAll();
    }
    catch (InterruptedException | AcquiredClusterLock.TimeoutExceededException e) {
      log.error ("Exception encountered cleaning up after CustomFieldDeletedEvent", e);
      log.info ("The custom field was {} ({}), type {}",
                event.getCustomFieldId(),
                customField.getUntranslatedName(),
                customField.getFieldTypeName());
    }
  }
  

  // ~~~~ Cluster lock functionality
  
  
  private AcquiredClusterLock acquireLock() throws RuntimeException {
    try {
      return Perf.get (() -> "RFSCAO.acquireLock()", 
                       () -> AcquiredClusterLock.acquire (clusterLock));
    }
    catch (final Exception e) {
      throw new RuntimeException ("Could not acquire cluster lock, update failed", e);
    }
  }
  
  
  // ~~~~ Rich filters accessor methods implementation
  
  
  /**
   * Converts the given entity and passes it to the provided consumer, regardless of permissions.
   */
  private void forEachRichFilterIgnorePermissionsEntry (final Consumer action, 
                                                                 final RichFilterEntity entity) {
    final StoredRichFilter richFilter = convertStreamedRichFilterEntity (entity);
    action.accept (richFilter);
  }
  
  
  
  private void listQueryableRichFiltersEntry (final ApplicationUser user, 
                                                        final ImmutableList.Builder result, 
                                                        final RichFilterEntity entity) {
    assert null != entity;
    // Only filters the user may query are added. The builder keeps the order in which entities are
    // streamed.
    if (hasQueryPermission (entity, user)) {
      result.add (convertStreamedRichFilterEntity (entity));
    }
  }
  

  private void listEditableRichFiltersEntry (final ApplicationUser user, 
                                                       final ImmutableList.Builder result, 
                                                       final RichFilterEntity entity) {
    assert null != entity;
    // Only filters the user may edit are added. For a null user nothing is ever added.
    if (hasEditPermission (entity, user)) {
      result.add (convertStreamedRichFilterEntity (entity));
    }
  }
  
  
  // ~~~~ Private PoJo-style classes for internal functionality

  
  private static final class UserCacheLoader extends CacheLoader<String, ApplicationUser> {
    
    
    /**
     * One shared exception object is thrown for every missing key. Guava does not cache a failed
     * load, so a missing user is looked up again on the next request.
     */
    private static final Exception NO_SUCH_ITEM = new Exception();

    private final UserManager userManager;

    
    public UserCacheLoader (final UserManager userManager) {
      this.userManager = userManager;
    }
    
    
    // implementation of CacheLoader<String, ApplicationUser>
    
    
    @Override
    public ApplicationUser load (final String key) throws Exception {
      final ApplicationUser user = userManager.getUserByKey (key);
      if (null != user) {
        return user;
      }
      else {
        throw NO_SUCH_ITEM;
      }
    }
    
  } // UserCacheLoader
  
  

  /**
   * Loads the search result of a Jira filter as seen by the given user.
   */
  private static final class JiraFilterSearchResultCacheLoader extends CacheLoader<Long, 
                                                       RichFilterSearchResult.JiraFilterSearchResult> {

    /**
     * Each loader is bound to a single user, so a cache built on it holds results for that user
     * only.
     */
    private final @Nullable ApplicationUser user;
    private final QrfSearchRequestManager searchRequestManager;
    private final ShareManager shareManager;





    public JiraFilterSearchResultCacheLoader (final @Nullable ApplicationUser user,
                                              final QrfSearchRequestManager searchRequestManager,
                                              final ShareManager shareManager) {
      this.user = user;
      this.searchRequestManager = searchRequestManager;
      this.shareManager = shareManager;
    }


    // ~~~~ Implementation of CacheLoader<Long, JiraFilterSearchResult>


    @Override
    public RichFilterSearchResult.JiraFilterSearchResult load (final Long jiraFilterId) {
      try {

        // The filter is fetched without a user, and visibility is decided separately through the
        // share manager.
        final SearchRequest jiraFilter = searchRequestManager
                                            .getSearchRequestById (jiraFilterId);

        if (null != jiraFilter) {
          if (shareManager.isSharedWith (user, jiraFilter)) {
            return new RichFilterSearchResult.VisibleJiraFilterSearchResult (jiraFilter);
          }
          else {
            return RichFilterSearchResult.JiraFilterSearchResult.HIDDEN;
          }
        }

      }
      catch (final RuntimeException e) {
        // Runtime failures are logged only at debug level and treated as an unset filter.
        log.debug ("Unexpected runtime exception.", e);
      }

      return RichFilterSearchResult.JiraFilterSearchResult.NOT_SET;
    }


  } // JiraFilterSearchResultCacheLoader



  /**
   * Predicate applied to rich filters when searching.
   */
  @FunctionalInterface
  private static interface SearchPred {

    /**
     * Decides whether a rich filter matches a search, given its Jira filter result and the name
     * and group sets.
     */
    boolean test (final RichFilterEntity entity,
                  final RichFilterSearchResult.JiraFilterSearchResult jiraResult,
                  final Set<String> names,
                  final Set<String> groups);

  } // SearchPred
  
  
} // RichFiltersStorageComponentAOImpl
