/*
 * Stores rich filter configurations and all their child items in Active Objects tables keyed by
 * RICH_FILTER_ID, and turns the rows into immutable Stored* value objects. The child items are
 * static, dynamic and smart filters with their clauses, views with columns, queues with queue
 * views, custom values, custom ratios and time series. Most writing methods follow the same path:
 * take one named cluster lock, check that the rich filter exists and that the user may edit it,
 * reject duplicate names within that rich filter, write rows, then bump the rich filter's
 * last-used date. Per-filter readers check view permission instead, and a rich filter the user can
 * neither see nor administer is reported as missing. Sibling order lives in a sequence column that
 * moveSequencedEntity rewrites and readers sort on, with ID as the tie-breaker. Filter search
 * pages over all rich filters in name order, and an event listener removes view columns and
 * dynamic filters tied to a deleted custom field.
 */
package com.ixderix.rf.config.store.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.event.issue.field.CustomFieldDeletedEvent;
import com.atlassian.jira.event.issue.field.CustomFieldDetails;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.ShareManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.filters.RichFilterAdvancedOptions;
import com.ixderix.rf.config.filters.RichFilterDef;
import com.ixderix.rf.config.filters.impl.StoredAdminUser;
import com.ixderix.rf.config.filters.impl.StoredCustomRatio;
import com.ixderix.rf.config.filters.impl.StoredCustomValue;
import com.ixderix.rf.config.filters.impl.StoredDynamicFilter;
import com.ixderix.rf.config.filters.impl.StoredMigrationEntry;
import com.ixderix.rf.config.filters.impl.StoredRichFilter;
import com.ixderix.rf.config.filters.impl.StoredRichQueue;
import com.ixderix.rf.config.filters.impl.StoredRichQueueView;
import com.ixderix.rf.config.filters.impl.StoredRichView;
import com.ixderix.rf.config.filters.impl.StoredRichViewColumn;
import com.ixderix.rf.config.filters.impl.StoredSmartFilter;
import com.ixderix.rf.config.filters.impl.StoredSmartFilterClause;
import com.ixderix.rf.config.filters.impl.StoredStaticFilter;
import com.ixderix.rf.config.filters.impl.StoredTimeSeries;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.filters.ratio.CustomRatioDef;
import com.ixderix.rf.config.filters.value.CustomValue;
import com.ixderix.rf.config.filters.value.CustomValueColor;
import com.ixderix.rf.config.filters.view.SpecialColumnType;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFilterSearchResult;
import com.ixderix.rf.config.manage.RichFilterSearchResultList;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.config.store.ao.entities.BotronMigrationEntity;
import com.ixderix.rf.config.store.ao.entities.CustomRatioEntity;
import com.ixderix.rf.config.store.ao.entities.CustomValueEntity;
import com.ixderix.rf.config.store.ao.entities.DynamicFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterAdminEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterEntity;
import com.ixderix.rf.config.store.ao.entities.RichQueueEntity;
import com.ixderix.rf.config.store.ao.entities.RichQueueViewEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewColumnEntity;
import com.ixderix.rf.config.store.ao.entities.RichViewEntity;
import com.ixderix.rf.config.store.ao.entities.SequencedEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterClauseEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterEntity;
import com.ixderix.rf.config.store.ao.entities.StaticFilterEntity;
import com.ixderix.rf.config.store.ao.entities.TimeSeriesEntity;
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
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.DisplayFormat;
import com.ixderix.rf.stats.base.RatioBaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.series.StatValSeriesValue;
import com.ixderix.rf.stats.vals.CustomStatVal;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.AcquiredClusterLock;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.PrefKey;
import com.ixderix.rf.util.data.ValidClause;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.data.ValidDescription;
import com.ixderix.rf.util.data.ValidName;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.json.ObjectMapperFactory;
import com.ixderix.rf.util.json.QotiObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;
import net.java.ao.RawEntity;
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
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Rich filters storage component using Atlassian Active Objects.
 */
@JiraComponent
@Profile("jira")
@NonNullByDefault({DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER,
    DefaultLocation.RETURN_TYPE, DefaultLocation.TYPE_ARGUMENT, DefaultLocation.TYPE_BOUND})
public final class RichFiltersStorageComponentAOImpl
implements RichFiltersStorageComponent, InitializingBean, DisposableBean
{
  // Name of the single cluster lock that the writing methods take through acquireLock, and that
  // the custom field listener takes directly. It makes configuration writes from different threads
  // or cluster nodes run one at a time, so check-then-create sequences such as the duplicate-name
  // tests cannot interleave.
  private static final String CLUSTER_LOCK_NAME
      = "com.qotilabs.jira.rich-filters-plugin:" + RichFiltersStorageComponentAOImpl.class.getSimpleName()
        + ".cluster-lock";

  // Throttle window for usage bumps, 600,000 ms. The throttled paths rewrite LAST_USED_DATE only
  // when the stored value is older than now minus this window, so frequent edits or queries cause
  // at most one write per ten minutes per rich filter.
  private static final long TEN_MINUTES_MILLIS = Duration.ofMinutes(10).toMillis();

  // Shared by the static conversion helpers and the cache loader class, which is why it is static
  // rather than per instance.
  protected static final Logger log = Utils.getLogger(RichFiltersStorageComponentAOImpl.class);

  /**
   * Provides access to the JIRA database and data types.
   */
  private final ActiveObjects ao;
  // Used in two ways. With a user, it tests whether that user can see a rich filter's Jira filter
  // (query permission, and the Jira filter to copy). Without a user, it loads the Jira filter in
  // the search cache loader, where sharing is then checked separately.
  private final QrfSearchRequestManager searchRequestManager;
  // Turns a quick filter clause input into the exact JQL string that is stored for static filters
  // and smart filter clauses.
  private final JqlHelper jqlHelper;
  // Answers the Jira-admin, create-permission and per-filter admin questions. A Jira admin passes
  // every edit check in hasEditPermission without needing an admin row.
  private final PermissionsHelper permissionsHelper;
  // Used only by the search cache loader, to decide whether a Jira filter that exists is shared
  // with the searching user.
  private final ShareManager shareManager;
  // Passed into every RichFilterSearchResult built by the two search methods.
  private final AvatarService avatarService;
  // Supplies the maximum number of clauses per smart filter, and is handed to
  // RichFilterAdvancedOptions when parsing stored advanced options.
  private final PluginConfigHelper configHelper;
  // Registered in afterPropertiesSet and unregistered in destroy, so the custom field deletion
  // listener is active only for this bean's lifetime.
  private final EventPublisher eventPublisher;
  // One loader shared by every call. findRichFilters wraps it in a fresh LoadingCache per search,
  // while findRichFilter calls load directly without caching.
  private final CacheLoader<String, ApplicationUser> usersCacheLoader;
  // Normalizes a display string into search tokens: trim, lower-case, split on whitespace runs.
  // For example, "  Team  Board " becomes ["team", "board"]. Advanced search applies it to Jira
  // filter names and admin display names through a per-search cache.
  private final Function<String, String[]> toTokens = input -> input.trim().toLowerCase().split("\\s+");
  // Fetched once in the constructor. Every acquisition wraps it in an AcquiredClusterLock, which
  // the try-with-resources blocks release.
  private final ClusterLock clusterLock;
  // Monitor local to this JVM, used only by the public updateRichFilterLastUsage. Concurrent usage
  // bumps on one node test the ten-minute window one at a time, and most of them return without
  // ever touching the cluster lock.
  private final Object syncLock = new Object();

  /**
   * Comparator used to order AO entities based on their sequencing and fallback on ID
   * for entities with the same sequence value.
   */
  private static final Comparator<SequencedEntity> SEQUENCE_ORDER = Comparator.comparing(SequencedEntity::getSequence)
      .thenComparing((Function<SequencedEntity, Integer>) Entity::getID);

  // Shared JSON mapper for every OPTIONS-style column. Reading always targets a plain Map, and
  // writing serializes a Map.
  private static final QotiObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

  // Loads users by key; a missing user is reported by a shared exception instance
  private static final class UserCacheLoader extends CacheLoader<String, ApplicationUser>
  {
    /**
     * The same instance is thrown for every missing user key. Callers catch any exception around
     * cache gets and simply skip that admin, so the exception carries no useful stack or message.
     */
    private static final Exception NO_SUCH_ITEM = new Exception();
    private final UserManager userManager;

    public UserCacheLoader(UserManager userManager) {
      this.userManager = userManager;
    }

    @Override
    public ApplicationUser load(String key) throws Exception {
      // A null result means the key no longer maps to a user. Guava does not cache failed loads,
      // so within one search the same missing key is looked up again each time it is requested.
      ApplicationUser user = userManager.getUserByKey(key);
      if (null != user) {
        return user;
      }
      throw NO_SUCH_ITEM;
    }
  }

  // Spring supplies the dependencies. The UserManager is not kept as a field; it is used only to
  // build the user loader.
  @Autowired
  public RichFiltersStorageComponentAOImpl(@JiraImport ActiveObjects ao, @JiraImport UserManager userManager,
      @JiraImport EventPublisher eventPublisher, @JiraImport ClusterLockService clusterLockService,
      @JiraImport ShareManager shareManager, @JiraImport AvatarService avatarService,
      QrfSearchRequestManager searchRequestManager,
      PluginConfigHelper configHelper, PermissionsHelper permissionsHelper, JqlHelper jqlHelper)
  {
    this.ao = ao;
    this.searchRequestManager = searchRequestManager;
    this.permissionsHelper = permissionsHelper;
    this.configHelper = configHelper;
    this.jqlHelper = jqlHelper;
    this.eventPublisher = eventPublisher;
    this.usersCacheLoader = new UserCacheLoader(userManager);
    // Only the lock handle is obtained here. Acquiring and releasing it happens per call in
    // acquireLock or in the event listener.
    this.clusterLock = Utils.nn(clusterLockService.getLockForName(CLUSTER_LOCK_NAME));
    this.shareManager = shareManager;
    this.avatarService = avatarService;
  }

  // Appends one migration mapping row under the cluster lock. No existing row is checked, so
  // storing the same source id and URL twice creates two rows, and getMigrationEntries then
  // returns both.
  @Override
  public void storeMigrationEntry(String sourceUrl, Long sourceId, Long targetId,
      String mappings)
  {
    try (AcquiredClusterLock lock = acquireLock()) {
      ao.create(BotronMigrationEntity.class, new DBParam("SOURCE_ID", sourceId),
          new DBParam("SOURCE_URL", sourceUrl), new DBParam("TARGET_ID",
              targetId),
          new DBParam("MAPPINGS", mappings));
    }
  }

  @Override
  public List<StoredMigrationEntry> getMigrationEntries(String sourceUrl, Long sourceId) {
    List<BotronMigrationEntity> migratedFilters = new ArrayList<>();
    // Reads every migration row and filters in memory on an exact sourceId and sourceUrl match.
    // All matches share one sourceId, so the SOURCE_ID ordering does not decide the order among
    // them.
    for (BotronMigrationEntity entity : ao.find(BotronMigrationEntity.class, Query.select().order("SOURCE_ID"))) {
      if (sourceId.equals(entity.getSourceId()) && sourceUrl.equals(entity.getSourceUrl())) {
        migratedFilters.add(entity);
      }
    }

    // Convert to stored migration entry
    return migratedFilters.stream().map(StoredMigrationEntry::new).collect(Collectors.toList());
  }

  // Streams every rich filter row and keeps those the user may edit, meaning a Jira admin or a
  // listed admin of that rich filter. For a null user hasEditPermission is false, so the list is
  // empty. Each kept row is converted with explicit per-child queries.
  @Override
  public List<StoredRichFilter> listEditableRichFilters(@Nullable ApplicationUser user) {
    final ImmutableList.Builder<StoredRichFilter> result = ImmutableList.builder();

    ao.stream(RichFilterEntity.class, entity -> listEditableRichFiltersEntry(user, result, entity));

    return Utils.nn(result.build());
  }

  // Streams every rich filter row and keeps those whose Jira filter getSearchRequestById returns
  // for this user. Admin rights alone do not qualify a filter here, unlike
  // listEditableRichFilters.
  @Override
  public List<StoredRichFilter> listQueryableRichFilters(@Nullable ApplicationUser user) {
    final ImmutableList.Builder<StoredRichFilter> result = ImmutableList.builder();

    ao.stream(RichFilterEntity.class, entity -> listQueryableRichFiltersEntry(user, result, entity));

    return Utils.nn(result.build());
  }

  // Match test for one rich filter within findRichFilters. The advanced variant removes tokens
  // from requiredTokens as they are matched, so the caller must pass a fresh copy for each rich
  // filter.
  @FunctionalInterface
  private interface SearchPred {
    boolean test(RichFilterEntity richFilter, RichFilterSearchResult.JiraFilterSearchResult jiraFilter,
        Set<String> adminKeys, Set<String> requiredTokens);
  }

  // Returns one page of rich filters in name order. Each filter is kept if it passes a visibility
  // rule and the query predicate. Matches before startAt are counted but skipped, and up to
  // maxResults are returned. With showTotal false the scan stops as soon as the page is full, and
  // the total is null; otherwise the scan runs to the end and the total is the number of matches.
  @Override
  public RichFilterSearchResultList findRichFilters(@Nullable String query, boolean queryableOnly, int startAt,
      int maxResults, boolean showTotal, boolean advancedSearch, @Nullable ApplicationUser user,
      Function<SearchRequest, RichFilterSearchResult.JiraFilterSearchResult> toJiraFilterSearchResult)
  {
    // Without a user, only the queryable listing can return anything, because admin-based
    // visibility needs a user key. An anonymous non-queryable search returns an empty page with a
    // total of 0.
    if (null == user && !queryableOnly) {
      return new RichFilterSearchResultList(Collections.emptyList(), 0);
    }

    // Bounds the number of placeholders in each admin IN query. For example, 1,200 rich filters
    // form batches of 500, 500 and 200, which takes three admin queries.
    final int BATCH_SIZE = 500;

    // These caches exist only for this call. User, Jira filter visibility and token lookups are
    // shared among the rich filters of one search, but never reused across searches or users.
    LoadingCache<String, ApplicationUser> usersCache = Utils.makeLoadingCache(usersCacheLoader);
    LoadingCache<Long, RichFilterSearchResult.JiraFilterSearchResult> jiraFiltersCache
        = Utils.makeLoadingCache(new JiraFilterSearchResultCacheLoader(user, searchRequestManager, shareManager));
    // Keyed by the raw string, so a Jira filter or display name that appears on many rich filters
    // is tokenized once.
    LoadingCache<String, String[]> stringToTokensCache = Utils.makeLoadingCache(CacheLoader.from(toTokens::apply));

    // A blank query yields no tokens, which selects the match-everything predicate. Otherwise "Bug
    // bug Lead" becomes the set {"bug", "lead"}: the text is lower-cased and duplicate words
    // collapse.
    ImmutableSet<String> queryTokens = StringUtils.isBlank(query)
        ? ImmutableSet.of()
        : ImmutableSet.copyOf(Arrays.stream(query.split("\\s+")).map(String::toLowerCase).collect(Collectors.toSet()));

    // Seeding the cache with the caller means the caller's own admin key never needs a UserManager
    // lookup.
    if (null != user) {
      usersCache.put(Utils.nn(user.getKey()), user);
    }
    List<RichFilterSearchResult> results = new ArrayList<>();

    // A Jira admin counts as an admin of every rich filter. With queryableOnly false, such a user
    // sees every rich filter, including those whose Jira filter is hidden.
    boolean isJiraAdmin = user != null && permissionsHelper.isJiraAdmin(user);
    int currentCount = 0;
    // All rows are loaded at once, ordered by NAME. Paging positions therefore follow name order,
    // and only the admin lookups are batched.
    List<RichFilterEntity> richFilters = Arrays.asList(
        ao.find(RichFilterEntity.class, Query.select().order("NAME")));

    final SearchPred pred;

    if (queryTokens.isEmpty()) {
      pred = (rf, f, ks, ts) -> true;
    } else if (!advancedSearch) {
      final String nameTest = Utils.nn(StringUtils.left(StringUtils.trim(query), 200)).toLowerCase();
      pred = (rf, f, ks, ts) -> rf.getName().toLowerCase().contains(nameTest);
    } else {
      // Advanced mode requires every query token to be a prefix of some token from the rich filter
      // name, the visible Jira filter name, or an admin display name. For example, with tokens
      // {"bug", "lead"}, the name "Bugs Board" covers "bug", and an admin whose display name
      // contains "leader" covers "lead".
      pred = (rf, f, ks, ts) -> {
        Set<String> searchTokens
            = Arrays.stream(rf.getName().toLowerCase().split("\\s+")).collect(Collectors.toCollection(LinkedHashSet::new));
        // Only a visible Jira filter has a name to search. For hidden or unset Jira filters, only
        // the rich filter name and the admin names take part.
        if (f.isVisible()) {
          searchTokens.addAll(
              Arrays.asList(stringToTokensCache.getUnchecked(
                  ((RichFilterSearchResult.VisibleJiraFilterSearchResult) f).searchRequest.getName())));
        }

        // Removes from the caller's set every token already covered by a name token. Whatever
        // remains must be covered by an admin name.
        ts.removeIf(t -> searchTokens.stream().anyMatch(st -> st.startsWith(t)));

        if (ts.isEmpty()) {
          return true;
        }

        // Admins are tried in stored order, and the loop stops as soon as no tokens remain. A key
        // whose user cannot be loaded is skipped rather than failing the search.
        for (String adminKey : ks) {
          ApplicationUser admin;
          try {
            admin = usersCache.get(adminKey);
          } catch (Exception ignored) {
            continue;
          }
          String[] adminNameTokens = stringToTokensCache.getUnchecked(admin.getDisplayName());

          ts.removeIf(t -> Arrays.stream(adminNameTokens).anyMatch(st -> st.startsWith(t)));
          if (ts.isEmpty()) {
            return true;
          }
        }
        return false;
      };
    }

    for (List<RichFilterEntity> richFilterBatch : Lists.partition(richFilters, BATCH_SIZE)) {
      //noinspection SuspiciousToArrayCall
      Long[] richFilterIds = richFilterBatch.stream().map(RichFilterEntity::getID).toArray(Long[]::new);
      // Builds one placeholder per id in the batch. For a batch of three this gives
      // "RICH_FILTER_ID in (?,?,?)", and the ids array supplies the values.
      String adminQuery = Collections.nCopies(richFilterIds.length, "?").stream()
          .collect(Collectors.joining(",", "RICH_FILTER_ID in (", ")"));

      RichFilterAdminEntity[] batchAdmins = ao.find(RichFilterAdminEntity.class, Query.select().where(adminQuery, (Object[]) richFilterIds));
      // The linked set multimap keeps admin keys in row order per rich filter and collapses
      // duplicate keys. Display order and the advanced search order both follow it.
      SetMultimap<Long, String> adminKeys = Multimaps.newSetMultimap(new LinkedHashMap<>(), LinkedHashSet::new);

      for (RichFilterAdminEntity adminEntity : batchAdmins) {
        adminKeys.put(adminEntity.getRichFilter().getID(), adminEntity.getUserKey());
      }

      for (RichFilterEntity richFilter : richFilterBatch) {
        // A fresh copy per rich filter, because the advanced predicate empties the set it is
        // given.
        LinkedHashSet<String> requiredTokens = new LinkedHashSet<>(queryTokens);
        // Keyed by Jira filter id, so rich filters sharing one Jira filter trigger a single load
        // and share check.
        RichFilterSearchResult.JiraFilterSearchResult jiraFilterResult
            = jiraFiltersCache.getUnchecked(richFilter.getJiraFilterId());

        // Admin status comes from the Jira admin flag or from the batch's admin rows. A null user
        // is never an admin.
        boolean isRichFilterAdmin = isJiraAdmin || (null != user && adminKeys.containsEntry(richFilter.getID(), user.getKey()));
        // Queryable searches need the Jira filter to be visible. Otherwise an admin also sees rich
        // filters whose Jira filter is hidden or unset.
        boolean isRichFilterVisible = queryableOnly
            ? jiraFilterResult.isVisible()
            : isRichFilterAdmin || jiraFilterResult.isVisible();

        if (isRichFilterVisible && pred.test(richFilter, jiraFilterResult,
            adminKeys.get(richFilter.getID()), requiredTokens))
        {
          // currentCount is the number of earlier matches. For example, with startAt 10 and
          // maxResults 5, matches 0 to 9 are skipped and matches 10 to 14 are added; later matches
          // only raise the count.
          if (currentCount >= startAt && results.size() < maxResults) {
            Set<ApplicationUser> filterAdmins = new LinkedHashSet<>();

            for (String adminKey : adminKeys.get(richFilter.getID())) {
              try {
                filterAdmins.add(usersCache.get(adminKey));
              } catch (Exception ignored) {
              }
            }

            // For a visible Jira filter, the caller's converter builds the Jira part of the result
            // from the SearchRequest. The HIDDEN or NOT_SET marker is passed through unchanged.
            if (jiraFilterResult instanceof RichFilterSearchResult.VisibleJiraFilterSearchResult) {
              results.add(new RichFilterSearchResult(avatarService, user,
                  richFilter.getID(), richFilter.getName(),
                  toJiraFilterSearchResult.apply(((RichFilterSearchResult.VisibleJiraFilterSearchResult) jiraFilterResult).searchRequest),
                  filterAdmins, isRichFilterAdmin));
            } else {
              results.add(new RichFilterSearchResult(avatarService, user,
                  richFilter.getID(), richFilter.getName(),
                  jiraFilterResult, filterAdmins, isRichFilterAdmin));
            }
          }
          // Checked after every match, including skipped ones. With showTotal false the search
          // ends once the page is full, and the total is returned as null instead of being
          // counted.
          if (!showTotal && results.size() == maxResults) {
            return new RichFilterSearchResultList(results, null);
          }
          currentCount += 1;
        }
      }
    }
    // With showTotal true, currentCount has reached the number of all matches, and that becomes
    // the total.
    return new RichFilterSearchResultList(results, currentCount);
  }

  // Checks only that the row exists. No user is involved, and the children are read through the
  // entity relations.
  @Override
  public StoredRichFilter getRichFilterIgnorePermissions(Long id) throws NoSuchRichFilterException {
    RichFilterEntity entity = checkExistence(id);
    return convertLoadedRichFilterEntity(entity);
  }

  // Streams every rich filter with no permission filter. Each row is converted with explicit
  // per-child queries before it reaches the action.
  @Override
  public void forEachRichFilterIgnorePermissions(Consumer<StoredRichFilter> action) {
    ao.stream(RichFilterEntity.class, entity -> forEachRichFilterIgnorePermissionsEntry(action, entity));
  }

  // A rich filter the user can neither query nor edit is reported as NoSuchRichFilterException,
  // the same as a missing id.
  @Override
  public StoredRichFilter getRichFilter(Long id, @Nullable ApplicationUser user) throws NoSuchRichFilterException {
    RichFilterEntity entity = checkViewPermission(id, user);
    return convertLoadedRichFilterEntity(entity);
  }

  @Override
  public StoredRichFilter createRichFilter(ValidName name, ValidDescription desc, SearchRequest jiraFilter,
      ApplicationUser creator)
      throws UnauthorizedException
  {
    // States the precondition that the creator can already see the Jira filter. It is tested only
    // when assertions are enabled, whereas the create permission below is always enforced.
    assert permissionsHelper.mayView(creator, jiraFilter) : jiraFilter + " @ " + creator;

    if (!permissionsHelper.mayCreateRichFilters(creator)) {
      throw new UnauthorizedException();
    }

    // Delegates to the unchecked variant once the create permission has passed.
    return createRichFilterWithoutValidation(name, desc, jiraFilter, creator);
  }

  @Override
  public StoredRichFilter createRichFilterWithoutValidation(ValidName name, ValidDescription description,
      @Nullable SearchRequest jiraFilter, ApplicationUser creator)
  {
    // rf creation
    try (AcquiredClusterLock ignored = acquireLock()) {
      // Without a Jira filter the row stores -1, which the Jira filter lookups then do not resolve
      // to a filter.
      Long jiraFilterId = (jiraFilter != null) ? jiraFilter.getId().longValue() : -1L;
      RichFilterEntity rfEntity = ao.create(
          RichFilterEntity.class,
          new DBParam("NAME", name.string),
          new DBParam("DESCRIPTION", description.string),
          new DBParam("JIRA_FILTER_ID", jiraFilterId),
          new DBParam("LAST_USED_DATE", System.currentTimeMillis()));
      assert null != rfEntity;
      assert null != rfEntity.getID();

      // The creator becomes the only admin row, which gives them edit permission through
      // hasEditPermission.
      ao.create(RichFilterAdminEntity.class,
          new DBParam("ADMIN_KEY", creator.getKey()),
          new DBParam("RICH_FILTER_ID", rfEntity.getID()));

      // Built from the freshly created row and the creator instead of reloading, so the result
      // does not go through convertLoadedRichFilterEntity.
      return new StoredRichFilter(rfEntity.getID(), rfEntity.getName(), rfEntity.getDescription(),
            jiraFilterId, creator, rfEntity.getLastUsedDate());
    }
  }

  @Override
  public RichFilterSearchResult findRichFilter(Long richFilterId, @Nullable ApplicationUser user,
      Function<SearchRequest, RichFilterSearchResult.JiraFilterSearchResult> toJiraFilterSearchResult)
        throws NoSuchRichFilterException
  {
    // A plain loader without a cache, because only one Jira filter is resolved in this call.
    JiraFilterSearchResultCacheLoader jiraFiltersLoader
        = new JiraFilterSearchResultCacheLoader(user, searchRequestManager, shareManager);

    // Permission is checked before anything is loaded, so a hidden rich filter raises
    // NoSuchRichFilterException.
    RichFilterEntity entity = checkViewPermission(richFilterId, user);
    RichFilterSearchResult.JiraFilterSearchResult jiraFilterResult
        = jiraFiltersLoader.load(entity.getJiraFilterId());
    // As in findRichFilters, only a visible Jira filter goes through the caller's converter; the
    // HIDDEN and NOT_SET markers are kept.
    if (jiraFilterResult instanceof RichFilterSearchResult.VisibleJiraFilterSearchResult) {
      jiraFilterResult = toJiraFilterSearchResult.apply(((RichFilterSearchResult.VisibleJiraFilterSearchResult) jiraFilterResult).searchRequest);
    }

    Set<ApplicationUser> administrators = new HashSet<>();
    boolean isJiraAdmin = user != null && permissionsHelper.isJiraAdmin(user);

    // Each admin key is loaded directly. Keys whose user no longer exists are dropped from the
    // result instead of failing the call.
    for (RichFilterAdminEntity admin: entity.getAdmins()) {
      try {
        administrators.add(usersCacheLoader.load(admin.getUserKey()));
      } catch (Exception ignored) {}
    }

    // Admin status for a non-Jira-admin relies on the loaded admins set containing the same
    // ApplicationUser as the caller.
    boolean isAdmin = isJiraAdmin || (null != user && administrators.contains(user));

    return new RichFilterSearchResult(avatarService, user, entity.getID(),
        entity.getName(), jiraFilterResult, administrators, isAdmin);
  }

	@Override
	public void updateRichFilterLastUsage(final Long richFilterId) throws NoSuchRichFilterException {
		// Double-checked throttle. A cheap test under the JVM-local syncLock decides whether a
		// write is due. Only then is the cluster lock taken, the row fetched again, and the test
		// repeated by the private overload. When the date is recent, no cluster lock is touched.
		Perf.run(() -> "updateRichFilterLastUsage", () -> {
			// The threshold is taken before waiting on syncLock, and the private overload computes
			// its own threshold later.
			long tenMinutesAgo = System.currentTimeMillis() - TEN_MINUTES_MILLIS;
			
			synchronized (syncLock) {
				Perf.run(() -> "updateRichFilterLastUsage (synchronized)", () -> {
					RichFilterEntity richFilterEntity = checkExistence(richFilterId);
					Long lastUsedDate = richFilterEntity.getLastUsedDate();
					
					final boolean mustUpdate;

					// A row that was never used has no date, so it is always updated.
					if (null == lastUsedDate) {
						mustUpdate = true;
					} else {
						long requiredDate = lastUsedDate.longValue();
						// For example, a last use 11 minutes ago is older than the threshold and
						// is rewritten, while a last use 3 minutes ago is left alone.
						mustUpdate = requiredDate < tenMinutesAgo;
					}
					
					if (mustUpdate) {
						log.debug("Updating last used date of rf {}, (lastUsedDate: {})", richFilterId, lastUsedDate);
						try (AcquiredClusterLock lock = acquireLock()) {
							// Fetches the row again once the cluster lock is held. The private
							// overload then repeats the ten-minute test on that row, so two nodes
							// passing the first test do not both write.
							updateRichFilterLastUsage(checkExistence(richFilterId));
						}
					}
				});
			}
		});
	}

	// Callers hold the cluster lock. The repeated date test keeps writes to at most one per window
	// even when several edits happen close together.
	private void updateRichFilterLastUsage(final RichFilterEntity richFilter) {
		Perf.run(() -> "updateRichFilterLastUsage (locked)", () -> {
			long tenMinutesAgo = System.currentTimeMillis() - TEN_MINUTES_MILLIS;
			if(richFilter.getLastUsedDate() == null || richFilter.getLastUsedDate() < tenMinutesAgo) {
				richFilter.setLastUsedDate(System.currentTimeMillis());
				richFilter.save();
			}
		});
	}

	// Partial update: every null argument leaves its part unchanged. The last-used date is set to
	// now on every call, without the ten-minute throttle.
	@Override
	public StoredRichFilter updateRichFilter(final Long richFilterId, final @Nullable ValidName nameUpdate,
			final @Nullable ValidDescription descUpdate, final @Nullable SearchRequest filterUpdate,
			final @Nullable Set<ApplicationUser> adminsUpdate, final @Nullable Map<String, @Nullable Object> advancedOptionsUpdate,
			final ApplicationUser user)
					throws NoSuchRichFilterException, UnauthorizedException {
		try (AcquiredClusterLock lock = acquireLock()) {
			// A missing rich filter raises NoSuchRichFilterException, and a user who is neither a
			// Jira admin nor a listed admin raises UnauthorizedException.
			final RichFilterEntity entity = checkEditPermission(richFilterId, user); // Should throw errors
			
			if (null != nameUpdate) {
				entity.setName(nameUpdate.string);
			}
			
			if (null != descUpdate) {
				entity.setDescription(descUpdate.string);
			}
			
			if (null != filterUpdate) {
				// States that the caller has already checked the user can see the new Jira filter.
				// It is tested only with assertions enabled.
				assert permissionsHelper.mayView(user, filterUpdate) : filterUpdate + " @ " + user;
				entity.setJiraFilterId(Utils.nn(filterUpdate.getId()));
			}
			
			if (null != advancedOptionsUpdate) {
				// New options are merged into the stored JSON. A null value removes its key, and
				// string values are trimmed and capped at 100 characters.
				String mergedJson = mergeOptionsUpdate(entity.getAdvancedOptionsJson(), advancedOptionsUpdate);
				entity.setAdvancedOptionsJson(mergedJson);
			}

			entity.setLastUsedDate(System.currentTimeMillis());
			entity.save();
			
			// Synchronizes the admin rows with the requested set. For example, with current admins
			// {a, b} and a request for {b, c}: a is deleted, b is kept, and c is created. An empty
			// set deletes every admin row.
			if (null != adminsUpdate) {
				boolean hasChanges = false;
				
				final Set<String> requiredUserKeys = new LinkedHashSet<>();
				for (final ApplicationUser admin : adminsUpdate) {
					requiredUserKeys.add(Utils.nn(admin.getKey()));
				}
				
				for (final RichFilterAdminEntity current : entity.getAdmins()) {
					final String userKey = current.getUserKey();
					// Removing from the required set marks that key as already present. Whatever
					// is left after this loop still needs a row.
					final boolean isRequired = requiredUserKeys.remove(userKey);
					if (!isRequired) {
						ao.delete(new RawEntity[] { current });
						hasChanges = true;
					}
				}
				
				for (final String missingKey : requiredUserKeys) {
					ao.create(RichFilterAdminEntity.class, 
							new DBParam("ADMIN_KEY", missingKey),
							new DBParam("RICH_FILTER_ID", richFilterId));
					hasChanges = true;
				}
				
				// After admin changes the filter is fetched again, so the returned admins reflect
				// the new rows instead of the relation read earlier.
				if (hasChanges) {
					return convertLoadedRichFilterEntity(checkExistence(richFilterId));
				}
			}
			
			return convertLoadedRichFilterEntity(entity);
		}
	}

	// Deep-copies a rich filter and all its children under one lock, then returns the copy with
	// the creator as its only admin. The copy gets the name given, a last-used date of now, and
	// the source's description and advanced options.
	@Override
	public StoredRichFilter copyRichFilter(final Long srcRichFilterId, final ValidName name, final ApplicationUser creator)
			throws NoSuchRichFilterException, UnauthorizedException {
		try (AcquiredClusterLock lock = acquireLock()) {
			final RichFilterEntity richFilterSourceEntity = checkExistence(srcRichFilterId);

			// Copying needs either query or edit permission on the source, and then the general
			// create permission.
			final boolean userMayCopyFilter = hasQueryPermission(richFilterSourceEntity, creator)
					|| hasEditPermission(richFilterSourceEntity, creator);
			
			if (!userMayCopyFilter) {
				throw new UnauthorizedException();
			}
			
			if (!permissionsHelper.mayCreateRichFilters(creator)) {
				throw new UnauthorizedException();
			}

			// Create filter
			final com.atlassian.jira.issue.search.SearchRequest jiraFilter = searchRequestManager
					.getSearchRequestById(creator, richFilterSourceEntity.getJiraFilterId());

			// The Jira filter is looked up as the creator. If the creator cannot see it, the copy
			// stores -1 instead of the source's Jira filter id.
			final com.ixderix.rf.config.store.ao.entities.RichFilterEntity richFilterEntityCopy = ao.create(RichFilterEntity.class,
					new DBParam("NAME", name.string),
					new DBParam("JIRA_FILTER_ID", null == jiraFilter ? -1L : jiraFilter.getId().longValue()),
					new DBParam("DESCRIPTION", richFilterSourceEntity.getDescription()),
					new DBParam("LAST_USED_DATE", System.currentTimeMillis()),
					new DBParam("OPTIONS", richFilterSourceEntity.getAdvancedOptionsJson()));
			final Long richFilterCopyId = richFilterEntityCopy.getID();

			// Create admins
			ao.create(RichFilterAdminEntity.class, new DBParam("RICH_FILTER_ID", richFilterCopyId),
					new DBParam("ADMIN_KEY", creator.getKey()));

			// Create static filters
			for (StaticFilterEntity entity : sequenceSort(richFilterSourceEntity.getStaticFilters())) {
				// Children are created in source sequence order. SEQ is not passed, so their order
				// in the copy follows however new rows receive their sequence.
				ao.create(StaticFilterEntity.class,
						new DBParam("RICH_FILTER_ID", richFilterCopyId), 
						new DBParam("LABEL", entity.getLabel()),
						new DBParam("COLOR", entity.getColor()), 
						new DBParam("JQL", entity.getJql()));
			}

			// Create dynamic filters
			for (DynamicFilterEntity entity : sequenceSort(richFilterSourceEntity.getDynamicFilters())) {
				ao.create(DynamicFilterEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("FIELD_ID", entity.getHandlerKey()), 
						new DBParam("NATSORT", entity.getNaturallySorted()),
						new DBParam("REVERTSORT", entity.getReversedOrder()), 
						new DBParam("OPTIONS", entity.getOptionsJson()));
			}

			// Create smart filters
			final Map<Integer, Integer> copiedSmartFilterIds = new HashMap<>();
			// The order of creation matters. Smart filters and custom values are copied before
			// views because view columns refer to them. Views come before queues because queue
			// views refer to views, and custom values come before time series.
			for (SmartFilterEntity source : sequenceSort(richFilterSourceEntity.getSmartFilters())) {
				final SmartFilterEntity smartFilterCopy = ao.create(SmartFilterEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("NAME", source.getName()),
						new DBParam("TAG_TYPES", source.getTagTypesBits()));
				final int smartFilterCopyId = smartFilterCopy.getID();

				// Maps each source smart filter id to its copy's id, so copied view columns point
				// at the copied smart filters rather than the source's.
				copiedSmartFilterIds.put(source.getID(), smartFilterCopyId);

				for (SmartFilterClauseEntity clause : sequenceSort(source.getSmartFilterClauses())) {
					ao.create(SmartFilterClauseEntity.class, 
							new DBParam("RICH_FILTER_ID", richFilterCopyId), 
							new DBParam("SMART_FILTER_ID", smartFilterCopyId),
							new DBParam("LABEL", clause.getLabel()), 
							new DBParam("COLOR", clause.getColor()),
							new DBParam("JQL", clause.getJql()));
				}
			}
			
			// Maps each source custom value id to its copy's id, for use by view columns and time
			// series.
			final Map<Integer, Integer> copiedCustomValueIds = new HashMap<>();
			for (final CustomValueEntity entity : sequenceSort(richFilterSourceEntity.getCustomValues())) {
				final CustomValueEntity customValueCopy = ao.create(CustomValueEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("LABEL", entity.getLabel()),
						new DBParam("COLOR", entity.getColor()),
						new DBParam("BASE", entity.getBaseValueKey()),
						new DBParam("TOTAL", entity.getTotalTypeKey()),
						new DBParam("DISPLAY", entity.getValueDisplayKey()),
						new DBParam("JQL", entity.getJql()),
						new DBParam("OPTIONS", entity.getOptionsJson()));
				
				final int customValueCopyId = customValueCopy.getID();
				
				copiedCustomValueIds.put(entity.getID(), customValueCopyId);
			}
			
			// Ratios are copied field by field; nothing else refers to them, so their new ids are
			// not recorded.
			for (final CustomRatioEntity entity : sequenceSort(richFilterSourceEntity.getCustomRatios())) {
				ao.create(CustomRatioEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("LABEL", entity.getLabel()),
						new DBParam("COLOR", entity.getColor()),
						new DBParam("NUMERATOR_BASE", entity.getNumeratorBaseValue()),
						new DBParam("JQL", entity.getNumeratorJql()),
						new DBParam("DENOM_BASE", entity.getDenomBaseValue()),
						new DBParam("DENOM_JQL", entity.getDenomJql()),
						new DBParam("DISPLAY_FORMAT", entity.getValueDisplayKey()),
						new DBParam("DECIMAL_FORMAT", entity.getDecimalFormat()));
			}
			
			// Create views
			final Map<Integer, Integer> copiedRichViewIds = new HashMap<>();
			for (RichViewEntity entity : sequenceSort(richFilterSourceEntity.getRichViews())) {
				final RichViewEntity richViewCopy = ao.create(RichViewEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("NAME", entity.getName()),
						new DBParam("OPTIONS", entity.getOptionsJson()));
				final int richViewCopyId = richViewCopy.getID();

				// Create view columns
				for (RichViewColumnEntity column : sequenceSort(entity.getRichViewColumns())) {
					// A column refers to at most one smart filter or custom value. Its reference
					// is translated through the copy maps, and a reference with no entry in the
					// map becomes null.
					final SmartFilterEntity smartFilter = column.getSmartFilter();
					final CustomValueEntity customValue = column.getCustomValue();
					final Integer smartFilterCopyId;
					final Integer customValueCopyId;
					
					if (null == smartFilter) {
						smartFilterCopyId = null;
					} else {
						smartFilterCopyId = copiedSmartFilterIds.get(Integer.valueOf(smartFilter.getID()));
					}
					
					if (null == customValue) {
						customValueCopyId = null;
					} else {
						customValueCopyId = copiedCustomValueIds.get(Integer.valueOf(customValue.getID()));
					}

					ao.create(RichViewColumnEntity.class, 
							new DBParam("RICH_FILTER_ID", richFilterCopyId),
							new DBParam("RICH_VIEW_ID", richViewCopyId),
							new DBParam("SMART_FILTER_ID", smartFilterCopyId),
							new DBParam("CUSTOM_VAL_ID", customValueCopyId),
							new DBParam("FIELD_ID", column.getNavigableFieldId()),
							new DBParam("SPECIAL_TYPE_ID", column.getSpecialColumnTypeId()),
							new DBParam("OPTIONS", column.getOptionsJson()));
				}

				// Record id changes
				copiedRichViewIds.put(entity.getID(), richViewCopyId);
			}

			// Create queues
			for (RichQueueEntity entity : sequenceSort(richFilterSourceEntity.getRichQueues())) {
				final RichQueueEntity richQueueCopy = ao.create(RichQueueEntity.class,
						new DBParam("RICH_FILTER_ID", richFilterCopyId), 
						new DBParam("NAME", entity.getName()),
						new DBParam("COLOR", entity.getColor()), 
						new DBParam("JQL", entity.getJql()));

				// Create queue views
				for (RichQueueViewEntity view : sequenceSort(entity.getRichQueueViews())) {
					// Each queue view is pointed at the copied view, using the view id map filled
					// in the loop above.
					final RichViewEntity richView = view.getRichView();
					
					ao.create(RichQueueViewEntity.class, 
							new DBParam("RICH_FILTER_ID", richFilterCopyId),
							new DBParam("RICH_QUEUE_ID", richQueueCopy.getID()),
							new DBParam("RICH_VIEW_ID", copiedRichViewIds.get(Integer.valueOf(richView.getID()))));
				}
			}

			// Create time series
			for (final TimeSeriesEntity entity : sequenceSort(richFilterSourceEntity.getTimeSeries())) {
				final Integer customValueId;
				final String valueKey;
				final CustomValueEntity customValue = entity.getCustomValue();

				if (null == customValue) {
					customValueId = null;
					valueKey = entity.getValueKey();
				} else {
					// A time series tied to a custom value must point at that value's copy. A
					// missing mapping means the custom value was not part of this rich filter's
					// copy, and is raised as an AssertionError.
					customValueId = copiedCustomValueIds.get(Integer.valueOf(customValue.getID()));

					if (null == customValueId) {
						throw new AssertionError(String.format(
								"When copying time series #%s (%s): missing copy ID for custom value #%s (%s): %s",
								Integer.valueOf(entity.getID()), entity.getLabel(), Integer.valueOf(customValue.getID()),
								customValue.getLabel(), copiedCustomValueIds));
					}

					// The value key is rebuilt from the copied custom value id, so it names the
					// copy rather than the source value.
					valueKey = StatValKey.custom(customValueId).keyString;
				}

				ao.create(TimeSeriesEntity.class, 
						new DBParam("RICH_FILTER_ID", richFilterCopyId),
						new DBParam("LABEL", entity.getLabel()),
						new DBParam("COLOR", entity.getColor()),
						new DBParam("SERIES", entity.getSeriesKey()), 
						new DBParam("VALUE", valueKey),
						new DBParam("CV_ID", customValueId),
						new DBParam("JQL", entity.getJql()),
						new DBParam("OPTIONS", entity.getOptionsJson()));
			}
			
			// Converted with explicit per-child queries, so the result contains every child
			// created above.
			return convertStreamedRichFilterEntity(richFilterEntityCopy);
		}
	}

	@Override
	public void deleteRichFilter(final RichFilterDef filter, final ApplicationUser user)
			throws UnauthorizedException, NoSuchRichFilterException {
		try (AcquiredClusterLock lock = acquireLock()) {
			// Deletion needs both the per-filter admin test from permissionsHelper and the edit
			// permission check that follows.
			if (false == permissionsHelper.isAdmin(user, filter)) {
				throw new UnauthorizedException();
			}
			
			final RichFilterEntity entity = checkEditPermission(filter.getId(), user);
			final Long id = filter.getId();

			// Child tables are cleared by RICH_FILTER_ID in dependency order before the rich
			// filter row itself is deleted.
			ao.deleteWithSQL(RichFilterAdminEntity.class, allEq("RICH_FILTER_ID"), id);

			ao.deleteWithSQL(StaticFilterEntity.class, allEq("RICH_FILTER_ID"), id);
			ao.deleteWithSQL(DynamicFilterEntity.class, allEq("RICH_FILTER_ID"), id);

			// View columns and queue views refer to views, queues, smart filters and custom
			// values, so they go first.
			ao.deleteWithSQL(RichViewColumnEntity.class, allEq("RICH_FILTER_ID"), id);
			ao.deleteWithSQL(RichQueueViewEntity.class, allEq("RICH_FILTER_ID"), id);

			ao.deleteWithSQL(RichViewEntity.class, allEq("RICH_FILTER_ID"), id);
			ao.deleteWithSQL(RichQueueEntity.class, allEq("RICH_FILTER_ID"), id);

			ao.deleteWithSQL(TimeSeriesEntity.class, allEq("RICH_FILTER_ID"), id);

			// Clauses refer to their smart filter, so they are removed before the smart filters.
			ao.deleteWithSQL(SmartFilterClauseEntity.class, allEq("RICH_FILTER_ID"), id);
			ao.deleteWithSQL(SmartFilterEntity.class, allEq("RICH_FILTER_ID"), id);
			
			ao.deleteWithSQL(CustomValueEntity.class, allEq("RICH_FILTER_ID"), id);
			ao.deleteWithSQL(CustomRatioEntity.class, allEq("RICH_FILTER_ID"), id);

			ao.delete(new RawEntity[] { entity });
			// Flushes Active Objects' cached entity state after the raw SQL deletes.
			ao.flushAll();
		}
	}

	// Reads children through the entity relations. Relation arrays come back unordered, so each
	// converter is told to sort.
	private StoredRichFilter convertLoadedRichFilterEntity(RichFilterEntity entity) {
		return new StoredRichFilter(entity.getID(), entity.getName(), entity.getDescription(),
				entity.getJiraFilterId(), convertAdminEntities(entity.getAdmins()),
				entity.getLastUsedDate(),
				convertStaticFilterEntities(entity.getStaticFilters(), false),
				convertDynamicFilterEntities(entity.getDynamicFilters(), false),
				convertSmartFilterEntities(entity.getSmartFilters(), false),
				convertRichViewEntities(entity.getRichViews(), false),
				convertRichQueueEntities(entity.getRichQueues(), false),
				convertCustomValueEntities(entity.getCustomValues(), false),
				convertCustomRatioEntities(entity.getCustomRatios(), false),
				convertTimeSeriesEntities(entity.getTimeSeries(), false),
				convertAdvancedOptions(entity)
				);
	}

	// Fetches the admins and each child list with its own query by RICH_FILTER_ID, not through the
	// entity relations. This is the path used for streamed rows and freshly copied filters.
	protected StoredRichFilter convertStreamedRichFilterEntity(RichFilterEntity entity) {
		@NonNull
		final RichFilterAdminEntity[] adminEntities =
				ao.find(RichFilterAdminEntity.class, Query.select()
						.where(allEq("RICH_FILTER_ID"), entity.getID()) );
		@NonNull
		final StaticFilterEntity[] staticFilterEntities = ao.find(StaticFilterEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final DynamicFilterEntity[] dynamicFilterEntities = ao.find(DynamicFilterEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final SmartFilterEntity[] smartFilterEntities = ao.find(SmartFilterEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final RichViewEntity[] richViewEntities = ao.find(RichViewEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final RichQueueEntity[] richQueueEntities = ao.find(RichQueueEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final CustomValueEntity[] customValueEntities = ao.find(CustomValueEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final CustomRatioEntity[] customRatioEntities = ao.find(CustomRatioEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		@NonNull
		final TimeSeriesEntity[] timeSeriesEntities = ao.find(TimeSeriesEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), entity.getID())
				.order("SEQ, ID") );
		return new StoredRichFilter(entity.getID(), entity.getName(), entity.getDescription(),
				entity.getJiraFilterId(), convertAdminEntities(Utils.nn(adminEntities)),
				entity.getLastUsedDate(),
				convertStaticFilterEntities(Utils.nn(staticFilterEntities), true),
				convertDynamicFilterEntities(Utils.nn(dynamicFilterEntities), true),
				convertSmartFilterEntities(Utils.nn(smartFilterEntities), true),
				convertRichViewEntities(Utils.nn(richViewEntities), true),
				convertRichQueueEntities(Utils.nn(richQueueEntities), true),
				convertCustomValueEntities(Utils.nn(customValueEntities), true),
				convertCustomRatioEntities(Utils.nn(customRatioEntities), true),
				convertTimeSeriesEntities(Utils.nn(timeSeriesEntities), true),
				convertAdvancedOptions(entity)
				);
	}

	// Missing or unparseable options both fall back to the defaults instead of failing the
	// conversion.
	private RichFilterAdvancedOptions convertAdvancedOptions(RichFilterEntity entity) {
		final String json = entity.getAdvancedOptionsJson();
		if (null == json) {
			return RichFilterAdvancedOptions.DEFAULTS;
		} else {
			@Nullable
			final Map<String, Object> map = convertFromOptionsJson(json);
			if (null == map) {
				return RichFilterAdvancedOptions.DEFAULTS;
			} else {
				return RichFilterAdvancedOptions.forMap(map, configHelper);
			}
		}
	}


	@Override
	public StoredStaticFilter getStaticFilter(Long richFilterId, Integer staticFilterId,
			@Nullable ApplicationUser user)
			throws NoSuchRichFilterException, NoSuchStaticFilterException {
		// The rich filter check comes first, so an unseen rich filter reports
		// NoSuchRichFilterException even when the static filter id exists.
		var rfEntity = checkViewPermission(richFilterId, user);
		assert null != rfEntity;
		// Matching on both ID and RICH_FILTER_ID means an id belonging to another rich filter is
		// reported as missing.
		var sfEntities = ao.find(StaticFilterEntity.class, allEq("ID", "RICH_FILTER_ID"),
				staticFilterId, richFilterId);
		if (sfEntities.length == 0) {
			throw new NoSuchStaticFilterException();
		}
		assert sfEntities.length == 1;
		return convertStaticFilterEntity(sfEntities[0]);
	}

	@Override
	public List<StoredStaticFilter> listStaticFilters(Long richFilterId,
			@Nullable ApplicationUser user) throws NoSuchRichFilterException {
		var rfEntity = checkViewPermission(richFilterId, user);
		assert null != rfEntity;
		// Ordered in SQL by sequence then ID, which matches what sequenceSort would produce.
		@NonNull
		final StaticFilterEntity[] sfEntities = ao.find(StaticFilterEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), richFilterId)
				.order("SEQ, ID") );
		return convertStaticFilterEntities(Utils.nn(sfEntities), true);
	}

	@Override
	public StoredStaticFilter createStaticFilter(Long richFilterId, ValidName inputLabel,
			ValidColor inputColor, QuickFilterClause clause, ApplicationUser creator)
			throws NoSuchRichFilterException, NameValidationException, UnauthorizedException {

		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, creator);
			final String label = inputLabel.string;

			{
				// Labels must be unique among the static filters of one rich filter, and the
				// cluster lock keeps this count-then-create step atomic across nodes.
				int count = ao.count(StaticFilterEntity.class,
						allEq("RICH_FILTER_ID", "LABEL"), rfEntity.getID(), label);
				assert count == 0 || count == 1;
				if (count > 0) {
					throw NameValidationException.duplicateName();
				}
			}
			final String color = inputColor.colorString;
			// An empty clause input is stored as the empty string rather than null.
			final String jql = Optional.ofNullable(clause.getInput())
					.map(jqlHelper::getExactClauseJql)
					.orElse("");
			StaticFilterEntity sfEntity = ao.create(StaticFilterEntity.class,
					new DBParam("LABEL", label),
					new DBParam("COLOR", color),
					new DBParam("JQL", jql),
					new DBParam("RICH_FILTER_ID", richFilterId));
			// The usage bump happens inside the same lock block, throttled to once per ten
			// minutes.
			updateRichFilterLastUsage(rfEntity);
			return convertStaticFilterEntity(sfEntity);
		}
	}

	@Override
	public StoredStaticFilter updateStaticFilter(Long richFilterId, Integer staticFilterId,
			@Nullable ValidName nameUpdate, @Nullable ValidColor colorUpdate,
			@Nullable QuickFilterClause jqlUpdate, ApplicationUser updater)
			throws NoSuchRichFilterException, NoSuchStaticFilterException, NameValidationException,
			UnauthorizedException {

		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, updater);

			var sfEntities = ao.find(StaticFilterEntity.class, allEq("ID", "RICH_FILTER_ID"),
					staticFilterId, richFilterId);
			if (sfEntities.length == 0) {
				throw new NoSuchStaticFilterException();
			}
			assert sfEntities.length == 1;

			var sfEntity = sfEntities[0];

			if (null != nameUpdate) {
				final String newLabel = nameUpdate.string;

				{
					// The filter being edited is excluded, so keeping its own label passes, while
					// taking a sibling's label fails.
					int count = ao.count(StaticFilterEntity.class,
							allEq("RICH_FILTER_ID", "LABEL") + " AND ID != ?",
							rfEntity.getID(), newLabel, staticFilterId);
					assert count == 0 || count == 1;
					if (count > 0) {
						throw NameValidationException.duplicateName();
					}
				}

				sfEntity.setLabel(newLabel);
			}

			if (null != colorUpdate) {
				sfEntity.setColor(colorUpdate.colorString);
			}

			// A non-null update whose clause input is empty clears the JQL to the empty string.
			if (null != jqlUpdate) {
				final String jql = Optional.ofNullable(jqlUpdate.getInput())
						.map(jqlHelper::getExactClauseJql)
						.orElse("");
				sfEntity.setJql(Utils.nn(jql));
			}

			sfEntity.save();

			updateRichFilterLastUsage(rfEntity);

			return convertStaticFilterEntity(sfEntity);
		}
	}

	@Override
	public void deleteStaticFilter(Long richFilterId, Integer staticFilterId, ApplicationUser user)
			throws NoSuchRichFilterException, UnauthorizedException {
		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, user);
			assert null != rfEntity;
			// Deleting an id that does not exist in this rich filter removes nothing and raises no
			// error.
			ao.deleteWithSQL(StaticFilterEntity.class,
					allEq("ID", "RICH_FILTER_ID"), staticFilterId, richFilterId);
			// Flushes cached entity state after the raw SQL delete, before the usage bump.
			ao.flushAll();
			updateRichFilterLastUsage(rfEntity);
		}
	}

	@Override
	public void moveStaticFilter(Long richFilterId, Integer staticFilterId,
			@Nullable Integer afterId, ApplicationUser user)
			throws NoSuchRichFilterException, NoSuchStaticFilterException, UnauthorizedException {
		try {
			try (var lock = acquireLock()) {
				// Reorders within all static filters of the rich filter. The generic not-found
				// exception is translated below into the static-filter one.
				moveSequencedEntity(StaticFilterEntity.class, richFilterId, staticFilterId, afterId,
						user);
			}
		} catch (NoSuchSequencedEntityException e) {
			throw new NoSuchStaticFilterException();
		}
	}


	@Override
	public List<StoredDynamicFilter> listDynamicFilters(Long richFilterId,
			@Nullable ApplicationUser user) throws NoSuchRichFilterException {
		var rfEntity = checkViewPermission(richFilterId, user);
		assert null != rfEntity;

		@NonNull
		final DynamicFilterEntity[] dfEntities = ao.find(DynamicFilterEntity.class, Query.select()
				.where(allEq("RICH_FILTER_ID"), richFilterId)
				.order("SEQ, ID") );
		// Already ordered by the query, so no further sort is done.
		return convertDynamicFilterEntities(Utils.nn(dfEntities), true);
	}

	@Override
	public StoredDynamicFilter getDynamicFilter(Long richFilterId, Integer dynamicFilterId,
			@Nullable ApplicationUser user) throws NoSuchRichFilterException,
			NoSuchDynamicFilterException {

		var rfEntity = checkViewPermission(richFilterId, user);
		assert null != rfEntity;

		// Scoped to the rich filter in the same way as the static filter lookup.
		var dfEntities = ao.find(DynamicFilterEntity.class, Query.select()
				.where(allEq("ID", "RICH_FILTER_ID"), dynamicFilterId, richFilterId) );

		if (dfEntities.length == 0) {
			throw new NoSuchDynamicFilterException();
		}
		assert dfEntities.length == 1 : Arrays.asList(dfEntities);
		return convertDynamicFilterEntity(dfEntities[0]);
	}

	@Override
	public StoredDynamicFilter createDynamicFilter(Long richFilterId,
			DynamicFilterHandler handler, ApplicationUser creator)
			throws NoSuchRichFilterException, UnauthorizedException,
			DynamicFilterValidationException {
		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, creator);
			final String handlerKey = handler.getKey().keyString();
			// Verify for duplicate entry before creating.
			{
				// A rich filter can hold only one dynamic filter per handler key, because the key
				// is stored in FIELD_ID.
				int count = ao.count(DynamicFilterEntity.class,
						allEq("RICH_FILTER_ID", "FIELD_ID"), rfEntity.getID(), handlerKey);
				assert count == 0 || count == 1;
				if (count > 0) {
					throw DynamicFilterValidationException.duplicate(handler);
				}
			}
			// New dynamic filters start with natural sorting off and no options. FIELD_ID also
			// ties them to the custom field cleanup.
			DynamicFilterEntity entity = ao.create(DynamicFilterEntity.class,
					new DBParam("FIELD_ID", handlerKey),
					new DBParam("RICH_FILTER_ID", richFilterId),
					new DBParam("NATSORT", false));
			updateRichFilterLastUsage(rfEntity);
			return convertDynamicFilterEntity(entity);
		}
	}

	@Override
	public StoredDynamicFilter updateDynamicFilter(Long richFilterId, Integer dynamicFilterId,
			boolean sortUpdate, boolean reversedDirection,
			@Nullable Map<String, @Nullable Object> optionUpdates, ApplicationUser updater )
			throws NoSuchRichFilterException, NoSuchDynamicFilterException, UnauthorizedException {
		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, updater);

			var entities = ao.find(DynamicFilterEntity.class,
					Query.select().where(allEq("ID", "RICH_FILTER_ID"), dynamicFilterId, richFilterId) );
			if (entities.length == 0) {
				throw new NoSuchDynamicFilterException();
			}
			assert entities.length == 1;
			var entity = entities[0];

			// String option values are capped at 25 characters here instead of the usual 100. For
			// example, a 40-character string keeps only its first 25 characters after trimming.
			final String mergedJson =
					mergeOptionsUpdate(entity.getOptionsJson(), optionUpdates, 25);
			entity.setOptionsJson(mergedJson);
			// Both sort flags are always written from the arguments; they are not optional like
			// the options map.
			entity.setNaturallySorted(sortUpdate);
			entity.setReversedOrder(reversedDirection);
			entity.save();
			updateRichFilterLastUsage(rfEntity);
			return convertDynamicFilterEntity(entity);
		}
	}

	@Override
	public void deleteDynamicFilter(Long richFilterId, Integer dynamicFilterId,
			ApplicationUser user)
			throws NoSuchRichFilterException, UnauthorizedException {
		try (var lock = acquireLock()) {
			var rfEntity = checkEditPermission(richFilterId, user);
			assert null != rfEntity;
			// Scoped to the rich filter; an unknown id deletes nothing.
			ao.deleteWithSQL(DynamicFilterEntity.class, allEq("ID", "RICH_FILTER_ID"),
					dynamicFilterId, richFilterId);
			ao.flushAll();
			updateRichFilterLastUsage(rfEntity);
		}
	}

	@Override
	public void moveDynamicFilter(Long richFilterId, Integer dynamicFilterId,
			@Nullable Integer afterId, ApplicationUser user)
			throws NoSuchRichFilterException, NoSuchDynamicFilterException, UnauthorizedException {
		try {
			try (var lock = acquireLock()) {
				// Siblings are all dynamic filters of the rich filter; an unknown id or target is
				// translated into NoSuchDynamicFilterException.
				moveSequencedEntity(DynamicFilterEntity.class, richFilterId, dynamicFilterId,
						afterId, user);
			}
		} catch (NoSuchSequencedEntityException e) {
			throw new NoSuchDynamicFilterException();
		}
	}

    @Override
    public List<StoredSmartFilter> listSmartFilters(Long richFilterId, @Nullable ApplicationUser user)
        throws NoSuchRichFilterException
    {
        RichFilterEntity rfEntity = checkViewPermission(richFilterId, user);
        assert null != rfEntity;
        // Sorted in SQL; the clauses inside each smart filter are sorted during conversion.
        SmartFilterEntity[] dfEntities = ao.find(SmartFilterEntity.class,
            Query.select()
                .where(allEq("RICH_FILTER_ID"), richFilterId)
                .order("SEQ, ID")
        );


        return convertSmartFilterEntities(Utils.nn(dfEntities), true);

    }
    @Override
    public StoredSmartFilter getSmartFilter(Long richFilterId, Integer smartFilterId, @Nullable ApplicationUser user)
        throws NoSuchRichFilterException, NoSuchSmartFilterException
    {
        RichFilterEntity rfEntity = checkViewPermission(richFilterId, user);
        assert null != rfEntity;

        @NonNull SmartFilterEntity[] dfEntities = ao.find(SmartFilterEntity.class,
            Query.select()
                .where(allEq("ID", "RICH_FILTER_ID"), smartFilterId, richFilterId)
        );

        if (dfEntities.length == 0) {
            throw new NoSuchSmartFilterException();
        }

        assert 1 == dfEntities.length;
        return convertSmartFilterEntity(dfEntities[0]);
    }
    @Override
    public StoredSmartFilter createSmartFilter(Long richFilterId, ValidName inputName, SmartFilterDef.TagTypes tagTypes,
        ApplicationUser creator)
        throws NoSuchRichFilterException, UnauthorizedException, NameValidationException
    {
        try (var ignored = this.acquireLock()) {
            String name = inputName.string;
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            {
                // Smart filter names must be unique within the rich filter, and the check runs
                // under the cluster lock.
                int count = ao.count(SmartFilterEntity.class,
                    allEq("RICH_FILTER_ID", "NAME"), rfEntity.getID(), name
                );
                assert 0 == count || 1 == count;
                if (count > 0) {
                    throw NameValidationException.duplicateName();
                }
            }
            // The tag types are stored as a bit set through getAsBits.
            SmartFilterEntity sfEntity = ao.create(SmartFilterEntity.class,
                new DBParam("NAME", name),
                new DBParam("TAG_TYPES", tagTypes.getAsBits()),
                new DBParam("RICH_FILTER_ID", richFilterId)
            );
    
            updateRichFilterLastUsage(rfEntity);
            return convertSmartFilterEntity(sfEntity);
        }
    }
    @Override
    public StoredSmartFilter updateSmartFilter(Long richFilterId, Integer smartFilterId, @Nullable ValidName nameUpdate, SmartFilterDef.@Nullable TagTypes tagTypesUpdate, ApplicationUser updater)
            throws NoSuchRichFilterException, NoSuchSmartFilterException, NameValidationException, UnauthorizedException {
        try (var ignored = this.acquireLock()) {
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, updater);
            @NonNull SmartFilterEntity[] sfEntities = ao.find(SmartFilterEntity.class,
                    Query.select()
                            .where(allEq("ID", "RICH_FILTER_ID"), smartFilterId, richFilterId)
            );
            if (sfEntities.length == 0) {
                throw new NoSuchSmartFilterException();
            }
            assert 1 == sfEntities.length;
            SmartFilterEntity cfgEntity = sfEntities[0];

            if (null != nameUpdate) {
                String name =  nameUpdate.string;
                {
                    // Excludes the smart filter itself, so re-saving its current name is allowed.
                    int count = ao.count(SmartFilterEntity.class,
                            allEq("RICH_FILTER_ID", "NAME") + " AND "
                                    + "ID" + " != ?",
                            rfEntity.getID(), name, smartFilterId
                    );
                    assert 0 == count || 1 == count;
                    if (count > 0) {
                        throw NameValidationException.duplicateName();
                    }
                }
                cfgEntity.setName(name);
            }
            // A null tag types argument leaves the stored bits untouched.
            if (null != tagTypesUpdate) {
                cfgEntity.setTagTypesBits(tagTypesUpdate.getAsBits());
            }
            cfgEntity.save();
            updateRichFilterLastUsage(rfEntity);
            return convertSmartFilterEntity(cfgEntity);
        }
    }
    @Override
    public void deleteSmartFilter(Long richFilterId, Integer smartFilterId, ApplicationUser user)
        throws NoSuchRichFilterException, UnauthorizedException
    {
        try (var ignored = this.acquireLock()) {
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, user);
            assert null != rfEntity;

            // Clauses and view columns that refer to the smart filter are removed before the smart
            // filter row.
            ao.deleteWithSQL(SmartFilterClauseEntity.class,
                allEq("SMART_FILTER_ID", "RICH_FILTER_ID"), smartFilterId, richFilterId
            );
            ao.deleteWithSQL(RichViewColumnEntity.class,
                allEq("SMART_FILTER_ID", "RICH_FILTER_ID"), smartFilterId, richFilterId
            );
            ao.deleteWithSQL(SmartFilterEntity.class,
                allEq("ID", "RICH_FILTER_ID"), smartFilterId, richFilterId
            );
            ao.flushAll();

            updateRichFilterLastUsage(rfEntity);
        }
    }
    @Override
    public void moveSmartFilter(Long richFilterId, Integer smartFilterId, @Nullable Integer afterId, ApplicationUser user)
        throws NoSuchRichFilterException, NoSuchSmartFilterException, UnauthorizedException
    {
        try {
            try (var ignored = this.acquireLock()) {
                // Siblings are all smart filters of the rich filter.
                this.moveSequencedEntity(SmartFilterEntity.class,
                    richFilterId, smartFilterId, afterId, user
                );
            }
        }
        catch (NoSuchSequencedEntityException ignored) {
            // FIXME: logging, reporting?
            throw new NoSuchSmartFilterException();
        }
    }

    // Copies a smart filter and its clauses under a new unique name, optionally with different tag
    // types. The copy is then placed directly after the source in the sequence.
    @Override
    public StoredSmartFilter copySmartFilter(Long richFilterId, Integer copiedFilterId, ValidName inputName, SmartFilterDef.@Nullable TagTypes tagTypesOverride, ApplicationUser creator)
            throws NoSuchRichFilterException, NoSuchSmartFilterException, NameValidationException, UnauthorizedException {
        try (var ignored = this.acquireLock()) {
            String name = inputName.string;
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            {
                int count = ao.count(SmartFilterEntity.class,
                        allEq("RICH_FILTER_ID", "NAME"), rfEntity.getID(), name
                );
                assert 0 == count || 1 == count;
                if (count > 0) {
                    throw NameValidationException.duplicateName();
                }
            }
            SmartFilterEntity[] dfEntities = ao.find(SmartFilterEntity.class,
                    Query.select()
                            .where(allEq("ID", "RICH_FILTER_ID"), copiedFilterId, richFilterId)
            );

            if (dfEntities.length == 0) {
                throw new NoSuchSmartFilterException();
            }
            assert 1 == dfEntities.length;
            SmartFilterEntity copied = dfEntities[0];
            // Without an override the copy keeps the source's stored tag bits.
            int tagTypesBits = (null == tagTypesOverride)
                    ? copied.getTagTypesBits()
                    : tagTypesOverride.getAsBits();

            SmartFilterEntity copy = ao.create(SmartFilterEntity.class,
                    new DBParam("NAME", name),
                    new DBParam("TAG_TYPES", tagTypesBits),
                    new DBParam("RICH_FILTER_ID", richFilterId)
            );
            int copyId = copy.getID();
            // copy smart filter clauses
            @NonNull SmartFilterClauseEntity[] clauses = copied.getSmartFilterClauses();
            // Sorts the relation array in place, so the clauses are created in the source's order.
            sequenceSort(clauses);
            for (SmartFilterClauseEntity clause: clauses) {
                ao.create(SmartFilterClauseEntity.class,
                        new DBParam("RICH_FILTER_ID", richFilterId),
                        new DBParam("SMART_FILTER_ID", copyId),
                        new DBParam("LABEL", clause.getLabel()),
                        new DBParam("COLOR", clause.getColor()),
                        new DBParam("JQL", clause.getJql())
                );
            }
            // Moves the copy to sit immediately after the source smart filter, instead of leaving
            // it wherever new rows land.
            moveSmartFilter(richFilterId, copyId, copiedFilterId, creator);
            return convertSmartFilterEntity(copy);
        }
    }

    @Override
    public List<StoredSmartFilterClause> listSmartFilterClauses(Long richFilterId, Integer smartFilterId,
        @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        RichFilterEntity rfEntity = checkViewPermission(richFilterId, user);
        assert null != rfEntity;

        // Only view permission on the rich filter is checked. An unknown smart filter id therefore
        // gives an empty list rather than an exception.
        SmartFilterClauseEntity[] dfEntities = ao.find(SmartFilterClauseEntity.class,
            Query.select()
                .where(allEq("RICH_FILTER_ID", "SMART_FILTER_ID"), richFilterId, smartFilterId)
                .order("SEQ, ID")
        );

        return convertSmartFilterClauseEntities(Utils.nn(dfEntities), true);
    }
    @Override
    @NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
    public StoredSmartFilterClause createSmartFilterClause(Long richFilterId, Integer smartFilterId, ValidColor color, ValidName name, QuickFilterClause clause, ApplicationUser creator)
        throws NoSuchRichFilterException, NoSuchSmartFilterException, ColorValidationException, NameValidationException, SmartFilterValidationException, UnauthorizedException
    {
        try (var ignored = this.acquireLock()) {
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            SmartFilterEntity[] filters = ao.find(SmartFilterEntity.class,
                allEq("RICH_FILTER_ID", "ID"), richFilterId, smartFilterId
            );
            { // check existence of smart filter
                // Confirms the smart filter belongs to this rich filter before any clause is
                // validated.
                int count = filters.length;
                assert 0 == count || 1 == count;
                if (0 == count) {
                    throw new NoSuchSmartFilterException();
                }
            }
            { // validate input
                // The parameters are declared non-null, but these checks still turn a null into a
                // validation exception instead of a NullPointerException later.
                if (color == null) {
                    throw ColorValidationException.missingColor();
                }
                if (name == null) {
                    throw NameValidationException.missingName();
                }
            }
            { // check for name duplication
                // Clause labels must be unique within one smart filter; other smart filters may
                // reuse them.
                int count = ao.count(SmartFilterClauseEntity.class,
                    allEq("RICH_FILTER_ID", "SMART_FILTER_ID", "LABEL"),
                    richFilterId, smartFilterId, name.string
                );
                assert 0 == count || 1 == count;
                if (count > 0) {
                    throw NameValidationException.duplicateName();
                }
            }
            { // clause count limit imposed by configurations
                int count = ao.count(SmartFilterClauseEntity.class,
                    allEq("RICH_FILTER_ID", "SMART_FILTER_ID"),
                    richFilterId, smartFilterId
                );
                // The limit counts existing clauses. For example, with a configured maximum of 10
                // and 10 clauses already stored, the 11th is rejected.
                if (count >= configHelper.getMaximumSmartFilterClauses()) {
                    throw SmartFilterValidationException.tooManyClauses(filters[0].getName());
                }
            }
            // create smart filter clause    
            String jql = Optional.ofNullable(clause.getInput())
                .map(jqlHelper::getExactClauseJql)
                .orElse("");
            SmartFilterClauseEntity sfEntity = ao.create(SmartFilterClauseEntity.class,
                new DBParam("RICH_FILTER_ID", richFilterId),
                new DBParam("SMART_FILTER_ID", smartFilterId),
                new DBParam("LABEL", name.string),
                new DBParam("COLOR", color.colorString),
                new DBParam("JQL", jql)
            );

            updateRichFilterLastUsage(rfEntity);
            return convertSmartFilterClauseEntity(sfEntity);
        }
    }

    @Override
    @NonNullByDefault({ DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE })
    public StoredSmartFilterClause updateSmartFilterClause(
        Long richFilterId, Integer smartFilterId, Integer smartFilterClauseId,
        @Nullable ValidColor colorUpdate, @Nullable ValidName nameUpdate, @Nullable QuickFilterClause jqlUpdate,
        ApplicationUser updater
    )
        throws NoSuchRichFilterException, NoSuchSmartFilterClauseException, NameValidationException, UnauthorizedException, ColorValidationException
    {
        try (var ignored = this.acquireLock()) {
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, updater);
            // The clause must match all three ids, so a clause from another smart filter or rich
            // filter is reported as missing.
            SmartFilterClauseEntity[] entities = ao.find(SmartFilterClauseEntity.class,
                Query.select()
                    .where(allEq("ID", "SMART_FILTER_ID", "RICH_FILTER_ID"), smartFilterClauseId, smartFilterId, richFilterId)
            );

            if (entities.length == 0) {
                throw new NoSuchSmartFilterClauseException();
            }

            assert 1 == entities.length;
            SmartFilterClauseEntity entity = entities[0];

            if (null != colorUpdate) {
                entity.setColor(colorUpdate.colorString);
            }

            if (null != nameUpdate) {
                String newLabel = nameUpdate.string;
                {
                    // Uniqueness is checked within the same smart filter, excluding this clause.
                    int count = ao.count(SmartFilterClauseEntity.class,
                        allEq("RICH_FILTER_ID", "SMART_FILTER_ID", "LABEL")
                            + " AND "
                            + "ID" + " != ?",
                        richFilterId, smartFilterId, newLabel, smartFilterClauseId
                    );

                    assert 0 == count || 1 == count;
                    if (count > 0) {
                        throw NameValidationException.duplicateName();
                    }
                }
                entity.setLabel(newLabel);
            }

            if (null != jqlUpdate) {
                String jql = Optional.ofNullable(jqlUpdate.getInput())
                    .map(jqlHelper::getExactClauseJql)
                    .orElse("");
                entity.setJql(jql);
            }

            entity.save();
            updateRichFilterLastUsage(rfEntity);
            return convertSmartFilterClauseEntity(entity);
        }
    }
    @Override
    public void deleteSmartFilterClause(Long richFilterId, Integer smartFilterId, Integer smartFilterClauseId, ApplicationUser user)
        throws NoSuchRichFilterException, UnauthorizedException
    {
        try (var ignored = this.acquireLock()) {
            RichFilterEntity rfEntity = checkEditPermission(richFilterId, user);
            assert null != rfEntity;
            // All three ids must match, so the delete cannot touch another smart filter's clause.
            ao.deleteWithSQL(SmartFilterClauseEntity.class,
                allEq("ID", "SMART_FILTER_ID", "RICH_FILTER_ID"), smartFilterClauseId, smartFilterId, richFilterId
            );
            ao.flushAll();
            updateRichFilterLastUsage(rfEntity);
        }
    }
    @Override
    public void moveSmartFilterClause(Long richFilterId, Integer smartFilterId, Integer smartFilterClauseId, @Nullable Integer afterId, ApplicationUser user)
        throws NoSuchRichFilterException, NoSuchSmartFilterClauseException, UnauthorizedException
    {
        try {
            try (var ignored = this.acquireLock()) {
                // The extra where clause limits the siblings to the clauses of one smart filter,
                // so ordering in other smart filters is untouched.
                this.moveSequencedEntity(SmartFilterClauseEntity.class,
                    richFilterId, smartFilterClauseId, afterId, user,
                    allEq("RICH_FILTER_ID", "SMART_FILTER_ID"), richFilterId, smartFilterId
                );
            }
        }
        catch (NoSuchSequencedEntityException e) {
            throw new NoSuchSmartFilterClauseException();
        }
    }

	@Override
	public List<StoredRichView> listRichViews(final Long richFilterId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
		{
		final RichFilterEntity rfEntity = checkViewPermission(richFilterId, user); assert null!=rfEntity;
		
		// Views come back in sequence order, and their columns are sorted during conversion.
		@NonNull
		final RichViewEntity[] entities = ao.find(RichViewEntity.class, Query.select().where(allEq("RICH_FILTER_ID"), richFilterId).order("SEQ, ID"));
		return convertRichViewEntities(Utils.nn(entities), true);
		}
	
	@Override
	public StoredRichView getRichView(final Long richFilterId, final Integer richViewId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException, NoSuchRichViewException
		{
		final RichFilterEntity rfEntity = checkViewPermission(richFilterId, user); assert null!=rfEntity;
		
		@NonNull
		final RichViewEntity[] entities = ao.find(RichViewEntity.class, Query.select().where(allEq("ID","RICH_FILTER_ID"), richViewId, richFilterId));
		if( 0==entities.length ) throw new NoSuchRichViewException();
		assert 1==entities.length;
		
		return convertRichViewEntity(entities[0]);
		}
	
	@Override
	public StoredRichView createRichView(
			final Long richFilterId, final ValidName inputName, final boolean showTotalsRow,
			final List<NavigableField> fields,
			final ApplicationUser creator
			) throws NoSuchRichFilterException, UnauthorizedException, NameValidationException
		{
		// Duplicate field ids are rejected before the lock is taken or anything is written. For
		// example, fields [summary, status, summary] fail on the second summary.
		if( !fields.isEmpty() )
			{
			final Set<String> fieldIds = new HashSet<>();
			for( final NavigableField field : fields )
				{ if( !fieldIds.add(field.getId()) ) throw new IllegalArgumentException(String.format("Duplicate field: %s (%s)", field.getId(), field.getName())); }
			}
		
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final String viewName = inputName.string;
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
			
			// View names must be unique within the rich filter.
			final int count = ao.count(RichViewEntity.class, allEq("RICH_FILTER_ID", "NAME"), rfEntity.getID(), viewName);
			assert 0==count || 1==count;
			if( count>0 ) throw NameValidationException.duplicateName();
			
			// Only a true flag stores {"totals": true}; false stores no options at all.
			final String optionsJson = convertToOptionsJson( showTotalsRow ? Collections.singletonMap("totals", true) : null );
			
			final RichViewEntity entity = ao.create(RichViewEntity.class, new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("NAME",viewName), new DBParam("OPTIONS",optionsJson));
			updateRichFilterLastUsage(rfEntity);
			
			// An empty field list returns the new view directly, with no columns.
			if( fields.isEmpty() ) return convertRichViewEntity(entity);
			
			// One field column per field, created in list order.
			for( final NavigableField col : fields )
				{ ao.create(RichViewColumnEntity.class, new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("RICH_VIEW_ID",entity.getID()), new DBParam("FIELD_ID",col.getId())); }
			
			// Re-read so the returned view includes the columns just created. A missing view at
			// this point cannot happen inside the lock, hence the AssertionError.
			try { return getRichView(richFilterId, entity.getID(), creator); }
			catch( final NoSuchRichViewException e ) { throw new AssertionError(e); }
			}
		}
	
	@Override
	public StoredRichView updateRichView(
			final Long richFilterId, final Integer richViewId, final @Nullable ValidName nameUpdate, final @Nullable Boolean showTotalsUpdate, final ApplicationUser updater
			) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException, NameValidationException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, updater);
			
			@NonNull
			final RichViewEntity[] entities = ao.find(RichViewEntity.class, Query.select().where(allEq("ID","RICH_FILTER_ID"), richViewId, richFilterId));
			if( 0==entities.length ) throw new NoSuchRichViewException();
			assert 1==entities.length;
			final RichViewEntity entity = entities[0];
			
			if( null!=nameUpdate )
				{
				final String newName = nameUpdate.string;
				
				//another view of the same rich filter already using the new name
				final int count = ao.count(RichViewEntity.class, allEq("RICH_FILTER_ID", "NAME")+" AND "+"ID"+" != ?", rfEntity.getID(), newName, richViewId);
				assert 0==count || 1==count;
				if( count>0 ) throw NameValidationException.duplicateName();
				
				entity.setName(newName);
				}
			
			if( null!=showTotalsUpdate )
				{
				// True sets "totals", and false maps to null, which removes the key. For example,
				// {"totals": true} merged with false becomes an empty map, which is stored as
				// null.
				final Map<String, @Nullable Object> optionUpdates = Collections.singletonMap("totals", showTotalsUpdate ? true : null);
				final String mergedJson = mergeOptionsUpdate(entity.getOptionsJson(), optionUpdates);
				entity.setOptionsJson(mergedJson);
				}
			
			entity.save();
			updateRichFilterLastUsage(rfEntity);
			
			return convertRichViewEntity(entity);
			}
		}
	
	@Override
	public void deleteRichView(final Long richFilterId, final Integer richViewId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, user); assert null!=rfEntity;
			
			// Columns and queue-view links of the view are removed before the view row.
			ao.deleteWithSQL(RichViewColumnEntity.class, allEq("RICH_VIEW_ID","RICH_FILTER_ID"), richViewId, richFilterId);
			ao.deleteWithSQL(RichQueueViewEntity.class, allEq("RICH_VIEW_ID","RICH_FILTER_ID"), richViewId, richFilterId);
			ao.deleteWithSQL(RichViewEntity.class, allEq("ID","RICH_FILTER_ID"), richViewId, richFilterId);
			ao.flushAll();
			
			updateRichFilterLastUsage(rfEntity);
			}
		}
	
	@Override
	public void moveRichView(final Long richFilterId, final Integer richViewId, final @Nullable Integer afterId, final ApplicationUser user)
			throws NoSuchRichFilterException, NoSuchRichViewException, UnauthorizedException
		{
		try {
			try( final AcquiredClusterLock lock = acquireLock() )
				{ moveSequencedEntity(RichViewEntity.class, richFilterId, richViewId, afterId, user); }
		} catch( final NoSuchSequencedEntityException e ) {
			throw new NoSuchRichViewException();
		}
		}
	
	// Copies a view and its columns inside the same rich filter under a new unique name, then
	// places the copy right after the source. The copied columns keep pointing at the same smart
	// filters and custom values.
	@Override
	public StoredRichView copyRichView(
			final Long richFilterId, final Integer copiedRichViewId, final ValidName inputName, final @Nullable Boolean showTotalsRowOverride, final ApplicationUser creator
			) throws NoSuchRichFilterException, NoSuchRichViewException, NameValidationException, UnauthorizedException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final String name = inputName.string;
			
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
			
			
			final int count = ao.count(RichViewEntity.class, allEq("RICH_FILTER_ID", "NAME"), rfEntity.getID(), name);
			assert 0==count || 1==count;
			if( count>0 ) throw NameValidationException.duplicateName();
			
			final @NonNull RichViewEntity[] entities = ao.find(RichViewEntity.class, Query.select().where(allEq("ID","RICH_FILTER_ID"), copiedRichViewId, richFilterId));
			if( 0==entities.length ) throw new NoSuchRichViewException();
			assert 1==entities.length;
			final RichViewEntity source = entities[0];
			
			// Columns are sorted before the copy is made, so the copy preserves their order.
			final RichViewColumnEntity[] sourceColumns = sequenceSort(source.getRichViewColumns());
			
			final String optionsJson;
			// Without an override the options JSON is copied verbatim; otherwise only the "totals"
			// key is changed.
			if( null==showTotalsRowOverride )
				{ optionsJson = source.getOptionsJson(); }
			else
				{
				final Map<String, @Nullable Object> optionUpdates = Collections.singletonMap("totals", showTotalsRowOverride ? true : null);
				optionsJson = mergeOptionsUpdate(source.getOptionsJson(), optionUpdates);
				}
			
			final RichViewEntity copy = ao.create(RichViewEntity.class, new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("NAME",name), new DBParam("OPTIONS",optionsJson));
			
			final int copyId = copy.getID();
			for( final RichViewColumnEntity column : sourceColumns )
				{
				final SmartFilterEntity smartFilter = column.getSmartFilter();
				final CustomValueEntity customValue = column.getCustomValue();
				
				ao.create(
						RichViewColumnEntity.class,
						new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("RICH_VIEW_ID",copyId),
						new DBParam("FIELD_ID",column.getNavigableFieldId()),
						new DBParam("SMART_FILTER_ID", null==smartFilter ? null : smartFilter.getID()),
						new DBParam("CUSTOM_VAL_ID", null==customValue ? null : customValue.getID()),
						new DBParam("SPECIAL_TYPE_ID", column.getSpecialColumnTypeId()),
						new DBParam("OPTIONS", column.getOptionsJson())
						);
				}
			
			// Places the copy directly after the source view.
			moveRichView(richFilterId, copyId, copiedRichViewId, creator);
			
			return convertRichViewEntity(copy);
			}
		}
	
	@Override
	public List<StoredRichViewColumn> listRichViewColumns(final Long richFilterId, final Integer richViewId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
		{
		final RichFilterEntity rfEntity = checkViewPermission(richFilterId, user); assert null!=rfEntity;
		
		// Only view permission on the rich filter is checked; an unknown view gives an empty list.
		final RichViewColumnEntity[] dfEntities = ao.find(RichViewColumnEntity.class, Query.select().where(allEq("RICH_FILTER_ID","RICH_VIEW_ID"), richFilterId, richViewId).order("SEQ, ID"));
		return convertRichViewColumnEntities(Utils.nn(dfEntities), true);
		}
	
	@Override
	public StoredRichViewColumn createRichViewFieldColumn(final Long richFilterId, final Integer richViewId, final NavigableField field, final ApplicationUser creator)
			throws NoSuchRichFilterException, NoSuchRichViewException, RichViewValidationException, UnauthorizedException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final String fieldId = Utils.nn(field.getId());
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
			
			// Checks that the view belongs to this rich filter before checking columns.
			final int richViewCount = ao.count(RichViewEntity.class, allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), richViewId);
			assert 0==richViewCount || 1==richViewCount;
			if( 0==richViewCount )
				throw new NoSuchRichViewException();
			
			// A field may appear only once per view.
			final int fieldCount = ao.count(RichViewColumnEntity.class, allEq("RICH_FILTER_ID", "RICH_VIEW_ID", "FIELD_ID"), richFilterId, richViewId, fieldId);
			assert 0==fieldCount || 1==fieldCount;
			if( fieldCount>0 )
				throw RichViewValidationException.duplicate(field);
			
			final RichViewColumnEntity entity = ao.create(
					RichViewColumnEntity.class,
					new DBParam("RICH_FILTER_ID", richFilterId), new DBParam("RICH_VIEW_ID", richViewId),
					new DBParam("SMART_FILTER_ID", null),
					new DBParam("FIELD_ID", fieldId)
					);
			updateRichFilterLastUsage(rfEntity);
			
			// Built from the arguments: a new field column has no options, so null is passed
			// instead of reading the row back.
			return new StoredRichViewColumn.StoredFieldColumn(entity.getID(), fieldId, null, entity.getSequence());
			}
		}
	
	@Override
	public StoredRichViewColumn createRichViewSmartColumn(final Long richFilterId, final Integer richViewId, final Integer smartFilterId, final ApplicationUser creator)
			throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException, NoSuchSmartFilterException, RichViewValidationException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
			
			final int richViewCount = ao.count(RichViewEntity.class, Query.select().where(allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), richViewId));
			assert 0==richViewCount || 1==richViewCount;
			if( 0==richViewCount )
				throw new NoSuchRichViewException();
			
			// The smart filter must belong to the same rich filter, and its name is needed for the
			// duplicate message.
			final SmartFilterEntity[] smartFilters = ao.find(SmartFilterEntity.class, allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), smartFilterId);
			final int smartFilterCount = smartFilters.length;
			assert 0==smartFilterCount || 1==smartFilterCount;
			if( 0==smartFilterCount )
				throw new NoSuchSmartFilterException();
			
			// A smart filter may appear only once as a column of a given view.
			final int columnCount = ao.count(RichViewColumnEntity.class, allEq("RICH_FILTER_ID", "RICH_VIEW_ID", "SMART_FILTER_ID"), richFilterId, richViewId, smartFilterId);
			assert 0==columnCount || 1==columnCount;
			if( columnCount>0 )
				throw RichViewValidationException.duplicate(Msg.exact(smartFilters[0].getName()));
			
			// Here the usage bump happens before the column is created; both run under the same
			// lock.
			updateRichFilterLastUsage(rfEntity);
			
			return convertRichViewColumnEntity(
					ao.create(
							RichViewColumnEntity.class,
							new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("RICH_VIEW_ID",richViewId),
							new DBParam("SMART_FILTER_ID",smartFilterId),
							new DBParam("FIELD_ID",null)
							)
					);
			}
		}
	
	@Override
	public StoredRichViewColumn createRichViewCustomColumn(final Long richFilterId, final Integer richViewId, final Integer customValueId, final ApplicationUser creator)
			throws NoSuchRichFilterException, NoSuchRichViewException, NoSuchCustomValueException, UnauthorizedException, RichViewValidationException
		{
		try( final AcquiredClusterLock lock = acquireLock() )
			{
			final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
			
			final int richViewCount = ao.count(RichViewEntity.class, Query.select().where(allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), richViewId));
			assert 0==richViewCount || 1==richViewCount;
			if( 0==richViewCount )
				throw new NoSuchRichViewException();
			
			// The custom value must belong to the same rich filter, and its label is used in the
			// duplicate message.
			final CustomValueEntity[] customValues = ao.find(CustomValueEntity.class, allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), customValueId);
			final int customValueCount = customValues.length;
			assert 0==customValueCount || 1==customValueCount;
			if( 0==customValueCount )
				throw new NoSuchCustomValueException();
			
			// A custom value may appear only once per view.
			final int columnCount = ao.count(RichViewColumnEntity.class, allEq("RICH_FILTER_ID", "RICH_VIEW_ID", "CUSTOM_VAL_ID"), richFilterId, richViewId, customValueId);
			assert 0==columnCount || 1==columnCount;
			if( columnCount>0 )
				throw RichViewValidationException.duplicate(Msg.exact(customValues[0].getLabel()));
			
			updateRichFilterLastUsage(rfEntity);
			
			return convertRichViewColumnEntity(
					ao.create(
							RichViewColumnEntity.class,
							new DBParam("RICH_FILTER_ID",richFilterId), new DBParam("RICH_VIEW_ID",richViewId),
							new DBParam("CUSTOM_VAL_ID",customValueId),
							new DBParam("FIELD_ID",null)
							)
					);
			}
		}

    // region Rich View Columns

    @Override
    public StoredRichViewColumn createRichViewSpecialColumn(Long richFilterId, Integer richViewId,
                                                            SpecialColumnType specialColumnType,
                                                            ApplicationUser creator)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException, RichViewValidationException {
        // Adds a special column, identified by the column type's key, to a view. Each special type
        // may appear once per view.
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            final int richViewCount = ao.count(
                    RichViewEntity.class,
                    Query.select().where(allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), richViewId)
            );
            if (0 == richViewCount) {
                throw new NoSuchRichViewException();
            }
            final int columnCount = ao.count(RichViewColumnEntity.class,
                    allEq("RICH_FILTER_ID", "RICH_VIEW_ID", "SPECIAL_TYPE_ID"),
                    richFilterId, richViewId, specialColumnType.getKey());
            assert columnCount == 0 || columnCount == 1;
            if (columnCount > 0) {
                throw RichViewValidationException.duplicate(specialColumnType.getLabel());
            }
            updateRichFilterLastUsage(rfEntity);
            return convertRichViewColumnEntity(ao.create(
                    RichViewColumnEntity.class,
                    new DBParam("RICH_FILTER_ID", richFilterId),
                    new DBParam("RICH_VIEW_ID", richViewId),
                    new DBParam("SPECIAL_TYPE_ID", specialColumnType.getKey()),
                    new DBParam("FIELD_ID", null)));
        }
    }

    @Override
    public void deleteRichViewColumn(Long richFilterId, Integer richViewId, Integer richViewColumnId,
                                     ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, user);
            assert null != rfEntity;
            // All three ids must match; an unknown column deletes nothing.
            ao.deleteWithSQL(RichViewColumnEntity.class,
                    allEq("ID", "RICH_VIEW_ID", "RICH_FILTER_ID"),
                    richViewColumnId, richViewId, richFilterId);
            ao.flushAll();
            updateRichFilterLastUsage(rfEntity);
        }
    }

    @Override
    public void moveRichViewColumn(Long richFilterId, Integer richViewId, Integer richViewColumnId, @Nullable Integer afterId,
                                   ApplicationUser user) throws NoSuchRichFilterException, NoSuchRichViewColumnException, UnauthorizedException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            // Siblings are limited to the columns of one view.
            moveSequencedEntity(RichViewColumnEntity.class, richFilterId,
                    richViewColumnId, afterId, user, allEq("RICH_FILTER_ID", "RICH_VIEW_ID"),
                    richFilterId, richViewId);
        } catch (NoSuchSequencedEntityException e) {
            throw new NoSuchRichViewColumnException();
        }
    }

    @Override
    public StoredRichViewColumn updateRichViewColumn(Long richFilterId, Integer richViewId, Integer richViewColumnId,
                                                     Map<String, @Nullable Object> optionUpdates, ApplicationUser updater)
            throws UnauthorizedException, NoSuchRichFilterException, NoSuchRichViewColumnException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, updater);
            final RichViewColumnEntity[] entities = ao.find(
                    RichViewColumnEntity.class,
                    allEq("ID", "RICH_VIEW_ID", "RICH_FILTER_ID"),
                    richViewColumnId, richViewId, richFilterId);
            if (entities.length == 0) {
                throw new NoSuchRichViewColumnException();
            }
            assert entities.length == 1;
            final RichViewColumnEntity entity = entities[0];
            // Merges the option updates into the column's options JSON, with the 100-character cap
            // on strings and null values removing keys.
            final String mergedJson = mergeOptionsUpdate(entity.getOptionsJson(), optionUpdates);
            entity.setOptionsJson(mergedJson);
            entity.save();
            updateRichFilterLastUsage(rfEntity);
            return convertRichViewColumnEntity(entity);
        }
    }

    // endregion
    // region Rich Queues

    @Override
    public List<StoredRichQueue> listRichQueues(Long richFilterId, @Nullable ApplicationUser user)
            throws NoSuchRichFilterException {
        // Queues come back in sequence order, and their view links are sorted during conversion.
        final RichFilterEntity rfEntity = checkViewPermission(richFilterId, user);
        assert null != rfEntity;
        @NonNull final RichQueueEntity[] entities = ao.find(RichQueueEntity.class, Query.select()
                .where(allEq("RICH_FILTER_ID"), richFilterId)
                .order("SEQ, ID"));
        return convertRichQueueEntities(Utils.nn(entities), true);
    }

    @Override
    public StoredRichQueue getRichQueue(Long richFilterId, Integer richQueueId, @Nullable ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchRichQueueException {
        final RichFilterEntity rfEntity = checkViewPermission(richFilterId, user);
        assert null != rfEntity;
        // A single queue is expected; the first match is converted.
        @NonNull final RichQueueEntity[] entities = ao.find(RichQueueEntity.class, Query.select()
                .where(allEq("ID", "RICH_FILTER_ID"), richQueueId, richFilterId)
                .order("SEQ, ID"));
        if (entities.length == 0) {
            throw new NoSuchRichQueueException();
        }
        return convertRichQueueEntity(Utils.nn(entities[0]));
    }

    @Override
    public StoredRichQueue createRichQueue(Long richFilterId, ValidName name, @Nullable ValidColor color,
                                           @Nullable JqlQuery jql, @Nullable List<Integer> viewIds,
                                           ApplicationUser creator)
            throws NoSuchRichFilterException, UnauthorizedException, NameValidationException, RichQueueValidationException, NoSuchRichQueueException, NoSuchRichViewException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final String queueName = name.string;
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            // Queue names must be unique within the rich filter.
            final int count = ao.count(
                    RichQueueEntity.class,
                    allEq("RICH_FILTER_ID", "NAME"),
                    rfEntity.getID(), queueName);
            assert count == 0 || count == 1;
            if (count > 0) {
                throw NameValidationException.duplicateName();
            }
            // A missing color or JQL is stored as null. Conversion later shows the default global
            // color for an empty color.
            final String queueColor = Optional.ofNullable(color).map(ValidColor::toString).orElse(null);
            final String queueFilter = Optional.ofNullable(jql).map(JqlQuery::getQueryString).orElse(null);
            final RichQueueEntity entity = ao.create(
                    RichQueueEntity.class,
                    new DBParam("RICH_FILTER_ID", richFilterId),
                    new DBParam("NAME", queueName),
                    new DBParam("COLOR", queueColor),
                    new DBParam("JQL", queueFilter));
            // The view links are set by replacing all of the queue's links, one
            // createRichQueueView call per id.
            if (viewIds != null) {
                updateRichQueueViews(richFilterId, entity.getID(), viewIds, creator);
            }
            updateRichFilterLastUsage(rfEntity);
            return convertRichQueueEntity(entity);
        }
    }

    @Override
    public StoredRichQueue updateRichQueue(Long richFilterId, Integer richQueueId, @Nullable ValidName nameUpdate,
                                           @Nullable ValidColor colorUpdate, @Nullable JqlQuery jqlUpdate,
                                           @Nullable List<Integer> viewIds, ApplicationUser updater)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException, NameValidationException,
            RichQueueValidationException, NoSuchRichViewException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, updater);
            final RichQueueEntity[] entities = ao.find(RichQueueEntity.class, Query.select()
                    .where(allEq("ID", "RICH_FILTER_ID"), richQueueId, richFilterId));
            if (entities.length == 0) {
                throw new NoSuchRichQueueException();
            }
            assert entities.length == 1;
            final RichQueueEntity entity = entities[0];
            if (null != nameUpdate) {
                final String newName = nameUpdate.string;
                final int count = ao.count(
                        RichQueueEntity.class,
                        allEq("RICH_FILTER_ID", "NAME") + " AND " + "ID" + " != ?",
                        rfEntity.getID(), newName, richQueueId);
                assert count == 0 || count == 1;
                if (count > 0) {
                    throw NameValidationException.duplicateName();
                }
                entity.setName(newName);
            }
            // Color and JQL change only when an update is given; a null argument leaves them as
            // they are.
            Optional.ofNullable(colorUpdate).ifPresent(update -> entity.setColor(update.colorString));
            Optional.ofNullable(jqlUpdate).ifPresent(jql -> entity.setJql(jql.getQueryString()));
            // A non-null list, even an empty one, replaces every view link of the queue.
            if (viewIds != null) {
                updateRichQueueViews(richFilterId, entity.getID(), viewIds, updater);
            }
            entity.save();
            updateRichFilterLastUsage(rfEntity);
            return convertRichQueueEntity(entity);
        }
    }

    @Override
    public StoredRichQueue copyRichQueue(Long richFilterId, Integer richQueueId, ValidName nameInput,
                                         @Nullable ValidColor color, @Nullable JqlQuery jql, ApplicationUser user)
            throws NoSuchRichFilterException, NoSuchRichQueueException, NameValidationException, UnauthorizedException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final String name = nameInput.string;
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, user);
            final int count = ao.count(
                    RichQueueEntity.class,
                    allEq("RICH_FILTER_ID", "NAME"),
                    rfEntity.getID(), name);
            assert count == 0 || count == 1;
            if (count > 0) {
                throw NameValidationException.duplicateName();
            }
            final RichQueueEntity[] entities = ao.find(RichQueueEntity.class, Query.select()
                    .where(allEq("ID", "RICH_FILTER_ID"), richQueueId, richFilterId));
            if (entities.length == 0) {
                throw new NoSuchRichQueueException();
            }
            assert entities.length == 1;
            final RichQueueEntity source = entities[0];
            final RichQueueViewEntity[] sourceViews = sequenceSort(source.getRichQueueViews());
            // A missing color or JQL argument falls back to the source queue's stored value.
            final String copyColor = Optional.ofNullable(color).map(ValidColor::toString).orElse(source.getColor());
            final String copyJql = Optional.ofNullable(jql).map(JqlQuery::getQueryString).orElse(source.getJql());
            final RichQueueEntity copy = ao.create(
                    RichQueueEntity.class,
                    new DBParam("RICH_FILTER_ID", richFilterId),
                    new DBParam("NAME", name),
                    new DBParam("COLOR", copyColor),
                    new DBParam("JQL", copyJql));
            final int copyId = copy.getID();
            // The copy links to the same views as the source, in source order.
            for (RichQueueViewEntity view : sourceViews) {
                ao.create(RichQueueViewEntity.class,
                        new DBParam("RICH_FILTER_ID", richFilterId),
                        new DBParam("RICH_QUEUE_ID", copyId),
                        new DBParam("RICH_VIEW_ID", view.getRichView().getID()));
            }
            // Places the copy directly after the source queue.
            moveRichQueue(richFilterId, copyId, richQueueId, user);
            return convertRichQueueEntity(copy);
        }
    }

    @Override
    public void deleteRichQueue(Long richFilterId, Integer richQueueId, ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, user);
            assert null != rfEntity;
            ao.deleteWithSQL(RichQueueViewEntity.class,
                    allEq("RICH_QUEUE_ID", "RICH_FILTER_ID"),
                    richQueueId, richFilterId);
            ao.deleteWithSQL(RichQueueEntity.class,
                    allEq("ID", "RICH_FILTER_ID"),
                    richQueueId, richFilterId);
            ao.flushAll();
            updateRichFilterLastUsage(rfEntity);
        }
    }

    @Override
    public void moveRichQueue(Long richFilterId, Integer richQueueId, @Nullable Integer afterId, ApplicationUser user)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            moveSequencedEntity(RichQueueEntity.class, richFilterId, richQueueId, afterId, user);
        } catch (NoSuchSequencedEntityException e) {
            throw new NoSuchRichQueueException();
        }
    }

    @Override
    public StoredRichQueueView createRichQueueView(Long richFilterId, Integer richQueueId, Integer viewId,
                                                   ApplicationUser creator)
            throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException, NoSuchRichViewException, RichQueueValidationException {
        try (final AcquiredClusterLock lock = acquireLock()) {
            final RichFilterEntity rfEntity = checkEditPermission(richFilterId, creator);
            final int richQueueCount = ao.count(
                    RichQueueEntity.class,
                    Query.select().where(allEq("RICH_FILTER_ID", "ID"), rfEntity.getID(), richQueueId)
            );
            assert richQueueCount == 0 || richQueueCount == 1;
            if (0 == richQueueCount) {
                throw new NoSuchRichQueueException();
            }
            final int richViewCount = ao.count(
                    RichViewEntity.class,
                    allEq("RICH_FILTER_ID", "ID"),
                    rfEntity.getID(), viewId
            );
            assert richViewCount == 0 || richViewCount == 1;
            if (0 == richViewCount) {
                throw new NoSuchRichViewException();
            }
            // A view can be linked to a given queue only once.
            final int richQueueViewCount = ao.count(RichQueueViewEntity.class,
                    allEq("RICH_FILTER_ID", "RICH_QUEUE_ID", "RICH_VIEW_ID"),
                    rfEntity.getID(), richQueueId, viewId);
            assert richQueueViewCount == 0 || richQueueViewCount == 1;
            if (richQueueViewCount > 0) {
                throw RichQueueValidationException.duplicate(viewId);
            }
            updateRichFilterLastUsage(rfEntity);
            return convertRichQueueViewEntity(ao.create(
                    RichQueueViewEntity.class,
                    new DBParam("RICH_FILTER_ID", richFilterId),
                    new DBParam("RICH_QUEUE_ID", richQueueId),
                    new DBParam("RICH_VIEW_ID", viewId)));
        }
    }

	// Replaces all view links of a queue. The old links are deleted and flushed, then each id is
	// added through createRichQueueView. Each id is therefore checked for permission, queue and
	// view existence and duplicates in turn, so a repeated id in the list fails with
	// RichQueueValidationException.
	private void updateRichQueueViews(
		Long richFilterId, Integer richQueueId, List<Integer> viewIds, ApplicationUser creator
	) throws
		NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException,
		NoSuchRichViewException, RichQueueValidationException
	{
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			this.ao.deleteWithSQL(
				RichQueueViewEntity.class,
				allEq("RICH_QUEUE_ID", "RICH_FILTER_ID"),
				richQueueId, richFilterId
			);
			this.ao.flushAll();
			for(final Integer viewId : viewIds) {
				this.createRichQueueView(
					richFilterId, richQueueId, viewId, creator
				);
			}
		}
	}
	
	// Unlike the other list methods, this one requires edit permission on the rich filter, not
	// just view permission.
	@Override
	public List<StoredRichQueueView> listRichQueueViews(
		Long richFilterId, Integer richQueueId, ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException {
		final RichFilterEntity rfEntity = this.checkEditPermission(richFilterId, user);
		assert null != rfEntity;
		final RichQueueViewEntity[] entities = this.ao.find(
			RichQueueViewEntity.class,
			Query.select().where(
				allEq("RICH_FILTER_ID", "RICH_QUEUE_ID"), richFilterId, richQueueId
			).order("SEQ, ID")
		);
		return convertRichQueueViewEntities(Utils.nn(entities), true);
	}
	
	@Override
	public void deleteRichQueueView(
		Long richFilterId, Integer richQueueId, Integer id, ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, user
			);
			assert null != rfEntity;
			// All three ids must match; an unknown link deletes nothing.
			this.ao.deleteWithSQL(
				RichQueueViewEntity.class,
				allEq("ID", "RICH_QUEUE_ID", "RICH_FILTER_ID"),
				id, richQueueId, richFilterId
			);
			this.ao.flushAll();
			this.updateRichFilterLastUsage(rfEntity);
		}
	}
	
	@Override
	public void moveRichQueueView(
		Long richFilterId, Integer richQueueId, Integer queueViewId,
		@Nullable Integer afterId, ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException {
		try {
			try(
				final AcquiredClusterLock lock = this.acquireLock();
			){
				// Siblings are limited to the view links of one queue.
				this.moveSequencedEntity(
					RichQueueViewEntity.class, richFilterId,
					queueViewId, afterId, user,
					allEq("RICH_FILTER_ID", "RICH_QUEUE_ID"), richFilterId, richQueueId
				);
			}
		}catch(final NoSuchSequencedEntityException exc) {
			throw new NoSuchRichQueueException();
		}
	}
	
	@Override
	public List<StoredCustomValue> listCustomValues(
		Long richFilterId, @Nullable ApplicationUser user
	) throws NoSuchRichFilterException {
		final RichFilterEntity rfEntity = this.checkViewPermission(
			richFilterId, user
		);
		assert null != rfEntity;
		// Ordered in SQL by sequence then ID.
		final CustomValueEntity[] entities = this.ao.find(
			CustomValueEntity.class,
			Query.select().where(
				allEq("RICH_FILTER_ID"), richFilterId
			).order("SEQ, ID")
		);
		return convertCustomValueEntities(Utils.nn(entities), true);
	}
	
	@Override
	public StoredCustomValue getCustomValue(
		Long richFilterId, Integer customValueId, @Nullable ApplicationUser user
	) throws NoSuchRichFilterException, NoSuchCustomValueException {
		final RichFilterEntity rfEntity = this.checkViewPermission(
			richFilterId, user
		);
		assert null != rfEntity;
		final CustomValueEntity[] entities = this.ao.find(
			CustomValueEntity.class,
			Query.select().where(
				allEq("ID", "RICH_FILTER_ID"), customValueId, richFilterId
			)
		);
		if(entities.length == 0) {
			throw new NoSuchCustomValueException();
		}
		assert entities.length == 1 : Arrays.asList(entities);
		return convertCustomValueEntity(Utils.nn(entities[0]));
	}
	
	// Custom values have no name-uniqueness check. The base value and total type are stored by
	// key, and a missing display key stores null.
	@Override
	public StoredCustomValue createCustomValue(
		Long richFilterId,
		ValidName name, CustomValueColor color, BaseValue baseValue,
		TotalType totalType, Optional<DisplayKey> displayKey, ValidClause jql,
		ApplicationUser creator
	) throws NoSuchRichFilterException, UnauthorizedException {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, creator
			);
			final CustomValueEntity entity = this.ao.create(
				CustomValueEntity.class,
				new DBParam("LABEL", name.string),
				new DBParam("COLOR", color.toDefString()),
				new DBParam("BASE", baseValue.getKey().keyString()),
				new DBParam("TOTAL", totalType.getKey()),
				new DBParam("DISPLAY", displayKey.map(PrefKey::keyString).orElse(null)),
				new DBParam("JQL", jql.jqlString),
				new DBParam("RICH_FILTER_ID", rfEntity.getID())
			);
			this.updateRichFilterLastUsage(rfEntity);
			return convertCustomValueEntity(Utils.nn(entity));
		}
	}
	
	// Every Optional argument that is present overwrites its column; absent ones leave the stored
	// value unchanged.
	@Override
	public StoredCustomValue updateCustomValue(
		Long richFilterId, Integer customValueId,
		Optional<ValidName> nameUpdate,
		Optional<CustomValueColor> colorUpdate, Optional<BaseValue> baseValUpdate,
		Optional<TotalType> totalTypeUpdate, Optional<DisplayKey> valueDisplayUpdate,
		Optional<ValidClause> jqlUpdate, ApplicationUser updater
	) throws NoSuchRichFilterException, NoSuchCustomValueException, UnauthorizedException {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, updater
			);
			final CustomValueEntity[] entities = this.ao.find(
				CustomValueEntity.class,
				Query.select().where(
					allEq("ID", "RICH_FILTER_ID"),
					customValueId, rfEntity.getID()
				)
			);
			if(entities.length == 0) {
				throw new NoSuchCustomValueException();
			}
			assert entities.length == 1;
			final CustomValueEntity entity = entities[0];
			nameUpdate.ifPresent(update -> entity.setLabel(update.string));
			colorUpdate.ifPresent(update -> entity.setColor(update.toDefString()));
			baseValUpdate.ifPresent(
				update -> entity.setBaseValueKey(update.getKey().keyString())
			);
			totalTypeUpdate.ifPresent(
				update -> entity.setTotalTypeKey(update.getKey())
			);
			valueDisplayUpdate.ifPresent(update -> entity.setValueDisplayKey(update.keyString));
			jqlUpdate.ifPresent(update -> entity.setJql(update.jqlString));
			entity.save();
			this.updateRichFilterLastUsage(rfEntity);
			return convertCustomValueEntity(Utils.nn(entity));
		}
	}
	
	// Deletion is scoped to the rich filter. An unknown custom value id deletes nothing and raises
	// no error.
	@Override
	public void deleteCustomValue(
		Long richFilterId, Integer customValueId, ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, user
			);
			// Remove dependent time series and view columns before the value itself
			this.ao.deleteWithSQL(
				TimeSeriesEntity.class,
				allEq("CV_ID", "RICH_FILTER_ID"),
				customValueId, richFilterId
			);
			this.ao.deleteWithSQL(
				RichViewColumnEntity.class,
				allEq("CUSTOM_VAL_ID", "RICH_FILTER_ID"),
				customValueId, richFilterId
			);
			this.ao.deleteWithSQL(
				CustomValueEntity.class,
				allEq("ID", "RICH_FILTER_ID"),
				customValueId, richFilterId
			);
			this.ao.flushAll();
			this.updateRichFilterLastUsage(rfEntity);
		}
	}
	
	@Override
	public void moveCustomValue(
		Long richFilterId, Integer customValueId, @Nullable Integer afterId,
		ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException, NoSuchCustomValueException {
		try {
			try(
				final AcquiredClusterLock lock = this.acquireLock();
			){
				// Siblings are all custom values of the rich filter.
				this.moveSequencedEntity(
					CustomValueEntity.class, richFilterId,
					customValueId, afterId, user
				);
			}
		}catch(final NoSuchSequencedEntityException exc) {
			throw new NoSuchCustomValueException();
		}
	}
	
	@Override
	public StoredCustomRatio getCustomRatio(
		Long richFilterId, Integer customRatioId, @Nullable ApplicationUser user
	) throws NoSuchRichFilterException, NoSuchCustomRatioException {
		final RichFilterEntity rfEntity = this.checkViewPermission(
			richFilterId, user
		);
		assert null != rfEntity;
		final CustomRatioEntity[] entities = this.ao.find(
			CustomRatioEntity.class,
			Query.select().where(
				allEq("ID", "RICH_FILTER_ID"), customRatioId, richFilterId
			)
		);
		if(entities.length == 0) {
			throw new NoSuchCustomRatioException();
		}
		assert entities.length == 1 : Arrays.asList(entities);
		return convertCustomRatioEntity(Utils.nn(entities[0]));
	}
	
	// Like custom values, ratios are created without a label uniqueness check. Both base values
	// are stored through their database keys.
	@Override
	public StoredCustomRatio createCustomRatio(
		Long richFilterId,
		ValidName name, CustomValueColor customColor,
		RatioBaseValue numeratorBase, ValidClause numeratorJql,
		RatioBaseValue denomBase, ValidClause denomJql,
		DisplayFormat displayFormat, Optional<DisplayKey> decimalFormat,
		ApplicationUser creator
	) throws NoSuchRichFilterException, UnauthorizedException {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, creator
			);
			final CustomRatioEntity entity = this.ao.create(
				CustomRatioEntity.class,
				new DBParam("LABEL", name.string),
				new DBParam("COLOR", customColor.toDefString()),
				new DBParam("NUMERATOR_BASE", numeratorBase.getDbKey()),
				new DBParam("JQL", numeratorJql.jqlString),
				new DBParam("DENOM_BASE", denomBase.getDbKey()),
				new DBParam("DENOM_JQL", denomJql.jqlString),
				new DBParam("DISPLAY_FORMAT", displayFormat.getKey()),
				new DBParam("DECIMAL_FORMAT", decimalFormat.map(PrefKey::keyString).orElse(null)),
				new DBParam("RICH_FILTER_ID", richFilterId)
			);
			this.updateRichFilterLastUsage(rfEntity);
			return convertCustomRatioEntity(entity);
		}
	}
	
	// Unlike the other update methods this one declares no checked exceptions. A missing rich
	// filter, a missing ratio or a refused edit reaches the caller as a RuntimeException whose
	// cause is the original exception.
	@Override
	public CustomRatioDef updateCustomRatio(
		Long richFilterId, Integer customRatioId,
		Optional<ValidName> nameUpdate,
		Optional<CustomValueColor> customColor,
		Optional<RatioBaseValue> numeratorBase,
		Optional<ValidClause> numeratorJql,
		Optional<RatioBaseValue> denomBase,
		Optional<ValidClause> denomJql,
		Optional<DisplayFormat> displayFormat,
		Optional<DisplayKey> decimalFormat,
		ApplicationUser user
	) {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, user
			);
			final CustomRatioEntity[] entities = this.ao.find(
				CustomRatioEntity.class,
				Query.select().where(
					allEq("ID", "RICH_FILTER_ID"),
					customRatioId, rfEntity.getID()
				)
			);
			if(entities.length == 0) {
				throw new NoSuchCustomRatioException();
			}
			assert entities.length == 1;
			final CustomRatioEntity entity = entities[0];
			nameUpdate.ifPresent(update -> entity.setLabel(update.string));
			customColor.ifPresent(update -> entity.setColor(update.toDefString()));
			numeratorBase.ifPresent(
				update -> entity.setNumeratorBaseValue(update.getDbKey())
			);
			denomBase.ifPresent(update -> entity.setDenomBaseValue(update.getDbKey()));
			numeratorJql.ifPresent(update -> entity.setNumeratorJql(update.jqlString));
			denomJql.ifPresent(update -> entity.setDenomJql(update.jqlString));
			displayFormat.ifPresent(update -> entity.setDisplayFormatKey(update.getKey()));
			decimalFormat.ifPresent(update -> entity.setDecimalFormat(update.keyString()));
			entity.save();
			this.updateRichFilterLastUsage(rfEntity);
			return convertCustomRatioEntity(Utils.nn(entity));
		}catch(
			final NoSuchCustomRatioException|NoSuchRichFilterException|UnauthorizedException exc
		) {
			// Checked failures are rethrown unchecked
			throw new RuntimeException(exc);
		}
	}
	
	@Override
	public void deleteCustomRatio(
		Long richFilterId, Integer customRatioId, ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException {
		try(
			final AcquiredClusterLock lock = this.acquireLock();
		){
			final RichFilterEntity rfEntity = this.checkEditPermission(
				richFilterId, user
			);
			assert null != rfEntity;
			// Scoped to the rich filter; an unknown ratio id deletes nothing.
			this.ao.deleteWithSQL(
				CustomRatioEntity.class,
				allEq("ID", "RICH_FILTER_ID"),
				customRatioId, richFilterId
			);
			this.ao.flushAll();
			this.updateRichFilterLastUsage(rfEntity);
		}
	}
	
	@Override
	public void moveCustomRatio(
		Long richFilterId, Integer customRatioId, @Nullable Integer afterId,
		ApplicationUser user
	) throws NoSuchRichFilterException, UnauthorizedException, NoSuchCustomRatioException {
		try {
			try(
				final AcquiredClusterLock lock = this.acquireLock();
			){
				// Siblings are all custom ratios of the rich filter.
				this.moveSequencedEntity(
					CustomRatioEntity.class, richFilterId, customRatioId,
					afterId, user
				);
			}
		}catch(final NoSuchSequencedEntityException exc) {
			throw new NoSuchCustomRatioException();
		}
	}
	
	@Override
	public List<StoredTimeSeries> listTimeSeries(
		Long richFilterId, @Nullable ApplicationUser user
	) throws NoSuchRichFilterException {
		final RichFilterEntity rfEntity = this.checkViewPermission(
			richFilterId, user
		);
		assert null != rfEntity;
		// Ordered in SQL by sequence then ID.
		final TimeSeriesEntity[] entities = this.ao.find(
			TimeSeriesEntity.class,
			Query.select().where(
				allEq("RICH_FILTER_ID"), richFilterId
			).order("SEQ, ID")
		);
		return convertTimeSeriesEntities(Utils.nn(entities), true);
	}

    /** {@inheritDoc} */
    @Override
    public StoredTimeSeries getTimeSeries(final Long richFilterId,
                                          final Integer timeSeriesId,
                                          @Nullable final ApplicationUser user)
    throws NoSuchRichFilterException, NoSuchTimeSeriesException {
        // Only view permission on the rich filter is needed to read a single time series.
        final RichFilterEntity
        rfEntity =
                this.checkViewPermission(richFilterId, user);
        assert null != rfEntity;

        // Fetch the existing time series.
        final TimeSeriesEntity[]
        tsEntities =
                this.ao.find(
                        TimeSeriesEntity.class,
                        Query.select()
                        .where(
                                allEq("ID", "RICH_FILTER_ID"),
                                timeSeriesId, richFilterId));
        if (0 == tsEntities.length) throw new NoSuchTimeSeriesException();
        assert tsEntities.length == 1 : Arrays.asList(tsEntities);

        // Return the converted time series entity.
        return convertTimeSeriesEntity(tsEntities[0]);
    }

    /** {@inheritDoc} */
    @Override
    public StoredTimeSeries createTimeSeries(final Long richFilterId,
            final ValidName name,
            final ValidColor color,
            final DateMapper series,
            final SeriesValue value,
            final ValidClause jql,
            final ApplicationUser creator)
    throws NoSuchRichFilterException, NoSuchCustomValueException, UnauthorizedException {
        // Acquire the cluster lock on the database.
        try (final AcquiredClusterLock
            aql = this.acquireLock();) {

            // Validate and fetch the parent RichFilter.
            final RichFilterEntity
            rfEntity =
                    this.checkEditPermission(richFilterId, creator);

            // Check if the series value references a custom value.
            final CustomValue
            customValue;
            {
                // Get the custom value (if any) from the series value.
                @Nullable
                final CustomStatVal
                csv =
                      Optional.of(value)
                    .filter(StatValSeriesValue.class::isInstance)
                    .map(StatValSeriesValue.class::cast)
                    .map(StatValSeriesValue::getStatVal)
                    .map(sv ->
                        sv.<CustomStatVal>map(
                            b ->
                            b.customStatVal(
                                    cv -> cv)
                            .orElse(null)))
                    .orElse(null);

                // A series value refers to a custom value only when it is a StatValSeriesValue
                // whose stat value maps to a CustomStatVal. Every other series value leaves
                // customValue null.
                customValue =
                        null != csv ?
                            csv.getCustomValue() :
                            null;
            }

            // If the series requires a custom value, we need to make sure it belongs
            //  to this RF configuration (i.e. it is marked as belonging to this RF ID).
            final TimeSeriesEntity
            tsEntity;
            // For a custom-value series, CV_ID links the row and VALUE holds the custom key built
            // from that value, so conversion can detect a mismatch between the two.
            if (null != customValue) {
                // Get the custom value's id and check if it belongs to the RF.
                final int
                cvExists =
                        this.ao.count(
                            CustomValueEntity.class,
                            allEq(
                                "RICH_FILTER_ID", "ID"),
                            rfEntity.getID(),
                            customValue.getId());

                assert 0 == cvExists
                    || 1 == cvExists;

                // Validate the custom value's existence.
                if (0 == cvExists) throw new NoSuchCustomValueException();

                // Create the time series entity linked to the given custom value.
                tsEntity =
                        this.ao.create(
                            TimeSeriesEntity.class,
                            new DBParam(
                                "LABEL",
                                name.string),
                            new DBParam(
                                "COLOR",
                                color.colorString),
                            new DBParam(
                                "SERIES",
                                series.getDateMapperKey().keyString),
                            new DBParam(
                                "CV_ID",
                                customValue.getId()),
                            new DBParam(
                                "VALUE",
                                StatValKey
                                    .custom(customValue)
                                    .keyString),
                            new DBParam(
                                "JQL",
                                jql.jqlString),
                            new DBParam(
                                "RICH_FILTER_ID",
                                rfEntity.getID()));
            } else {
                // Create the time series entity.
                tsEntity =
                        this.ao.create(
                            TimeSeriesEntity.class,
                            new DBParam(
                                "LABEL",
                                name.string),
                            new DBParam(
                                "COLOR",
                                color.colorString),
                            new DBParam(
                                "SERIES",
                                series.getDateMapperKey().keyString),
                            new DBParam(
                                "VALUE",
                                value.getKey().keyString),
                            new DBParam(
                                "JQL",
                                jql.jqlString),
                            new DBParam(
                                "RICH_FILTER_ID",
                                rfEntity.getID()));
            }

            // Bump the rich filter's last usage time.
            this
            .updateRichFilterLastUsage(
                rfEntity);

            // Return the converted and stored time series.
            return convertTimeSeriesEntity(tsEntity);
        }
    }

    /** {@inheritDoc} */
    @Override
    public StoredTimeSeries updateTimeSeries(final Long richFilterId,
            final Integer timeSeriesId,
            final Optional<ValidName> label,
            final Optional<ValidColor> color,
            final Optional<SeriesValue> series,
            final Optional<ValidClause> jql,
            final ApplicationUser updater)
    throws NoSuchRichFilterException, NoSuchTimeSeriesException, NoSuchCustomValueException,
            UnauthorizedException {
        // Acquire the cluster lock on the database.
        try (final AcquiredClusterLock
            aql = this.acquireLock();) {

            // Validate and fetch the parent RichFilter.
            final RichFilterEntity
            rfEntity =
                    this.checkEditPermission(richFilterId, updater);

            // Fetch the existing time series.
            final TimeSeriesEntity[]
            sfEntities =
                    this.ao.find(
                            TimeSeriesEntity.class,
                            Query.select()
                            .where(allEq(
                                    "ID", "RICH_FILTER_ID"),
                                    timeSeriesId,
                                    rfEntity.getID()));
            // Scoped to the rich filter through the entity's own ID, as loaded after the
            // permission check.
            if (0 == sfEntities.length) throw new NoSuchTimeSeriesException();
            assert sfEntities.length == 1;

            // Set all the provided fields for the time series entity.
            final TimeSeriesEntity
            tsEntity =
                    sfEntities[0];

            label.ifPresent(
                    l -> tsEntity.setLabel(l.string));

            color.ifPresent(
                    c -> tsEntity.setColor(c.colorString));

            // Func.run, typed on NoSuchCustomValueException, with wrap.consumer lets the lambda
            // given to ifPresent throw that checked exception out of this method.
            Func.<NoSuchCustomValueException>run(
            wrap -> series.ifPresent(
            wrap.consumer(
                sv -> {
                    // Check if the series value references a custom value.
                    // Get the custom value (if any) from the series value.
                    @Nullable
                    final CustomStatVal
                    csv =
                          Optional.of(sv)
                        .filter(StatValSeriesValue.class::isInstance)
                        .map(StatValSeriesValue.class::cast)
                        .map(StatValSeriesValue::getStatVal)
                        .map(
                            ssv ->
                                ssv.<CustomStatVal>map(
                                    b ->
                                    b.customStatVal(
                                            cv -> cv)
                                    .orElse(null)))
                        .orElse(null);

                    final CustomValue
                    customValue =
                            null != csv
                            ? csv.getCustomValue()
                            : null;

                    // If the series requires a custom value, we need to make sure it
                    //  belongs to this RF configuration
                    //  (i.e. it is marked as belonging to this RF ID).
                    if (null != customValue) {
                        // Get the custom value's id and check if it belongs to the RF.
                        final CustomValueEntity[]
                        cvExists =
                                this.ao.find(
                                    CustomValueEntity.class,
                                    allEq(
                                        "RICH_FILTER_ID", "ID"),
                                        rfEntity.getID(),
                                        customValue.getId());

                        assert 0 == cvExists.length
                            || 1 == cvExists.length;

                        // Validate the custom value's existence.
                        if (0 == cvExists.length)
                            throw new NoSuchCustomValueException();

                        // Now link the custom value ID (and storage key) to the
                        //  time series entity.
                        tsEntity.setCustomValue(
                                cvExists[0]);
                        // The stored value key must name the linked custom value, which
                        // convertTimeSeriesEntity checks when it reads the row.
                        tsEntity.setValueKey(
                                StatValKey
                                .custom(
                                        customValue)
                                .keyString);
                    } else {
                        // Otherwise unset such a potential link in the entity.
                        tsEntity.setCustomValue(
                                null);
                        // Switching to a plain series value clears any earlier custom value link,
                        // so CV_ID and VALUE never disagree.
                        tsEntity.setValueKey(
                                sv.getKey()
                                .keyString);
                    }
                })));

            jql.ifPresent(
                    j -> tsEntity.setJql(
                            j.jqlString));

            // Save all the provided fields for the time series entity that is being
            //  updated.
            tsEntity.save();

            this
            .updateRichFilterLastUsage(
                    rfEntity);

            // Return the converted time series.
            return convertTimeSeriesEntity(tsEntity);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deleteTimeSeries(final Long richFilterId, final Integer timeSeriesId,
            final ApplicationUser user)
    throws NoSuchRichFilterException, UnauthorizedException {
        // Acquire the cluster lock on the database.
        try (final AcquiredClusterLock
            aql = this.acquireLock();) {

            // Validate and fetch the parent RichFilter.
            final RichFilterEntity
            rfEntity =
                    this.checkEditPermission(richFilterId, user);

            // Delete the time series entity with the given IDs and belonging to the
            //  specified parent RichFilter.
            this.ao.deleteWithSQL(
                        TimeSeriesEntity.class,
                        allEq("ID", "RICH_FILTER_ID"),
                        timeSeriesId,
                        rfEntity.getID());
            // Flushes cached entity state after the raw SQL delete; an unknown id deletes nothing.
            this.ao.flushAll();

            // Bump the rich filter's last usage time.
            this
            .updateRichFilterLastUsage(
                    rfEntity);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void moveTimeSeries(final Long richFilterId,
            final Integer timeSeriesId,
            @Nullable final Integer afterTimeSeriesId,
            final ApplicationUser user)
    throws NoSuchRichFilterException, UnauthorizedException, NoSuchTimeSeriesException {
        // Siblings are all time series of the rich filter.
        try {
            // Acquire the cluster lock on the database.
            try (final AcquiredClusterLock
                aql = this.acquireLock();) {

                this
                .moveSequencedEntity(
                    TimeSeriesEntity.class,
                    richFilterId,
                    timeSeriesId,
                    afterTimeSeriesId,
                    user);
            }
        } catch (final NoSuchSequencedEntityException nsse) {
            throw new NoSuchTimeSeriesException();
        }
    }

    // Moves one entity so it sits directly after afterEntityId, or first when that is null, among
    // the siblings selected by whereClause. It then renumbers the sequences to 0..n-1. For
    // example, with siblings [A, B, C, D], moving A after C gives [B, C, A, D].
    private <T extends SequencedEntity>
    void moveSequencedEntity(final Class<T> sequencedType,
            final Long     richFilterId,
            final Integer entityId,
            @Nullable
            final Integer afterEntityId,
            final ApplicationUser user,
            final String          whereClause,
            final Object ... whereParms)
    throws NoSuchRichFilterException, NoSuchSequencedEntityException, UnauthorizedException {
        // The cluster lock needs to be held while this method executes.
        assert this.clusterLock.isHeldByCurrentThread();

        // Moving an entity after itself is ignored.
        if (Objects.equals(entityId, afterEntityId)) {
            // Returns before any permission check or query, so nothing changes and no usage bump
            // happens.
            log.warn(
                "Ignoring attempt to move {} entity after itself.",
                sequencedType);
            return;
        }

        // Try to fetch the existence of the specified rich filter along with the
        //  permission of the given user to modify the configuration of that filter.
        // If user does not have permission, an exception is thrown.
        final RichFilterEntity
        rfEntity =
                this.checkEditPermission(richFilterId, user);

        assert null != rfEntity;

        // Fetch all entities matching the given query.
        @NonNull
        T[]
        seqEntities =
                Utils.nn(
                    this.ao.find(sequencedType,
                        Query.select()
                        .where(whereClause, whereParms)));

        // Sorted by sequence then ID, so array positions are the current display order.
        sequenceSort(seqEntities);

        // Stays -1 until the moved id is found, which signals an unknown entity.
        int
        movedIdx = -1;
        // Without an "after" entity the moved entity goes to the front.
        int
        afterIdx =
            null == afterEntityId
                ? 0
                : -1;

        // With a null target the loop can stop at the moved entity. Otherwise it must run to the
        // end, because the target may come after it.
        for (int i = 0, length = seqEntities.length; i < length; ++i) {
            // Extract the current entity.
            final T
            entity =
                    seqEntities[i];

            if (entityId.equals(entity.getID())) {
                movedIdx = i;
                if (null == afterEntityId) break;
            } else if (null != afterEntityId && afterEntityId.equals(entity.getID())) {
                // afterIdx is the slot just after the target. For example, when the target is at
                // index 2, afterIdx is 3.
                afterIdx = 1 + i;
            }
        }

        // An unknown moved id is reported before an unknown target id. The error carries the
        // offending id.
        if (movedIdx < 0) {
            // Cannot find the filter that needs to be moved.
            throw new NoSuchSequencedEntityException(entityId);
        } else if (afterIdx < 0) {
            // Cannot find the target location of the moved filter.
            throw new NoSuchSequencedEntityException(Utils.nn(afterEntityId));
        } else if (movedIdx == afterIdx) {
            // The source entity is already at the target location.
            return;
        }

        // Extract the moved filter.
        final T
        moved =
                seqEntities[movedIdx];

        // Shift the rest of the filters to make place for the moved filter.
        if (movedIdx < afterIdx) {
            // Shift all the filter after the moved one towards the beginning of the list
            //  in order to cover for the place left empty by the moved filter.
            // Removing the moved filter shifts the target location back by one.
            --afterIdx;

            // Shifts entries left to fill the gap. Moving A (index 0) after C: afterIdx goes from
            // 3 to 2, and [A, B, C, D] becomes [B, C, C, D] before A lands at index 2, giving [B,
            // C, A, D].
            for (int m = movedIdx, m_1 = 1 + movedIdx;
                    m  < afterIdx;
                    ++m, m_1 = 1 + m)
                seqEntities[m] = seqEntities[m_1];
        } else {
            assert afterIdx < movedIdx;

            // Shifts entries right to open the slot. Moving D (index 3) to the front with afterIdx
            // 0 turns [A, B, C, D] into [A, A, B, C], and D then lands at index 0.
            for (int m = movedIdx, m_1 = -1 + movedIdx;
                    m > afterIdx;
                    --m, m_1 = -1 + m)
                seqEntities[m] = seqEntities[m_1];
        }

        // Set the moved filter's sequence where it belongs.
        seqEntities[afterIdx] = moved;

        // Enforce the new order in the database by updating the sequence value of all
        //  filters that are affected by this move.
        for (int i = 0, length = seqEntities.length; i < length; ++i) {
            final T
            entity =
                    seqEntities[i];

            // Only rows whose stored sequence differs from their new index are saved. Gaps are
            // closed as well, so stored sequences 0, 2, 5 become 0, 1, 2.
            if (i != entity.getSequence().intValue()) {
                // Save the new sequence.
                entity.setSequence(i);
                entity.save();
            }
        }

        // Bump the rich filter's last usage time.
        this
        .updateRichFilterLastUsage(
                rfEntity);
    }

    // Sorts in place and returns the same array, so callers can either use the result or rely on
    // the side effect.
    private static final <T extends SequencedEntity>
    T[] sequenceSort(final T[] seqEntities) {
        // Sort the entities based on their sequence (that reflects the ordering
        //  that has been assigned to them).
        Arrays.sort(seqEntities, SEQUENCE_ORDER);

        return seqEntities;
    }

    private <T extends SequencedEntity> void moveSequencedEntity(final Class<T> sequencedType,
            final Long richFilterId,
            final Integer entityId,
            @Nullable final Integer afterEntityId,
            final ApplicationUser user)
    throws NoSuchRichFilterException, NoSuchSequencedEntityException, UnauthorizedException {
        // Default sibling scope: every entity of the type that belongs to the rich filter.
        this.moveSequencedEntity(
                sequencedType,
                richFilterId,
                entityId,
                afterEntityId,
                user,
                "RICH_FILTER_ID = ?",
                richFilterId);
    }

    // Converts admin rows into admin user keys, in the order given. The admin rows carry no
    // sequence, so no sorting is involved.
    private ImmutableSet<StoredAdminUser>
    convertAdminEntities(final RichFilterAdminEntity[] adminEntities) {
        final ImmutableSet.Builder<StoredAdminUser>
        admins =
                ImmutableSet.builder();

        for (final RichFilterAdminEntity
            adminEntity : adminEntities) {
            admins.add(
                new StoredAdminUser(
                            adminEntity.getUserKey()));
        }

        return Utils.nn(admins.build());
    }

    private static List<StoredStaticFilter>
    convertStaticFilterEntities(@NonNull
                                final StaticFilterEntity[] sfEntities,
                                final boolean alreadySorted) {
        // Relation-loaded arrays are sorted here. Query results already ordered by SEQ, ID pass
        // true and skip this step.
        if (!alreadySorted) sequenceSort(sfEntities);

        final ImmutableList.Builder<StoredStaticFilter>
        staticFilters =
                ImmutableList.builder();

        for (final StaticFilterEntity
            sfEntity : sfEntities) {
            staticFilters.add(
                        convertStaticFilterEntity(
                            sfEntity));
        }

        return Utils.nn(staticFilters.build());
    }

    private static StoredStaticFilter
    convertStaticFilterEntity(final StaticFilterEntity sfEntity) {
        // An empty or null stored color falls back to the global default, and a null JQL becomes
        // the empty string.
        return
        new StoredStaticFilter(
                sfEntity.getID(),
                sfEntity.getLabel(),
                // An empty color falls back to the default global color.
                StringUtils.defaultIfEmpty(
                        sfEntity.getColor(),
                        ValidColor.DEFAULT_GLOBAL_COLOR.colorString),
                Utils.defaultIfNull(
                        sfEntity.getJql(),
                        ""),
                sfEntity.getSequence());
    }

    private static List<StoredDynamicFilter>
    convertDynamicFilterEntities(@NonNull
                                 final DynamicFilterEntity[] dfEntities,
                                 final boolean alreadySorted) {
        if (!alreadySorted) sequenceSort(dfEntities);

        final ImmutableList.Builder<StoredDynamicFilter>
        converted =
                ImmutableList.builder();

        for (final DynamicFilterEntity
            dfEntity : dfEntities) {
            converted.add(
                convertDynamicFilterEntity(
                        dfEntity));
        }

        return Utils.nn(converted.build());
    }

    private static StoredDynamicFilter
    convertDynamicFilterEntity(final DynamicFilterEntity dfEntity) {
        // A blank or unparseable options column becomes null options rather than an error.
        return
        new StoredDynamicFilter(
                dfEntity.getID(),
                dfEntity.getHandlerKey(),
                dfEntity.getSequence(),
                dfEntity.getNaturallySorted(),
                dfEntity.getReversedOrder(),
                convertFromOptionsJson(
                    dfEntity.getOptionsJson()));
    }

    protected static List<StoredSmartFilter>
    convertSmartFilterEntities(@NonNull
                               final SmartFilterEntity[] qfEntities,
                               final boolean alreadySorted) {
        if (!alreadySorted) sequenceSort(qfEntities);

        final ImmutableList.Builder<StoredSmartFilter>
        filterGroups =
                ImmutableList.builder();

        for (final SmartFilterEntity
            qfEntity : qfEntities) {
            filterGroups.add(
                convertSmartFilterEntity(
                        qfEntity));
        }

        return Utils.nn(filterGroups.build());
    }

    /**
     * Converts a smart filter entity into a stored smart filter.
     */
    private static StoredSmartFilter
    convertSmartFilterEntity(final SmartFilterEntity qfEntity) {
        final SmartFilterDef.TagTypes
        tagTypes =
                SmartFilterDef.TagTypes.COLORS_AND_LABELS;

        // The clauses come from the entity relation, which is unordered, so they are sorted during
        // conversion.
        return
        new StoredSmartFilter(
                qfEntity.getID(),
                qfEntity.getName(),
                tagTypes,
                convertSmartFilterClauseEntities(
                        qfEntity.getSmartFilterClauses(),
                        false),
                qfEntity.getSequence());
    }

    private static List<StoredSmartFilterClause>
    convertSmartFilterClauseEntities(@NonNull
                                     final SmartFilterClauseEntity[] qfcsEntities,
                                     final boolean alreadySorted) {
        if (!alreadySorted) sequenceSort(qfcsEntities);

        final ImmutableList.Builder<StoredSmartFilterClause>
        smartFilterClauses =
                ImmutableList.builder();

        for (final SmartFilterClauseEntity
            qfcEntity : qfcsEntities) {
            smartFilterClauses.add(
                convertSmartFilterClauseEntity(
                        qfcEntity));
        }

        return Utils.nn(smartFilterClauses.build());
    }

    /**
     * Converts a smart filter clause entity into a stored smart filter clause.
     */
    private static StoredSmartFilterClause
    convertSmartFilterClauseEntity(final SmartFilterClauseEntity qfcEntity) {
        // A clause with no label falls back to its numeric id as text, and a null JQL becomes the
        // empty string.
        return
        new StoredSmartFilterClause(
                qfcEntity.getID(),
                Utils.defaultIfNull(
                        qfcEntity.getColor(),
                        "#0052CC"), // default blue color
                Utils.defaultIfNull(
                        qfcEntity.getLabel(),
                        String.valueOf(
                                qfcEntity.getID())),
                Utils.defaultIfNull(
                        qfcEntity.getJql(),
                        ""),
                qfcEntity.getSequence());
    }

    /**
     * Converts rich view entities into stored rich views.
     */
    private static List<StoredRichView>
    convertRichViewEntities(@NonNull
                                     final RichViewEntity[] viewEntities,
                                     final boolean alreadySorted) {
        if (!alreadySorted) sequenceSort(viewEntities);

        final ImmutableList.Builder<StoredRichView>
        filterGroups =
                ImmutableList.builder();

        for (final RichViewEntity
            viewEntity : viewEntities) {
            filterGroups.add(
                convertRichViewEntity(
                        viewEntity));
        }

        return Utils.nn(filterGroups.build());
    }

    /**
     * Converts a rich view entity into a stored rich view.
     */
    private static StoredRichView
    convertRichViewEntity(final RichViewEntity viewEntity) {
        // Columns are read through the relation and sorted here, and the options JSON is parsed
        // leniently to a map or null.
        return
        new StoredRichView(
                viewEntity.getID(),
                viewEntity.getName(),
                convertRichViewColumnEntities(
                        viewEntity.getRichViewColumns(),
                        false),
                convertFromOptionsJson(
                        viewEntity.getOptionsJson()),
                viewEntity.getSequence());
    }

    /**
     * Converts all rich view column entities into stored view columns.
     */
    private static List<StoredRichViewColumn>
    convertRichViewColumnEntities(@NonNull
                                  final RichViewColumnEntity[] colEntities,
                                  final boolean alreadySorted) {
        // When the array is not yet sorted, it is sorted in place before conversion.
        return
        Arrays.stream(
                alreadySorted
                ? colEntities
                : sequenceSort(colEntities))
        .map(
            RichFiltersStorageComponentAOImpl
            ::convertRichViewColumnEntity)
        .collect(
                Utils.toImmutableList());
    }

  // ~~~~ Entity conversion
  
  
  /**
   * Convert {@link RichViewColumnEntity} to {@link StoredRichViewColumn} implementation,
   * dynamically based on the type of column.
   * @return concrete type which is a {@link StoredRichViewColumn} implementation
   */
  private static StoredRichViewColumn convertRichViewColumnEntity (
      final RichViewColumnEntity entity) {
    // The column kind is chosen by the first reference set, checked in this order: field, smart
    // filter, custom value, special type. A row with none of these becomes an unknown column
    // instead of failing.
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
    // Each queue's view links are converted and sorted inside convertRichQueueEntity.
    return Arrays.stream (alreadySorted ? richQueues : sequenceSort (richQueues))
                 .map (RichFiltersStorageComponentAOImpl::convertRichQueueEntity)
                 .collect (Utils.toImmutableList());
  }
  
  
  private static StoredRichQueue convertRichQueueEntity (final RichQueueEntity richQueue) {
    // An empty or null color shows as the default global color. The JQL is passed through as
    // stored, including null.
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
    // Only the view's id is kept from the linked view.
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
    // Stored keys are passed through as they are, with no defaults. Interpreting them is left to
    // StoredCustomValue.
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
    // Like custom values, the stored keys and JQL are passed through unchanged.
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
    // Sorted in place only when the entities came from a relation.
    if (!alreadySorted)  sequenceSort (entities);
    return Arrays.stream (entities)
                 .map (RichFiltersStorageComponentAOImpl::convertTimeSeriesEntity)
                 .collect (Utils.toImmutableList());
  }


  private static StoredTimeSeries convertTimeSeriesEntity (final TimeSeriesEntity entity) {
    // There are three cases. A linked custom value wins, and only its id is passed on. Otherwise a
    // non-blank value key is used. A row with neither gets an empty key and a warning.
    final String valueKey = entity.getValueKey();
    final CustomValueEntity customValue = entity.getCustomValue();
    
    // HANDLES, AND WARNS ABOUT, POSSIBLE SITUATION WHERE CUSTOM VALUE IS SET BUT THE VALUE KEY
    // DOESN'T MATCH IT
    
    if (null != customValue) {
      if (log.isWarnEnabled()) {
        // The expected key is rebuilt from the linked custom value's id and compared to the stored
        // one; a difference is only logged.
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
    // Blank input and parse failures both return null, so callers treat missing and corrupt
    // options the same way.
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
    // An empty or null map is stored as null rather than "{}", which lets a fully cleared options
    // map remove the column value.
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
  
  
  // Applies updates onto the stored JSON. A null value removes its key, strings are trimmed and
  // cut to validLength, and other values replace the old ones. For example, old {"a": 1} with
  // updates {"a": null, "b": "  xyz  "} and length 2 gives {"b": "xy"}.
  private static @Nullable String mergeOptionsUpdate (
                                              @Nullable final String optionsJson,
                                              @Nullable final Map<String, @Nullable Object>
                                                                                   optionUpdates,
                                              final int validLength ) {
    // No updates means the stored JSON is returned unchanged, without parsing or re-serializing
    // it.
    if ((null == optionUpdates) || MapUtils.isEmpty (optionUpdates)) {
      return optionsJson;
    }
    else {
      // Unparseable stored options are treated as empty, so a corrupt value is replaced by the
      // updates alone.
      final Map<String, Object> old = convertFromOptionsJson (optionsJson);
      final Map<String, Object> merged;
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
      return convertToOptionsJson (merged);
    }
  }
  
  
  private static @Nullable String mergeOptionsUpdate (
                                              @Nullable final String optionsJson,
                                              @Nullable final Map<String, @Nullable Object>
                                                                                   optionUpdates ) {
    // The default cap of 100 characters is used by every caller except updateDynamicFilter, which
    // passes 25.
    return mergeOptionsUpdate (optionsJson, optionUpdates, 100);
  }
  
  
  // Builds an AND of equality placeholders in argument order. For example, ("ID",
  // "RICH_FILTER_ID") gives "ID = ? AND RICH_FILTER_ID = ?", and the caller's values must follow
  // the same order.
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
    // Query permission means the Jira filter lookup made as this user returns a filter. A stored
    // id of -1 therefore grants no query access.
    final SearchRequest jiraFilter = searchRequestManager.getSearchRequestById (
                                                          user,
                                                          rfEntity.getJiraFilterId());
    return null != jiraFilter;
  }
  
  
  private boolean hasViewPermission (final RichFilterEntity rfEntity,
                                     @Nullable final ApplicationUser user) {
    // Viewing is allowed to anyone who can query the Jira filter. Failing that, editors may view,
    // so a rich filter admin can see a rich filter whose Jira filter is hidden from them.
    if (hasQueryPermission (rfEntity, user)) {
      return true;
    }
    return hasEditPermission (rfEntity, user);
  }
  
  
  protected boolean hasEditPermission (final RichFilterEntity rfEntity, 
                                       @Nullable final ApplicationUser user) {
    // Anonymous users never have edit permission; Jira admins always do, without an admin row.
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
        // Counts this user's admin rows for the rich filter. At most one is expected, and any row
        // grants edit permission.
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
    // The row is looked up by primary key, and a null result becomes NoSuchRichFilterException.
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
    // A rich filter the user may not view is reported as missing rather than unauthorized, so
    // callers cannot tell it apart from an unknown id.
    final RichFilterEntity rfEntity = checkExistence (richFilterId);
    if (hasViewPermission (rfEntity, user)) {
      return rfEntity;
    }
    else {
      throw new NoSuchRichFilterException();
    }
  }
  

  private RichFilterEntity checkEditPermission (final Long richFilterId, 
                                                final ApplicationUser user) 
      throws NoSuchRichFilterException, UnauthorizedException {
    // Existence is checked first. A missing rich filter raises NoSuchRichFilterException, and only
    // an existing one can produce UnauthorizedException.
    final RichFilterEntity rfEntity = checkExistence (richFilterId);
    checkEditPermission (rfEntity, user);
    return rfEntity;
  }


  private RichFilterEntity checkEditPermission (final RichFilterEntity rfEntity, 
                                                @Nullable final ApplicationUser user) 
      throws UnauthorizedException {
    // Edit permission is either Jira admin status or an admin row for this rich filter.
    if (hasEditPermission (rfEntity, user)) {
      return rfEntity;
    }
    else {
      throw new UnauthorizedException();
    }
  }
  

  // ~~~~ Initialization and event listening
  
  
  public void afterPropertiesSet() {
    // Registers this bean with the event publisher, so onCustomFieldDeletedEvent starts receiving
    // custom field deletions.
    eventPublisher.register (this);
  }


  public void destroy() {
    // Unregisters this bean so it receives no more events after it is destroyed.
    eventPublisher.unregister (this);
  }

  
  @EventListener
  public void onCustomFieldDeletedEvent (final CustomFieldDeletedEvent event) {
    // The custom field id is matched against FIELD_ID, which is shared by view field columns and
    // dynamic filter handler keys.
    final String customFieldId = Utils.nn (event.getCustomFieldId());
    final CustomFieldDetails customField = event.getCustomField();
    
    // The lock is acquired directly here, not through acquireLock, so interruption and timeout
    // reach the catch below and are logged instead of being rethrown.
    try ( AcquiredClusterLock lock = AcquiredClusterLock.acquire (clusterLock) ) {
      log.debug ("Custom field '{}' with ID {} was deleted, removing related rich filter "
                    + "entities",
                 customField.getUntranslatedName(),
                 customFieldId);
      {
        try {
          // Deletes matching columns in every rich filter, since the scope is only the field id.
          final int count = ao.deleteWithSQL (RichViewColumnEntity.class,
                                              allEq ("FIELD_ID"),
                                              customFieldId);
          log.debug ("...deleted {} view columns.", count);
        }
        catch (final Exception e) {
          log.error ("Exception encountered deleting affected view columns", e);
        }
        
        // Has its own try block, so a failure deleting view columns does not stop the dynamic
        // filter cleanup.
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
      // Flushes cached entity state after the raw SQL deletes, even if one of them failed.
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
    // Acquisition is timed through Perf. Any failure, including interruption or timeout, becomes
    // an unchecked RuntimeException, so the writing methods abort before touching the database.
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
    // Each streamed row is converted with explicit per-child queries before the action sees it.
    final StoredRichFilter richFilter = convertStreamedRichFilterEntity (entity);
    action.accept (richFilter);
  }
  
  
  
  private void listQueryableRichFiltersEntry (final ApplicationUser user, 
                                                        final ImmutableList.Builder result, 
                                                        final RichFilterEntity entity) {
    assert null != entity;
    // Only rich filters whose Jira filter this user can load are added.
    if (hasQueryPermission (entity, user)) {
      result.add (convertStreamedRichFilterEntity (entity));
    }
  }
  

  private void listEditableRichFiltersEntry (final ApplicationUser user, 
                                                       final ImmutableList.Builder result, 
                                                       final RichFilterEntity entity) {
    assert null != entity;
    // Only rich filters the user may edit are added; for a null user nothing is.
    if (hasEditPermission (entity, user)) {
      result.add (convertStreamedRichFilterEntity (entity));
    }
  }
  
  
  // ~~~~ Private PoJo-style classes for internal functionality


  /**
   * Loads the search result of a Jira filter as seen by the given user.
   */
  private static final class JiraFilterSearchResultCacheLoader extends CacheLoader<Long, 
                                                       RichFilterSearchResult.JiraFilterSearchResult> {

    /**
     * The user whose sharing decides visibility. It may be null for anonymous searches.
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

        // The Jira filter is loaded without a user, so existence and visibility are decided
        // separately. A filter that exists but is not shared with the user becomes HIDDEN, and an
        // unknown id or a -1 becomes NOT_SET.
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
        // A runtime failure during lookup or the share check is logged at debug level and reported
        // as NOT_SET rather than failing the whole search.
        log.debug ("Unexpected runtime exception.", e);
      }

      return RichFilterSearchResult.JiraFilterSearchResult.NOT_SET;
    }


  } // JiraFilterSearchResultCacheLoader
} // RichFiltersStorageComponentAOImpl
