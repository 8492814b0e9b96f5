/*
 * Puts a cluster-aware cache of whole rich filter definitions, keyed by rich filter id, in front
 * of the rich filter storage component. Only getRichFilter reads through the cache: on a miss the
 * cache runs RichFilterCacheLoader against storage, and an id that storage cannot find is stored
 * as an empty Optional. All other reads, and every write, go straight to the same storage
 * component. Writes to an existing rich filter, or to anything inside one, remove that filter's id
 * in a finally block so the next read reloads it, while creating, copying or recording last usage
 * of a whole rich filter removes nothing. Plugin, custom field, configuration and cache-clear
 * events empty the whole cache, and the event subscription only lasts from Spring's
 * afterPropertiesSet call to its destroy call.
 */
package com.ixderix.rf.config.manage.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.ClearCacheEvent;
import com.atlassian.jira.event.issue.field.CustomFieldDeletedEvent;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginModuleDisabledEvent;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.ixderix.rf.config.app.PluginConfigUpdatedEvent;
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
import com.ixderix.rf.helpers.PermissionsHelper;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.base.BaseValue;
import com.ixderix.rf.stats.base.DisplayFormat;
import com.ixderix.rf.stats.base.RatioBaseValue;
import com.ixderix.rf.stats.base.TotalType;
import com.ixderix.rf.stats.date.DateMapper;
import com.ixderix.rf.stats.series.SeriesValue;
import com.ixderix.rf.stats.vals.display.DisplayKey;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.data.ValidClause;
import com.ixderix.rf.util.data.ValidColor;
import com.ixderix.rf.util.data.ValidDescription;
import com.ixderix.rf.util.data.ValidName;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered as a Jira component only under the "jira" profile. InitializingBean and
 * DisposableBean let the Spring container decide when event listening starts and stops, so nothing
 * is registered while the constructor runs.
 */
@JiraComponent
@Profile("jira")
public final class RichFiltersManagerCachingImpl implements RichFiltersManager, InitializingBean, DisposableBean
{
    /**
     * Static so the static nested loader class can log through it too. Request-path messages carry
     * the "[i]" prefix and loader messages carry "[c]", so a debug log with an "[i]" line for id
     * 42 and no "[c]" line after it shows a cache hit.
     */
    protected static final Logger log = Utils.getLogger(RichFiltersManagerCachingImpl.class);
    
    /**
     * The storage component that holds the data. Non-cached reads and all writes go to it, and the
     * constructor hands the same instance to the cache loader, so cached and direct reads come
     * from one store.
     */
    private final RichFiltersStorageComponent wrapped;

    /**
     * Built from a fixed prefix and this class's simple name. The cache manager finds the cache by
     * this string, so every cluster node must build the same name to share invalidations, and
     * renaming the class changes the name.
     */
    private static final String CACHE_NAME = "com.qotilabs.jira.rich-filters-plugin:" + RichFiltersManagerCachingImpl.class.getSimpleName() + ".rich-filters-cache";
    /**
     * Upper bound on cached definitions. Once 10,000 ids are held, the cache may drop entries to
     * admit new ones, and a dropped id is simply reloaded from storage on its next read.
     */
    private static final int CACHE_MAX_ENTRIES = 10_000;
    /**
     * An entry is written when it is loaded, so a definition loaded at minute 0 is reloaded on the
     * first read after minute 60 even if nothing changed it. Flushable lets a global cache flush
     * empty it. Remote with replication by invalidation means each node loads its own copies and
     * only removals travel between nodes, so a remove on one node makes the other nodes reload
     * from storage.
     */
    private static final CacheSettings CACHE_SETTINGS =
            new CacheSettingsBuilder()
                    .maxEntries(CACHE_MAX_ENTRIES)
                    .expireAfterWrite(1L, TimeUnit.HOURS)
                    .flushable()
                    .remote()
                    .replicateViaInvalidation()
                    .build();

    /**
     * Values are Optional so a lookup for an unknown id can be cached too. A request for id 7 that
     * storage cannot find stores an empty Optional, and later requests for 7 throw
     * NoSuchRichFilterException without calling storage until that entry is removed, flushed or
     * expires.
     */
    private final Cache<Long, Optional<RichFilterDef>> cache;
    /**
     * Decides per user whether getRichFilter may return a cached definition; the cache itself is
     * keyed by id only and holds no per-user data.
     */
    private final PermissionsHelper permissionsHelper;
    private final EventPublisher eventPublisher;

    /**
     * Spring supplies all four collaborators; the event publisher and cache manager are imported
     * from the Jira host. The constructor only stores them and obtains the cache, and it does not
     * subscribe to events.
     */
    @Autowired
    public RichFiltersManagerCachingImpl(
            @JiraImport  final EventPublisher eventPublisher,
            @JiraImport  final CacheManager cacheManager,
            final RichFiltersStorageComponent storageComponent,
            final PermissionsHelper permissionsHelper)
    {
        this.permissionsHelper = permissionsHelper;
        this.wrapped = storageComponent;
        this.eventPublisher = eventPublisher;
        // getCache with a loader makes the cache call RichFilterCacheLoader.load on every miss.
        // The loader gets the storage component itself rather than this manager, so loading never
        // loops back through the cache.
        this.cache = cacheManager.getCache(CACHE_NAME, new RichFilterCacheLoader(storageComponent), CACHE_SETTINGS);
    }

    /**
     * Reads through the cache with no permission check and returns the definition instance held in
     * the cache, which other callers also receive. Only getRichFilter calls it, and that method
     * adds the permission check.
     */
    private RichFilterDef getRichFilterIgnorePermissions(final Long id) throws NoSuchRichFilterException
    {
        log.debug("[i]RF load request for {}", id);
        // On a miss the cache calls the loader and stores whatever it returns, including an empty
        // Optional for an unknown id.
        final Optional<RichFilterDef> ret = cache.get(id);
        // The loader only ever returns Optional.of or Optional.empty, so a null here could only
        // come from the cache itself.
        assert null != ret;
        // An empty Optional, meaning storage reported the id as missing when it was loaded,
        // becomes NoSuchRichFilterException for the caller.
        return ret.orElseThrow(NoSuchRichFilterException::new);
    }

    /**
     * Loads through the cache, then checks whether the given user, possibly null, may view the
     * definition. The entry is shared by all users and the check runs on every call, cache hits
     * included. A user who may not view the filter gets the same NoSuchRichFilterException as for
     * an unknown id, so the caller cannot tell "missing" from "hidden".
     */
    @Override
    public RichFilterDef getRichFilter(final Long id, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        final RichFilterDef cached = getRichFilterIgnorePermissions(id);
        assert null != cached;
        // The permission result is never cached, so the same cached entry can be returned to one
        // user and refused to another.
        if(permissionsHelper.mayView(user, cached))
        {
            return cached;
        }
        else
        {
            throw new NoSuchRichFilterException();
        }
    }


    /**
     * The cache holds single definitions by id, not per-user lists, so list and search reads go
     * straight to storage, which does the filtering by user.
     */
    @Override
    public List<? extends RichFilterDef> listEditableRichFilters(final @Nullable ApplicationUser user)
    {
        return wrapped.listEditableRichFilters(user);
    }


    /**
     * Like the editable list, this bypasses the cache and leaves the selection by user to storage.
     */
    @Override
    public List<? extends RichFilterDef> listQueryableRichFilters(final @Nullable ApplicationUser user)
    {
        return wrapped.listQueryableRichFilters(user);
    }

    @Override
    public RichFilterSearchResultList findRichFilters(final @Nullable String query,
                                                      final boolean queryable,
                                                      final int startAt,
                                                      final int maxResults,
                                                      final boolean returnTotal,
                                                      final boolean advancedSearch,
                                                      final @Nullable ApplicationUser user,
                                                      final Function<SearchRequest, RichFilterSearchResult.JiraFilterSearchResult> filterMetadataSource)
    {
        // Paging values startAt and maxResults, the flags and the metadata function are all passed
        // on unchanged; this layer does no paging or counting of its own.
        return wrapped.findRichFilters(query, queryable, startAt, maxResults, returnTotal, advancedSearch, user, filterMetadataSource);
    }

    @Override
    public RichFilterSearchResult findRichFilter(final Long richFilterId,
                                                 final @Nullable ApplicationUser user,
                                                 final Function<SearchRequest, RichFilterSearchResult.JiraFilterSearchResult> filterMetadataSource) throws NoSuchRichFilterException
    {
        // Reads from storage rather than the cache, so this result follows storage even while an
        // older definition for the same id is still cached.
        return wrapped.findRichFilter(richFilterId, user, filterMetadataSource);
    }

    ///Direct Updates///
    @Override
    public RichFilterDef createRichFilter(final ValidName name,
                                          final ValidDescription desc,
                                          final SearchRequest filter,
                                          final ApplicationUser creator) throws UnauthorizedException
    {
        // Passed straight to storage, and no cache entry is removed after the create, unlike the
        // update methods below.
        return wrapped.createRichFilter(name, desc, filter, creator);
    }

    @Override
    public RichFilterDef createRichFilterWithoutValidation(final ValidName name,
                                                           final ValidDescription desc,
                                                           final @Nullable SearchRequest filter,
                                                           final ApplicationUser creator) throws UnauthorizedException
    {
        // Unlike createRichFilter, the search request may be null here. It is passed on as given
        // and nothing is removed from the cache.
        return wrapped.createRichFilterWithoutValidation(name, desc, filter, creator);
    }

    /**
     * Every nullable argument is forwarded as is. The id is removed from the cache whatever the
     * outcome, so the next getRichFilter reloads the stored state.
     */
    @Override
    public RichFilterDef updateRichFilter(final Long richFilterId,
                                          final @Nullable ValidName newName,
                                          final @Nullable ValidDescription newDesc,
                                          final @Nullable SearchRequest filter,
                                          final @Nullable Set<ApplicationUser> admins,
                                          final @Nullable Map<String, @Nullable Object> advancedOptionUpdates,
                                          final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            return wrapped.updateRichFilter(richFilterId, newName, newDesc, filter, admins, advancedOptionUpdates, user);
        }
        finally
        {
            // A finally block runs on success and on every exception, including
            // UnauthorizedException and NoSuchRichFilterException. If storage applied part of a
            // change before failing, the old entry is still dropped. Removing after the write also
            // matters: a removal made before it would let a read that came in during the write put
            // the old state back into the cache.
            cache.remove(richFilterId);
        }
    }

    @Override
    public void updateRichFilterLastUsage(final Long id) throws NoSuchRichFilterException
    {
        // Passed to storage without removing the id from the cache, so a cached definition stays
        // in place until it is removed for another reason or expires.
        wrapped.updateRichFilterLastUsage(id);
    }

    @Override
    public RichFilterDef copyRichFilter(final Long id,
                                        final ValidName name,
                                        final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException
    {
        // The source filter id is only read from storage here, and no cache entry is removed.
        return wrapped.copyRichFilter(id, name, user);
    }

    @Override
    public void deleteRichFilter(final RichFilterDef rf, final ApplicationUser user) throws UnauthorizedException, NoSuchRichFilterException
    {
        try
        {
            // Delete permission and existence are checked by storage; this layer only adds the
            // cache removal that follows.
            wrapped.deleteRichFilter(rf, user);
        }
        finally
        {
            // The key comes from the definition object passed in. After the removal, the next
            // getRichFilter for that id runs the loader, which finds nothing and caches an empty
            // Optional, so later lookups throw NoSuchRichFilterException without calling storage.
            cache.remove(rf.getId());
        }
    }



    ///Configuration Entity Updates///
    ///Quick Filters///
    @Override
    public StaticFilterDef getStaticFilter(final Long rfId, final Integer index, final @Nullable ApplicationUser user) throws NoSuchRichFilterException, NoSuchStaticFilterException
    {
        // Items inside a rich filter are always read from storage, with the user passed on for its
        // own permission handling; only whole definitions fetched through getRichFilter are
        // cached.
        return wrapped.getStaticFilter(rfId, index, user);
    }

    @Override
    public List<? extends StaticFilterDef> listStaticFilters(final Long rfId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        // Read from storage even when the parent definition is cached.
        return wrapped.listStaticFilters(rfId, user);
    }

    @Override
    public StaticFilterDef createStaticFilter(final Long rfId,
                                              final ValidName name,
                                              final ValidColor filterColor,
                                              final QuickFilterClause clause,
                                              final ApplicationUser updator) throws NoSuchRichFilterException, NameValidationException, UnauthorizedException
    {
        try
        {
            // The cache keeps one entry per rich filter id, so a change to any item inside filter
            // rfId is handled by removing rfId, as every method below does.
            return wrapped.createStaticFilter(rfId, name, filterColor, clause, updator);
        }
        finally
        {
            // Removed even when name validation or the permission check fails, which only costs
            // one extra load on the next read.
            cache.remove(rfId);
        }
    }

    @Override
    public StaticFilterDef updateStaticFilter(final Long rfId,
                                              final Integer staticFilterId,
                                              final @Nullable ValidName newName,
                                              final @Nullable ValidColor newColor,
                                              final @Nullable QuickFilterClause newClause,
                                              final ApplicationUser updator) throws NoSuchRichFilterException, NoSuchStaticFilterException, NameValidationException, UnauthorizedException
    {
        try
        {
            // Null name, colour or clause arguments are forwarded as null; this layer does not
            // merge them with the cached definition.
            return wrapped.updateStaticFilter(rfId, staticFilterId, newName, newColor, newClause, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void deleteStaticFilter(final Long rfId, final Integer staticFilterId, final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // The static filter id is not checked here; storage raises NoSuchRichFilterException
            // or UnauthorizedException, and the finally block still removes rfId.
            wrapped.deleteStaticFilter(rfId, staticFilterId, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    /**
     * A reorder is treated like any other content change: the parent's cache entry is removed
     * after storage has moved the item.
     */
    @Override
    public void moveStaticFilter(final Long rfId, final Integer staticFilterId, final @Nullable Integer afterId, final ApplicationUser moverUser) throws NoSuchRichFilterException, UnauthorizedException, NoSuchStaticFilterException
    {
        try
        {
            // afterId may be null and is passed on unchanged; storage decides what a null position
            // means.
            wrapped.moveStaticFilter(rfId, staticFilterId, afterId, moverUser);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    ///Dynamic Filters///
    @Override
    public List<? extends DynamicFilterDef> listDynamicFilters(final Long rfId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        // Dynamic filter lists come from storage, not from the cached definition.
        return wrapped.listDynamicFilters(rfId, user);
    }

    @Override
    public DynamicFilterDef getDynamicFilter(final Long rfId, final Integer dynFilterId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException, NoSuchDynamicFilterException
    {
        // Single dynamic filter reads go straight to storage with the user passed on.
        return wrapped.getDynamicFilter(rfId, dynFilterId, user);
    }

    @Override
    public DynamicFilterDef createDynamicFilter(final Long rfId, final DynamicFilterHandler handler, final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException, DynamicFilterValidationException
    {
        try
        {
            // The handler object is passed to storage, which may reject it with
            // DynamicFilterValidationException; rfId is removed from the cache in that case too.
            return wrapped.createDynamicFilter(rfId, handler, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public DynamicFilterDef updateDynamicFilter(final Long rfId,
                                                final Integer dynFilterId,
                                                final boolean sortUpdate,
                                                final boolean reversedDirection,
                                                final @Nullable Map<String, @Nullable Object> advancedOptionUpdates,
                                                final ApplicationUser updator) throws NoSuchRichFilterException, NoSuchDynamicFilterException, UnauthorizedException
    {
        try
        {
            // sortUpdate and reversedDirection are forwarded exactly as given, along with the
            // nullable option map.
            return wrapped.updateDynamicFilter(rfId, dynFilterId, sortUpdate, reversedDirection, advancedOptionUpdates, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void deleteDynamicFilter(final Long rfId, final Integer dynFilterId, final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // Storage reports an unknown parent or a refused update; either way the parent entry
            // is dropped.
            wrapped.deleteDynamicFilter(rfId, dynFilterId, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void moveDynamicFilter(final Long rfId, final Integer dynFilterId, final @Nullable Integer afterId, final ApplicationUser moverUser) throws NoSuchRichFilterException, NoSuchDynamicFilterException, UnauthorizedException
    {
        try
        {
            // Reordering dynamic filters removes the parent entry in the same way as their content
            // changes do.
            wrapped.moveDynamicFilter(rfId, dynFilterId, afterId, moverUser);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    ///Smart Filters///
    @Override
    public List<? extends SmartFilterDef> listSmartFilters(final Long rfId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        // Served from storage, not from the cached definition.
        return wrapped.listSmartFilters(rfId, user);
    }

    @Override
    public SmartFilterDef getSmartFilter(final Long rfId, final Integer smartFilterId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException, NoSuchSmartFilterException
    {
        // Read-only, so nothing is removed from the cache.
        return wrapped.getSmartFilter(rfId, smartFilterId, user);
    }

    @Override
    public SmartFilterDef createSmartFilter(final Long rfId,
                                            final ValidName name,
                                            final SmartFilterDef.TagTypes tagTypes,
                                            final ApplicationUser updator) throws NoSuchRichFilterException, NameValidationException, UnauthorizedException
    {
        try
        {
            // The tag types value is forwarded unchanged. The finally block below removes rfId
            // once storage returns or throws.
            return wrapped.createSmartFilter(rfId, name, tagTypes, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public SmartFilterDef updateSmartFilter(final Long rfId,
                                            final Integer smartFilterId,
                                            final @Nullable ValidName name,
                                            final SmartFilterDef.@Nullable TagTypes tagTypes,
                                            final ApplicationUser updator) throws NoSuchRichFilterException, NoSuchSmartFilterException, NameValidationException, UnauthorizedException
    {
        try
        {
            return wrapped.updateSmartFilter(rfId, smartFilterId, name, tagTypes, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void deleteSmartFilter(final Long rfId, final Integer smartFilterId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // Delete goes through storage; the cache only loses the parent entry afterwards.
            wrapped.deleteSmartFilter(rfId, smartFilterId, user);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void moveSmartFilter(final Long rfId, final Integer smartFilterId, final @Nullable Integer afterId, final ApplicationUser moverUser) throws NoSuchRichFilterException, NoSuchSmartFilterException, UnauthorizedException
    {
        try
        {
            // The moved smart filter and afterId are passed on unchanged; the parent entry is then
            // removed.
            wrapped.moveSmartFilter(rfId, smartFilterId, afterId, moverUser);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    /**
     * Unlike copyRichFilter, this copy lands inside the existing filter rfId, so that id is
     * removed from the cache afterwards.
     */
    @Override
    public SmartFilterDef copySmartFilter(final Long rfId,
                                          final Integer existingSmartId,
                                          final ValidName name,
                                          final SmartFilterDef.@Nullable TagTypes tagTypes,
                                          final ApplicationUser updator) throws NoSuchRichFilterException, NoSuchSmartFilterException, NameValidationException, UnauthorizedException
    {
        try
        {
            return wrapped.copySmartFilter(rfId, existingSmartId, name, tagTypes, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    ///Smart Filter Clauses///
    @Override
    public List<? extends SmartFilterClauseDef> listSmartFilterClauses(final Long rfId, final Integer smartFilterId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        // Clause lists are read from storage each time.
        return wrapped.listSmartFilterClauses(rfId, smartFilterId, user);
    }

    @Override
    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    public SmartFilterClauseDef createSmartFilterClause(final Long rfId,
                                                        final Integer smartFilterId,
                                                        final ValidColor clauseColor,
                                                        final ValidName name,
                                                        final QuickFilterClause clause,
                                                        final ApplicationUser updator) throws NoSuchRichFilterException, NoSuchSmartFilterException, ColorValidationException, NameValidationException, SmartFilterValidationException, UnauthorizedException
    {
        try
        {
            // Colour, name and smart filter validation are all done by storage; any of its
            // exceptions still reaches the finally block that removes rfId.
            return wrapped.createSmartFilterClause(rfId, smartFilterId, clauseColor, name, clause, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    @NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE})
    public SmartFilterClauseDef updateSmartFilterClause(final Long rfId,
                                                        final Integer smartFilterId,
                                                        final Integer clauseId,
                                                        final @Nullable ValidColor newColor,
                                                        final @Nullable ValidName newName,
                                                        final @Nullable QuickFilterClause newClause,
                                                        final ApplicationUser updator) throws NoSuchRichFilterException, NoSuchSmartFilterClauseException, NameValidationException, UnauthorizedException, ColorValidationException
    {
        try
        {
            // The clause is addressed by rfId, smart filter id and clause id, but only rfId is a
            // cache key, so only that entry is removed.
            return wrapped.updateSmartFilterClause(rfId, smartFilterId, clauseId, newColor, newName, newClause, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void deleteSmartFilterClause(final Long rfId,
                                        final Integer smartFilterId,
                                        final Integer clauseId,
                                        final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // Removing rfId is enough for a clause delete because clauses live inside the cached
            // parent definition.
            wrapped.deleteSmartFilterClause(rfId, smartFilterId, clauseId, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void moveSmartFilterClause(final Long rfId,
                                      final Integer smartFilterId,
                                      final Integer clauseId,
                                      final @Nullable Integer afterId,
                                      final ApplicationUser moverUser) throws NoSuchRichFilterException, UnauthorizedException, NoSuchSmartFilterClauseException
    {
        try
        {
            // Clause reordering removes the parent entry, like every other clause write.
            wrapped.moveSmartFilterClause(rfId, smartFilterId, clauseId, afterId, moverUser);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    ///Rich Views///
    @Override
    public List<? extends RichViewDef> listRichViews(final Long rfId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        // View lists are read from storage, not from the cache.
        return wrapped.listRichViews(rfId, user);
    }

    @Override
    public RichViewDef getRichView(final Long rfId, final Integer viewId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException, NoSuchRichViewException
    {
        // Single view reads go straight to storage.
        return wrapped.getRichView(rfId, viewId, user);
    }

    @Override
    public RichViewDef createRichView(final Long rfId,
                                      final ValidName name,
                                      final boolean showTotals,
                                      final List<NavigableField> columns,
                                      final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException, NameValidationException
    {
        try
        {
            // The column list is passed as given; storage builds the view and its columns.
            return wrapped.createRichView(rfId, name, showTotals, columns, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public RichViewDef updateRichView(final Long rfId,
                                      final Integer viewId,
                                      final @Nullable ValidName newName,
                                      final @Nullable Boolean showTotals,
                                      final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException, NameValidationException
    {
        try
        {
            // A null showTotals is forwarded as null, as are the other nullable fields.
            return wrapped.updateRichView(rfId, viewId, newName, showTotals, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void deleteRichView(final Long rfId, final Integer viewId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // Storage handles the delete; the parent entry is removed afterwards.
            wrapped.deleteRichView(rfId, viewId, user);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void moveRichView(final Long rfId, final Integer viewId, final @Nullable Integer afterId, final ApplicationUser moverUser) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException
    {
        try
        {
            // View reordering removes the parent entry once storage is done.
            wrapped.moveRichView(rfId, viewId, afterId, moverUser);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public RichViewDef copyRichView(final Long rfId,
                                    final Integer rfViewId,
                                    final ValidName name,
                                    final @Nullable Boolean showTotalsRowOverride,
                                    final ApplicationUser updator) throws NoSuchRichFilterException, NoSuchRichViewException, NameValidationException, UnauthorizedException
    {
        try
        {
            // showTotalsRowOverride may be null and is forwarded unchanged. The copy stays inside
            // rfId, so rfId is removed.
            return wrapped.copyRichView(rfId, rfViewId, name, showTotalsRowOverride, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    ///Rich View Columns///
    @Override
    public List<? extends RichViewColumnDef> listRichViewColumns(final Long rfId, final Integer viewId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        // Column lists come from storage each call.
        return wrapped.listRichViewColumns(rfId, viewId, user);
    }

    @Override
    public RichViewColumnDef createRichViewFieldColumn(final Long rfId,
                                                       final Integer viewId,
                                                       final NavigableField field,
                                                       final ApplicationUser updator) throws NoSuchRichFilterException, NoSuchRichViewException, RichViewValidationException, UnauthorizedException
    {
        try
        {
            // Field columns are validated by storage, which may throw RichViewValidationException;
            // the parent entry is removed in every case.
            return wrapped.createRichViewFieldColumn(rfId, viewId, field, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public RichViewColumnDef createRichViewSmartColumn(final Long rfId,
                                                       final Integer viewId,
                                                       final Integer smartFilterId,
                                                       final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException, NoSuchSmartFilterException, RichViewValidationException
    {
        try
        {
            // A smart column refers to a smart filter in the same rich filter; checking that it
            // exists is left to storage.
            return wrapped.createRichViewSmartColumn(rfId, viewId, smartFilterId, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public RichViewColumnDef createRichViewCustomColumn(final Long rfId,
                                                        final Integer viewId,
                                                        final Integer customValueId,
                                                        final ApplicationUser updator) throws NoSuchRichFilterException, NoSuchRichViewException, NoSuchCustomValueException, UnauthorizedException, RichViewValidationException
    {
        try
        {
            // A custom column refers to a custom value by id; storage reports an unknown one with
            // NoSuchCustomValueException.
            return wrapped.createRichViewCustomColumn(rfId, viewId, customValueId, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public RichViewColumnDef createRichViewSpecialColumn(final Long rfId,
                                                         final Integer viewId,
                                                         final SpecialColumnType specialType,
                                                         final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewException, RichViewValidationException
    {
        try
        {
            // The special column type is passed on unchanged.
            return wrapped.createRichViewSpecialColumn(rfId, viewId, specialType, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void deleteRichViewColumn(final Long rfId, final Integer viewId, final Integer columnId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // The column id is not checked here; the parent entry is removed whether or not
            // storage finds the column.
            wrapped.deleteRichViewColumn(rfId, viewId, columnId, user);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void moveRichViewColumn(final Long rfId, final Integer viewId, final Integer columnId, final @Nullable Integer afterId, final ApplicationUser moverUser) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichViewColumnException
    {
        try
        {
            // Column reordering follows the same remove-after-write pattern as the other moves.
            wrapped.moveRichViewColumn(rfId, viewId, columnId, afterId, moverUser);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public RichViewColumnDef updateRichViewColumn(final Long rfId, final Integer viewId, final Integer columnId, final Map<String, @Nullable Object> advancedOptionUpdates, final ApplicationUser updater) throws NoSuchRichFilterException, NoSuchRichViewColumnException, UnauthorizedException
    {
        try
        {
            // The option map is non-null here, unlike the map in updateRichFilter, and is
            // forwarded as is.
            return wrapped.updateRichViewColumn(rfId, viewId, columnId, advancedOptionUpdates, updater);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    ///Rich Queues///
    @Override
    public List<? extends RichQueueDef> listRichQueues(final Long rfId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        // Queue lists are read from storage.
        return wrapped.listRichQueues(rfId, user);
    }

    @Override
    public RichQueueDef getRichQueue(final Long rfId, final Integer queueId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException, NoSuchRichQueueException
    {
        // Single queue reads go straight to storage.
        return wrapped.getRichQueue(rfId, queueId, user);
    }

    @Override
    public RichQueueDef createRichQueue(final Long rfId,
                                        final ValidName name,
                                        final @Nullable ValidColor color,
                                        final @Nullable JqlQuery jql,
                                        final @Nullable List<Integer> viewIds,
                                        final ApplicationUser creator) throws NoSuchRichFilterException, UnauthorizedException, NameValidationException, RichQueueValidationException, NoSuchRichQueueException, NoSuchRichViewException
    {
        try
        {
            // Colour, JQL and view ids may all be null and are forwarded unchanged; storage raises
            // the validation and missing-view errors.
            return wrapped.createRichQueue(rfId, name, color, jql, viewIds, creator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public RichQueueDef updateRichQueue(final Long rfId,
                                        final Integer queueId,
                                        final @Nullable ValidName name,
                                        final @Nullable ValidColor color,
                                        final @Nullable JqlQuery jql,
                                        final @Nullable List<Integer> viewIds,
                                        final ApplicationUser updater) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException, NameValidationException, RichQueueValidationException, NoSuchRichViewException
    {
        try
        {
            // Same forwarding as create, addressed by queue id; rfId is removed afterwards.
            return wrapped.updateRichQueue(rfId, queueId, name, color, jql, viewIds, updater);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public RichQueueDef copyRichQueue(final Long rfId,
                                      final Integer queueId,
                                      final ValidName name,
                                      final @Nullable ValidColor color,
                                      final @Nullable JqlQuery jql,
                                      final ApplicationUser user) throws NoSuchRichFilterException, NoSuchRichQueueException, NameValidationException, UnauthorizedException
    {
        try
        {
            // The copied queue stays inside rfId, so rfId is removed from the cache.
            return wrapped.copyRichQueue(rfId, queueId, name, color, jql, user);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void deleteRichQueue(final Long rfId, final Integer queueId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // Queue deletes remove the parent entry after storage returns or throws.
            wrapped.deleteRichQueue(rfId, queueId, user);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void moveRichQueue(final Long rfId, final Integer queueId, final @Nullable Integer afterId, final ApplicationUser moverUser) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException
    {
        try
        {
            // Queue reordering follows the same pattern.
            wrapped.moveRichQueue(rfId, queueId, afterId, moverUser);
        }
        finally
        {
            cache.remove(rfId);
        }
    }



    ///RichQueueViews///
    @Override
    public RichQueueViewDef createRichQueueView(final Long richFilterId, final Integer queueId, final Integer viewId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException, NoSuchRichViewException, RichQueueValidationException
    {
        try
        {
            // Here the parent id is named richFilterId, but it is the same cache key as rfId
            // elsewhere.
            return wrapped.createRichQueueView(richFilterId, queueId, viewId, user);
        }
        finally
        {
            cache.remove(richFilterId);
        }
    }

    @Override
    public List<? extends RichQueueViewDef> listRichQueueViews(final Long richFilterId, final Integer queueId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException
    {
        // Unlike most reads here, the user is not nullable; it is passed to storage as given.
        return wrapped.listRichQueueViews(richFilterId, queueId, user);
    }

    @Override
    public void deleteRichQueueView(final Long richFilterId, final Integer queueId, final Integer queueViewId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // Removing a view from a queue removes the parent rich filter entry from the cache.
            wrapped.deleteRichQueueView(richFilterId, queueId, queueViewId, user);
        }
        finally
        {
            cache.remove(richFilterId);
        }
    }

    @Override
    public void moveRichQueueView(final Long richFilterId, final Integer queueId, final Integer queueViewId, final @Nullable Integer afterId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException, NoSuchRichQueueException
    {
        try
        {
            // Queue view reordering also removes the parent entry.
            wrapped.moveRichQueueView(richFilterId, queueId, queueViewId, afterId, user);
        }
        finally
        {
            cache.remove(richFilterId);
        }
    }

    ///Custom Values///
    @Override
    public List<? extends CustomValueDef> listCustomValues(final Long rfId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        // Custom value lists come from storage.
        return wrapped.listCustomValues(rfId, user);
    }

    @Override
    public CustomValueDef getCustomValue(final Long rfId, final Integer customValueId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException, NoSuchCustomValueException
    {
        // Single custom value reads go straight to storage.
        return wrapped.getCustomValue(rfId, customValueId, user);
    }

    @Override
    public CustomValueDef createCustomValue(final Long rfId,
                                            final ValidName name,
                                            final CustomValueColor color,
                                            final BaseValue base,
                                            final TotalType total,
                                            final Optional<DisplayKey> displayKey,
                                            final ValidClause jql,
                                            final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // The Optional display key is passed on as given; this layer does not unwrap or
            // default it.
            return wrapped.createCustomValue(rfId, name, color, base, total, displayKey, jql, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public CustomValueDef updateCustomValue(final Long rfId,
                                            final Integer customValueId,
                                            final Optional<ValidName> newName,
                                            final Optional<CustomValueColor> newColor,
                                            final Optional<BaseValue> newBase,
                                            final Optional<TotalType> newTotal,
                                            final Optional<DisplayKey> newDisplayKey,
                                            final Optional<ValidClause> newJql,
                                            final ApplicationUser updator) throws NoSuchRichFilterException, NoSuchCustomValueException, UnauthorizedException
    {
        try
        {
            // Each Optional argument is forwarded unchanged, and this layer does not check whether
            // any of them is present.
            return wrapped.updateCustomValue(rfId, customValueId, newName, newColor, newBase, newTotal, newDisplayKey, newJql, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void deleteCustomValue(final Long rfId, final Integer customId, final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // Deleting a custom value removes the parent entry afterwards.
            wrapped.deleteCustomValue(rfId, customId, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void moveCustomValue(final Long rfId, final Integer customId, final @Nullable Integer afterId, final ApplicationUser moverUser) throws NoSuchRichFilterException, UnauthorizedException, NoSuchCustomValueException
    {
        try
        {
            // Custom value reordering removes the parent entry after storage returns or throws.
            wrapped.moveCustomValue(rfId, customId, afterId, moverUser);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    ///Custom Ratios///
    @Override
    public CustomRatioDef getCustomRatio(final Long rfId, final Integer customRatioId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException, NoSuchCustomRatioException
    {
        // Ratio reads go straight to storage.
        return wrapped.getCustomRatio(rfId, customRatioId, user);
    }

    @Override
    public CustomRatioDef createCustomRatio(final Long rfId,
                                            final ValidName name,
                                            final CustomValueColor color,
                                            final RatioBaseValue numBase,
                                            final ValidClause numJql,
                                            final RatioBaseValue denBase,
                                            final ValidClause denJql,
                                            final DisplayFormat format,
                                            final Optional<DisplayKey> displayKey,
                                            final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // Numerator and denominator parts are passed as separate base and clause pairs, in
            // that order, plus the display format and the Optional display key.
            return wrapped.createCustomRatio(rfId, name, color, numBase, numJql, denBase, denJql, format, displayKey, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public CustomRatioDef updateCustomRatio(final Long rfId,
                                            final Integer customId,
                                            final Optional<ValidName> newName,
                                            final Optional<CustomValueColor> newColor,
                                            final Optional<RatioBaseValue> newNumBase,
                                            final Optional<ValidClause> newNumJql,
                                            final Optional<RatioBaseValue> newDenBase,
                                            final Optional<ValidClause> newDenJql,
                                            final Optional<DisplayFormat> newFormat,
                                            final Optional<DisplayKey> newDisplayKey,
                                            final ApplicationUser updator)
    {
        try
        {
            // All ten change arguments are forwarded in the same numerator-then-denominator order
            // as in the create; rfId is removed afterwards.
            return wrapped.updateCustomRatio(rfId, customId, newName, newColor, newNumBase, newNumJql, newDenBase, newDenJql, newFormat, newDisplayKey, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void deleteCustomRatio(final Long rfId, final Integer customId, final ApplicationUser updator) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // Deleting a ratio removes the parent entry.
            wrapped.deleteCustomRatio(rfId, customId, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void moveCustomRatio(final Long rfId, final Integer customId, final @Nullable Integer afterId, final ApplicationUser moverUser) throws NoSuchRichFilterException, UnauthorizedException, NoSuchCustomRatioException
    {
        try
        {
            // Ratio reordering follows the same remove-after-write pattern.
            wrapped.moveCustomRatio(rfId, customId, afterId, moverUser);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    ///Time Series///
    @Override
    public List<? extends TimeSeriesDef> listTimeSeries(final Long rfId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException
    {
        // Time series lists come from storage.
        return wrapped.listTimeSeries(rfId, user);
    }

    @Override
    public TimeSeriesDef getTimeSeries(final Long rfId, final Integer timeSeriesId, final @Nullable ApplicationUser user) throws NoSuchRichFilterException, NoSuchTimeSeriesException
    {
        // Single time series reads go straight to storage.
        return wrapped.getTimeSeries(rfId, timeSeriesId, user);
    }

    @Override
    public TimeSeriesDef createTimeSeries(final Long rfId,
                                          final ValidName name,
                                          final ValidColor color,
                                          final DateMapper mapper,
                                          final SeriesValue value,
                                          final ValidClause jql,
                                          final ApplicationUser updator) throws NoSuchRichFilterException, NoSuchCustomValueException, UnauthorizedException
    {
        try
        {
            // The date mapper, series value and clause are passed on unchanged; storage may throw
            // NoSuchCustomValueException, which still leads to the removal.
            return wrapped.createTimeSeries(rfId, name, color, mapper, value, jql, updator);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public TimeSeriesDef updateTimeSeries(final Long rfId,
                                          final Integer seriesId,
                                          final Optional<ValidName> newName,
                                          final Optional<ValidColor> newColor,
                                          final Optional<SeriesValue> newValue,
                                          final Optional<ValidClause> newJql,
                                          final ApplicationUser updater) throws NoSuchRichFilterException, NoSuchTimeSeriesException, NoSuchCustomValueException, UnauthorizedException
    {
        try
        {
            // The Optional arguments are forwarded as given, and rfId is removed once storage
            // returns or throws.
            return wrapped.updateTimeSeries(rfId, seriesId, newName, newColor, newValue, newJql, updater);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void deleteTimeSeries(final Long rfId, final Integer seriesId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException
    {
        try
        {
            // Deleting a series removes the parent entry.
            wrapped.deleteTimeSeries(rfId, seriesId, user);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void moveTimeSeries(final Long rfId, final Integer seriesId, final @Nullable Integer afterId, final ApplicationUser user) throws NoSuchRichFilterException, UnauthorizedException, NoSuchTimeSeriesException
    {
        try
        {
            // Series reordering removes the parent entry in the same way.
            wrapped.moveTimeSeries(rfId, seriesId, afterId, user);
        }
        finally
        {
            cache.remove(rfId);
        }
    }

    @Override
    public void afterPropertiesSet()
    {
        // The Spring container calls this after construction. Until it runs, none of the
        // @EventListener methods below receive events and the cache is only cleared by writes made
        // through this class.
        eventPublisher.register(this);
    }

    @Override
    public void destroy()
    {
        // Unsubscribes when the bean is destroyed, so the event publisher drops its reference to
        // this instance and the listeners stop clearing a cache this instance no longer serves.
        eventPublisher.unregister(this);
    }

    /**
     * No mapping from custom fields to rich filter ids is kept here, so any custom field deletion
     * empties the whole cache rather than only the affected entries.
     */
    @EventListener
    public void onCustomFieldDeletedEvent(final CustomFieldDeletedEvent event)
    {
        cache.removeAll();
    }

    /**
     * Enabling any plugin module empties the whole cache, so every definition is reloaded from
     * storage on its next read.
     */
    @EventListener
    public void onPluginModuleEnabledEvent(final PluginModuleEnabledEvent event)
    {
        cache.removeAll();
    }

    /**
     * Disabling a module also empties the cache; the event itself is not inspected.
     */
    @EventListener
    public void onPluginModuleDisabledEvent(final PluginModuleDisabledEvent event)
    {
        cache.removeAll();
    }

    /**
     * Whole-plugin enable events clear every entry, whichever plugin they concern.
     */
    @EventListener
    public void onPluginEnabledEvent(final PluginEnabledEvent event)
    {
        cache.removeAll();
    }

    /**
     * Whole-plugin disable events clear every entry in the same way.
     */
    @EventListener
    public void onPluginDisabledEvent(final PluginDisabledEvent event)
    {
        cache.removeAll();
    }

    /**
     * A configuration update event empties the cache, so every definition is reloaded from storage
     * on its next read.
     */
    @EventListener
    public void onPluginConfigUpdatedEvent(final PluginConfigUpdatedEvent event)
    {
        cache.removeAll();
    }

    /**
     * Jira's clear-cache event empties this cache along with the platform's own caches.
     */
    @EventListener
    public void onClearCache(final ClearCacheEvent event)
    {
        cache.removeAll();
    }

    /**
     * Static, so it holds no reference to the manager and only sees the storage component it was
     * given. The cache calls load once per missing key and stores the result until it is removed,
     * flushed or expires.
     */
    private static final class RichFilterCacheLoader implements CacheLoader<Long, Optional<RichFilterDef>>
    {
        /**
         * The same storage component the manager holds as wrapped.
         */
        private final RichFiltersStorageComponent storage;
        public RichFilterCacheLoader(final RichFiltersStorageComponent storage)
        {
            this.storage = storage;
        }

        /**
         * Loads without any permission check, because the cached value is shared by all users;
         * getRichFilter checks permission per call instead.
         */
        @Override
        public Optional<RichFilterDef> load(final Long key)
        {
            log.debug("[c]RF load request for {}", key);
            try
            {
                // Optional.of here means a non-null result is assumed; only
                // NoSuchRichFilterException is turned into an empty value, and any other exception
                // goes back to the cache caller.
                return Optional.of(storage.getRichFilterIgnorePermissions(key));
            }
            catch(NoSuchRichFilterException e)
            {
                // A missing id becomes an empty Optional that stays in the cache, so repeated
                // lookups of the same missing id cost one storage call until the entry is removed
                // or expires.
                return Optional.empty();
            }
        }
    }

}
