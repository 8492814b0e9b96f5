package com.ixderix.rf.config.store.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.avatar.AvatarService;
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
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.filters.impl.StoredMigrationEntry;
import com.ixderix.rf.config.filters.impl.StoredRichFilter;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
import com.ixderix.rf.config.manage.RichFilterSearchResult;
import com.ixderix.rf.config.manage.RichFilterSearchResultList;
import com.ixderix.rf.config.store.RichFiltersStorageComponent;
import com.ixderix.rf.config.store.ao.entities.BotronMigrationEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterAdminEntity;
import com.ixderix.rf.config.store.ao.entities.RichFilterEntity;
import com.ixderix.rf.config.store.ao.entities.SequencedEntity;
import com.ixderix.rf.exceptions.UnauthorizedException;
import com.ixderix.rf.exceptions.missing.NoSuchRichFilterException;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.util.AcquiredClusterLock;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidDescription;
import com.ixderix.rf.util.data.ValidName;
import com.ixderix.rf.util.json.ObjectMapperFactory;
import com.ixderix.rf.util.json.QotiObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
@NonNullByDefault({DefaultLocation.ARRAY_CONTENTS, DefaultLocation.FIELD, DefaultLocation.PARAMETER,
    DefaultLocation.RETURN_TYPE, DefaultLocation.TYPE_ARGUMENT, DefaultLocation.TYPE_BOUND})
public final class RichFiltersStorageComponentAOImpl
implements RichFiltersStorageComponent, InitializingBean, DisposableBean
{
  // The lock name includes the class's simple name, so renaming the class changes which lock is
  // taken.
  private static final String CLUSTER_LOCK_NAME
      = "com.qotilabs.jira.rich-filters-plugin:" + RichFiltersStorageComponentAOImpl.class.getSimpleName()
        + ".cluster-lock";

  private static final long TEN_MINUTES_MILLIS = Duration.ofMinutes(10).toMillis();

  protected static final Logger log = Utils.getLogger(RichFiltersStorageComponentAOImpl.class);

  private final ActiveObjects ao;
  private final QrfSearchRequestManager searchRequestManager;
  private final JqlHelper jqlHelper;
  private final PermissionsHelper permissionsHelper;
  private final ShareManager shareManager;
  private final AvatarService avatarService;
  private final PluginConfigHelper configHelper;
  private final EventPublisher eventPublisher;
  private final CacheLoader<String, ApplicationUser> usersCacheLoader;
  private final Function<String, String[]> toTokens = input -> input.trim().toLowerCase().split("\\s+");
  private final ClusterLock clusterLock;
  private final Object syncLock = new Object();

  private static final Comparator<SequencedEntity> SEQUENCE_ORDER = Comparator.comparing(SequencedEntity::getSequence)
      .thenComparing((Function<SequencedEntity, Integer>) Entity::getID);

  private static final QotiObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

  // Loads users by key; a missing user is reported by a shared exception instance
  private static final class UserCacheLoader extends CacheLoader<String, ApplicationUser>
  {
    /**
     * One shared instance is thrown for every missing user. Callers catch any exception and skip
     * that user. Guava doesn't cache failed loads, so a missing key is looked up again on each
     * get.
     */
    private static final Exception NO_SUCH_ITEM = new Exception();
    private final UserManager userManager;

    public UserCacheLoader(UserManager userManager) {
      this.userManager = userManager;
    }

    @Override
    public ApplicationUser load(String key) throws Exception {
      ApplicationUser user = userManager.getUserByKey(key);
      if (null != user) {
        return user;
      }
      throw NO_SUCH_ITEM;
    }
  }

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
    // The lock is looked up once by name and shared by all nodes of the cluster.
    this.clusterLock = Utils.nn(clusterLockService.getLockForName(CLUSTER_LOCK_NAME));
    this.shareManager = shareManager;
    this.avatarService = avatarService;
  }

  @Override
  public void storeMigrationEntry(String sourceUrl, Long sourceId, Long targetId,
      String mappings)
  {
    // The insert is serialized with the other writes that take the cluster lock.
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
    // Every migration entry is read and then filtered in memory. Matches keep the SOURCE_ID order.
    for (BotronMigrationEntity entity : ao.find(BotronMigrationEntity.class, Query.select().order("SOURCE_ID"))) {
      if (sourceId.equals(entity.getSourceId()) && sourceUrl.equals(entity.getSourceUrl())) {
        migratedFilters.add(entity);
      }
    }

    // Convert to stored migration entry
    return migratedFilters.stream().map(StoredMigrationEntry::new).collect(Collectors.toList());
  }

  @Override
  public List<StoredRichFilter> listEditableRichFilters(@Nullable ApplicationUser user) {
    final ImmutableList.Builder<StoredRichFilter> result = ImmutableList.builder();

    ao.stream(RichFilterEntity.class, entity -> _lambda$listEditableRichFilters$1(user, result, entity));

    return Utils.nn(result.build());
  }

  @Override
  public List<StoredRichFilter> listQueryableRichFilters(@Nullable ApplicationUser user) {
    final ImmutableList.Builder<StoredRichFilter> result = ImmutableList.builder();

    ao.stream(RichFilterEntity.class, entity -> _lambda$listQueryableRichFilters$2(user, result, entity));

    return Utils.nn(result.build());
  }

  @FunctionalInterface
  private interface SearchPred {
    boolean test(RichFilterEntity richFilter, RichFilterSearchResult.JiraFilterSearchResult jiraFilter,
        Set<String> adminKeys, Set<String> requiredTokens);
  }

  @Override
  public RichFilterSearchResultList findRichFilters(@Nullable String query, boolean queryableOnly, int startAt,
      int maxResults, boolean showTotal, boolean advancedSearch, @Nullable ApplicationUser user,
      Function<SearchRequest, RichFilterSearchResult.JiraFilterSearchResult> toJiraFilterSearchResult)
  {
    // An anonymous user can't administer rich filters, so only a queryable-only search can return
    // anything for them. Otherwise the result is empty with a total of 0.
    if (null == user && !queryableOnly) {
      return new RichFilterSearchResultList(Collections.emptyList(), 0);
    }

    // Batching caps the number of "?" placeholders in each admin IN query at 500.
    final int BATCH_SIZE = 500;

    // These caches live only for this call, so users and Jira filters are loaded at most once per
    // search.
    LoadingCache<String, ApplicationUser> usersCache = Utils.makeLoadingCache(usersCacheLoader);
    LoadingCache<Long, RichFilterSearchResult.JiraFilterSearchResult> jiraFiltersCache
        = Utils.makeLoadingCache(new JiraFilterSearchResultCacheLoader(user, searchRequestManager, shareManager));
    LoadingCache<String, String[]> stringToTokensCache = Utils.makeLoadingCache(CacheLoader.from(toTokens::apply));

    // Tokens are lowercased and deduplicated. A blank or null query gives no tokens, which matches
    // every filter.
    ImmutableSet<String> queryTokens = StringUtils.isBlank(query)
        ? ImmutableSet.of()
        : ImmutableSet.copyOf(Arrays.stream(query.split("\\s+")).map(String::toLowerCase).collect(Collectors.toSet()));

    // The caller is seeded into the cache, so they are never looked up by key.
    if (null != user) {
      usersCache.put(Utils.nn(user.getKey()), user);
    }
    List<RichFilterSearchResult> results = new ArrayList<>();

    boolean isJiraAdmin = user != null && permissionsHelper.isJiraAdmin(user);
    int currentCount = 0;
    // Ordering by NAME gives paging a fixed order between calls.
    List<RichFilterEntity> richFilters = Arrays.asList(
        ao.find(RichFilterEntity.class, Query.select().order("NAME")));

    final SearchPred pred;

    if (queryTokens.isEmpty()) {
      pred = (rf, f, ks, ts) -> true;
    } else if (!advancedSearch) {
      // Plain search is a case-insensitive substring match of the trimmed query, cut to 200
      // characters, against the rich filter name only.
      final String nameTest = Utils.nn(StringUtils.left(StringUtils.trim(query), 200)).toLowerCase();
      pred = (rf, f, ks, ts) -> rf.getName().toLowerCase().contains(nameTest);
    } else {
      // Advanced search: every query token must be a prefix of some token in the rich filter name,
      // the visible Jira filter's name, or an admin's display name. For example, "sal rep" matches
      // a filter named "Sales report".
      pred = (rf, f, ks, ts) -> {
        Set<String> searchTokens
            = Arrays.stream(rf.getName().toLowerCase().split("\\s+")).collect(Collectors.toCollection(LinkedHashSet::new));
        if (f.isVisible()) {
          searchTokens.addAll(
              Arrays.asList(stringToTokensCache.getUnchecked(
                  ((RichFilterSearchResult.VisibleJiraFilterSearchResult) f).searchRequest.getName())));
        }

        // This removes satisfied tokens from the set it is given, so each filter needs its own
        // copy of the query tokens.
        ts.removeIf(t -> searchTokens.stream().anyMatch(st -> st.startsWith(t)));

        if (ts.isEmpty()) {
          return true;
        }

        for (String adminKey : ks) {
          ApplicationUser admin;
          // Admins whose key no longer resolves to a user can't satisfy tokens and are skipped.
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
      // For three ids this builds "RICH_FILTER_ID in (?,?,?)", with the ids bound as parameters.
      String adminQuery = Collections.nCopies(richFilterIds.length, "?").stream()
          .collect(Collectors.joining(",", "RICH_FILTER_ID in (", ")"));

      RichFilterAdminEntity[] batchAdmins = ao.find(RichFilterAdminEntity.class, Query.select().where(adminQuery, (Object[]) richFilterIds));
      // Admin keys are grouped per rich filter ID. Linked sets keep the query order and drop
      // duplicate keys.
      SetMultimap<Long, String> adminKeys = Multimaps.newSetMultimap(new LinkedHashMap<>(), LinkedHashSet::new);

      for (RichFilterAdminEntity adminEntity : batchAdmins) {
        adminKeys.put(adminEntity.getRichFilter().getID(), adminEntity.getUserKey());
      }

      for (RichFilterEntity richFilter : richFilterBatch) {
        // A fresh copy is needed because the advanced predicate removes tokens from this set as
        // they are matched.
        LinkedHashSet<String> requiredTokens = new LinkedHashSet<>(queryTokens);
        RichFilterSearchResult.JiraFilterSearchResult jiraFilterResult
            = jiraFiltersCache.getUnchecked(richFilter.getJiraFilterId());

        // A Jira admin counts as an admin of every rich filter.
        boolean isRichFilterAdmin = isJiraAdmin || (null != user && adminKeys.containsEntry(richFilter.getID(), user.getKey()));
        // Queryable-only results need a visible Jira filter. Otherwise, being an admin of the rich
        // filter is enough.
        boolean isRichFilterVisible = queryableOnly
            ? jiraFilterResult.isVisible()
            : isRichFilterAdmin || jiraFilterResult.isVisible();

        if (isRichFilterVisible && pred.test(richFilter, jiraFilterResult,
            adminKeys.get(richFilter.getID()), requiredTokens))
        {
          // currentCount is the index of this match among all visible matches. With startAt 20 and
          // maxResults 10, only matches 20 to 29 are added.
          if (currentCount >= startAt && results.size() < maxResults) {
            Set<ApplicationUser> filterAdmins = new LinkedHashSet<>();

            // Admins whose user can't be loaded are left out of the listed admins.
            for (String adminKey : adminKeys.get(richFilter.getID())) {
              try {
                filterAdmins.add(usersCache.get(adminKey));
              } catch (Exception ignored) {
              }
            }

            // Only a visible Jira filter result goes through toJiraFilterSearchResult. Any other
            // result is passed on unchanged.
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
          // Without a total, stop as soon as the page is full and report the total as null. With
          // maxResults 0 this returns at the first match with an empty list.
          if (!showTotal && results.size() == maxResults) {
            return new RichFilterSearchResultList(results, null);
          }
          currentCount += 1;
        }
      }
    }
    // With showTotal, every filter is scanned, so currentCount is the full number of visible
    // matches.
    return new RichFilterSearchResultList(results, currentCount);
  }

  @Override
  public StoredRichFilter getRichFilterIgnorePermissions(Long id) throws NoSuchRichFilterException {
    RichFilterEntity entity = checkExistence(id);
    return convertLoadedRichFilterEntity(entity);
  }

  @Override
  public void forEachRichFilterIgnorePermissions(Consumer<StoredRichFilter> action) {
    ao.stream(RichFilterEntity.class, entity -> _lambda$forEachRichFilterIgnorePermissions$11(action, entity));
  }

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
    // This is checked only when assertions are enabled, so callers must check view permission
    // themselves.
    assert permissionsHelper.mayView(creator, jiraFilter) : jiraFilter + " @ " + creator;

    if (!permissionsHelper.mayCreateRichFilters(creator)) {
      throw new UnauthorizedException();
    }

    return createRichFilterWithoutValidation(name, desc, jiraFilter, creator);
  }

  @Override
  public StoredRichFilter createRichFilterWithoutValidation(ValidName name, ValidDescription description,
      @Nullable SearchRequest jiraFilter, ApplicationUser creator)
  {
    // rf creation
    try (AcquiredClusterLock ignored = acquireLock()) {
      // A missing Jira filter is stored as -1.
      Long jiraFilterId = (jiraFilter != null) ? jiraFilter.getId().longValue() : -1L;
      RichFilterEntity rfEntity = ao.create(
          RichFilterEntity.class,
          new DBParam("NAME", name.string),
          new DBParam("DESCRIPTION", description.string),
          new DBParam("JIRA_FILTER_ID", jiraFilterId),
          new DBParam("LAST_USED_DATE", System.currentTimeMillis()));
      assert null != rfEntity;
      assert null != rfEntity.getID();

      // The creator becomes the first admin while the same lock is still held, together with the
      // filter row.
      ao.create(RichFilterAdminEntity.class,
          new DBParam("ADMIN_KEY", creator.getKey()),
          new DBParam("RICH_FILTER_ID", rfEntity.getID()));

      return new StoredRichFilter(rfEntity.getID(), rfEntity.getName(), rfEntity.getDescription(),
            jiraFilterId, creator, rfEntity.getLastUsedDate());
    }
  }

  @Override
  public RichFilterSearchResult findRichFilter(Long richFilterId, @Nullable ApplicationUser user,
      Function<SearchRequest, RichFilterSearchResult.JiraFilterSearchResult> toJiraFilterSearchResult)
        throws NoSuchRichFilterException
  {
    JiraFilterSearchResultCacheLoader jiraFiltersLoader
        = new JiraFilterSearchResultCacheLoader(user, searchRequestManager, shareManager);

    RichFilterEntity entity = checkViewPermission(richFilterId, user);
    // The loader is called directly because only one Jira filter is needed here.
    RichFilterSearchResult.JiraFilterSearchResult jiraFilterResult
        = jiraFiltersLoader.load(entity.getJiraFilterId());

    Set<ApplicationUser> administrators = new HashSet<>();
    boolean isJiraAdmin = user != null && permissionsHelper.isJiraAdmin(user);

    for (RichFilterAdminEntity admin: entity.getAdmins()) {
      try {
        // Admin keys that no longer resolve to a user are dropped from the result.
        administrators.add(usersCacheLoader.load(admin.getUserKey()));
      } catch (Exception ignored) {}
    }

    // Admin status depends on the caller being among the admins that loaded, so an admin whose
    // user can't be loaded is not recognised here.
    boolean isAdmin = isJiraAdmin || (null != user && administrators.contains(user));

    return new RichFilterSearchResult(avatarService, user, entity.getID(),
        entity.getName(), jiraFilterResult, administrators, isAdmin);
  }
}
