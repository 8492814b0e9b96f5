/*
 * Runs the rich-filter storage component over an active-objects store with fourteen entity types
 * and the first upgrade task, gives a rich filter one of each kind of part, deletes it, and checks
 * that every table is empty. The component's collaborators are mostly dynamic proxies from fake,
 * which answer chosen methods from a map keyed by method name and give defaults otherwise. The
 * cluster lock delegates to a local ReentrantLock, so each tryLock must be paired with an unlock
 * on the same thread. The static block registers a build-info component once, when the class
 * loads, before any instance builds the storage.
 */
package com.ixderix.rf.config.store.ao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.CacheManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.sharing.ShareManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.config.filters.impl.StoredSmartFilter;
import com.ixderix.rf.config.filters.quick.SmartFilterDef;
import com.ixderix.rf.config.manage.QrfSearchRequestManager;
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
import com.ixderix.rf.config.store.ao.entities.SmartFilterClauseEntity;
import com.ixderix.rf.config.store.ao.entities.SmartFilterEntity;
import com.ixderix.rf.config.store.ao.entities.StaticFilterEntity;
import com.ixderix.rf.config.store.ao.entities.TimeSeriesEntity;
import com.ixderix.rf.config.store.ao.upgrade.v1.UpgradeTaskV1;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.data.ValidDescription;
import com.ixderix.rf.util.data.ValidName;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import org.junit.jupiter.api.Test;
import standin.ao.StandinActiveObjects;

class RichFiltersStorageComponentAOImplTest {
  /**
   * The same list sets up the schema and drives the final emptiness check, so an entity type added
   * here is also asserted empty after deletion.
   */
  private static final List<Class<? extends RawEntity<?>>> ENTITIES = List.of(BotronMigrationEntity.class,
      CustomRatioEntity.class, CustomValueEntity.class, DynamicFilterEntity.class, RichFilterAdminEntity.class,
      RichFilterEntity.class, RichQueueEntity.class, RichQueueViewEntity.class, RichViewColumnEntity.class,
      RichViewEntity.class, SmartFilterClauseEntity.class, SmartFilterEntity.class, StaticFilterEntity.class,
      TimeSeriesEntity.class);

  static {
    // getVersionNumbers answers 10, 0, 0; every other method of this component gets the fake's
    // defaults.
    ComponentAccessor.register(BuildUtilsInfo.class,
        fake(BuildUtilsInfo.class, Map.of("getVersionNumbers", args -> new int[] {10, 0, 0})));
  }

  /**
   * Instance fields initialise in declaration order, so the user and the active objects exist
   * before storage() reads them.
   */
  private final ApplicationUser alice = user("alice");
  private final StandinActiveObjects ao = new StandinActiveObjects(ENTITIES, List.of(new UpgradeTaskV1()));
  private final RichFiltersStorageComponentAOImpl storage = storage();

  /** Deleting a rich filter deletes the rows of its parts in every table. */
  @Test
  void deletingARichFilterLeavesNoRowsOfItsParts() throws Exception {
    // The jira filter argument is null, and validation of name and description is skipped by this
    // create method.
    Long id = storage.createRichFilterWithoutValidation(ValidName.of("Sales"), ValidDescription.of("Team"), null, alice)
        .getId();
    storage.createStaticFilter(id, ValidName.of("Open"), ValidColor.of("#f00"), QuickFilterClause.EMPTY_FILTER_CLAUSE,
        alice);
    // The clause below is attached through the smart filter's generated id, so the two calls must
    // run in this order.
    StoredSmartFilter smart = storage.createSmartFilter(id, ValidName.of("By team"), SmartFilterDef.TagTypes.COLORS,
        alice);
    storage.createSmartFilterClause(id, smart.getId(), ValidColor.of("#0f0"), ValidName.of("A"),
        QuickFilterClause.EMPTY_FILTER_CLAUSE, alice);
    // Two field columns, so the view leaves two column rows besides its own row before the delete.
    storage.createRichView(id, ValidName.of("Main"), false, List.of(field("summary"), field("status")), alice);

    // The delete takes the filter as read back for the user, not the value returned when it was
    // created.
    storage.deleteRichFilter(storage.getRichFilter(id, alice), alice);
    for (Class<? extends RawEntity<?>> type : ENTITIES) {
      // The entity's simple name is the failure message, naming the table that kept rows.
      assertEquals(0, count(type), type.getSimpleName());
    }
  }

  /**
   * A raw Class lets one count call accept every entity type in the list despite their differing
   * key types.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private int count(Class type) {
    return ao.count(type, Query.select());
  }

  private RichFiltersStorageComponentAOImpl storage() {
    // tryLock forwards the wait time and unit to the ReentrantLock; unlocking a ReentrantLock the
    // thread does not hold throws IllegalMonitorStateException.
    ReentrantLock lock = new ReentrantLock();
    ClusterLock clusterLock = fake(ClusterLock.class, Map.of(
        "tryLock", args -> tryLock(lock, (Long) args[0], (TimeUnit) args[1]),
        "unlock", args -> { lock.unlock(); return null; },
        "isHeldByCurrentThread", args -> lock.isHeldByCurrentThread()));
    // One share manager proxy is shared by the search request manager, the storage and the
    // permissions helper; with an empty map each of its methods gives the default for its return
    // type.
    ShareManager shareManager = fake(ShareManager.class, Map.of());
    PluginSettings settings = fake(PluginSettings.class, Map.of());
    // createGlobalSettings returns the same settings proxy on each call, and that proxy answers
    // every method with a default.
    PluginConfigHelper configHelper = new PluginConfigHelper(
        fake(PluginSettingsFactory.class, Map.of("createGlobalSettings", args -> settings)),
        fake(GroupManager.class, Map.of()), null, null, fake(CacheManager.class, Map.of()));
    QrfSearchRequestManager searchRequestManager
        = new QrfSearchRequestManager(fake(SearchRequestManager.class, Map.of()), shareManager);
    // getUserByKey resolves every key to the one test user, whatever key is asked for.
    return new RichFiltersStorageComponentAOImpl(ao,
        fake(UserManager.class, Map.of("getUserByKey", args -> alice)), null,
        fake(ClusterLockService.class, Map.of("getLockForName", args -> clusterLock)), shareManager, null,
        searchRequestManager, configHelper,
        new PermissionsHelper(fake(GlobalPermissionManager.class, Map.of()), null, shareManager,
            fake(GroupManager.class, Map.of()), searchRequestManager, configHelper),
        new JqlHelper(null, null, null, null, null));
  }

  /**
   * The answers are java.util.function.Function values, which cannot throw checked exceptions, so
   * an interrupt while waiting becomes an IllegalStateException.
   */
  private static boolean tryLock(ReentrantLock lock, long time, TimeUnit unit) {
    try {
      return lock.tryLock(time, unit);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  private static ApplicationUser user(String key) {
    // Key and display name are both the given string.
    return fake(ApplicationUser.class, Map.of("getKey", args -> key, "getDisplayName", args -> key));
  }

  private static NavigableField field(String id) {
    return new NavigableField(id, id, id, issue -> null);
  }

  /** The host interface answering from the given map by method name, else with false, 0 or null. */
  @SuppressWarnings("unchecked")
  private static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
      // equals and hashCode are answered by identity so proxies behave in hash maps and sets;
      // answers are keyed by name alone, so overloads of one method share an answer and get
      // whatever argument array that overload passes.
      switch (m.getName()) {
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        default:
          Function<Object[], Object> answer = answers.get(m.getName());
          // A primitive default is read from a fresh one-element array of that type: boolean gives
          // false, int 0, long 0L. Void and reference returns give null.
          return answer != null ? answer.apply(args) : m.getReturnType().isPrimitive() && m.getReturnType() != void.class
              ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null;
      }
    });
  }
}
