/*
 * Runs one search over a gadget's JQL query and fills one tally mapper per key in a single pass.
 * For each builder, the private run method builds up to three offset collectors against one shared
 * BitsetCache, lays their slots out in a single double array with initOffsets, creates the mapper
 * with a factory that makes fresh arrays of that size, and wraps it all in a TalliesCollector.
 * Mappers that handle worklog entries get their own entry iterator; other mappers get one only
 * when they have an entry collector. All per-key collectors are merged into a
 * MultiTalliesCollector that is run once over the query, and run again over all subtasks when it
 * reports a subtask aggregation collector.
 */
package com.ixderix.rf.collect.tally.impl;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.Profile;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.google.common.collect.Maps;
import com.ixderix.rf.collect.SearchHelper;
import com.ixderix.rf.collect.common.BitsetCache;
import com.ixderix.rf.collect.common.BitsetCacheFactory;
import com.ixderix.rf.collect.lucene.LuceneCollector;
import com.ixderix.rf.collect.lucene.TermReadersFactory;
import com.ixderix.rf.collect.tally.MultiTalliesOperationBuilder;
import com.ixderix.rf.collect.tally.MultiTallyMapper;
import com.ixderix.rf.collect.tally.TalliesCollectionService;
import com.ixderix.rf.collect.tally.TalliesOperationBuilder;
import com.ixderix.rf.collect.tally.mapper.TallyMapper;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactory;
import com.ixderix.rf.collect.tally.mapper.TallyMapperFactoryContext;
import com.ixderix.rf.collect.tally.mapper.WorklogEntryTallyMapper;
import com.ixderix.rf.collect.tally.worklog.RelevantWorklogEntryIterator;
import com.ixderix.rf.collect.tally.worklog.WorklogEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.collect.tally.worklog.WorklogIteratorsFactory;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.helpers.LuceneHelper;
import com.ixderix.rf.plugin.RichPluginsService;
import com.ixderix.rf.plugin.rfttd.WorklogPermissionType;
import com.ixderix.rf.query.GadgetQuery;
import com.ixderix.rf.query.JqlQuery;
import com.ixderix.rf.util.Perf;
import com.ixderix.rf.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@Profile("jira")
public final class TalliesCollectionServiceImpl implements TalliesCollectionService {

    /**
     * Fixed query matching every subtask issue type, used only for the second collection pass that
     * feeds the subtask aggregation collector.
     */
    private static final JqlQuery ALL_SUBTASKS_QUERY = JqlQuery.of(Utils.nn(JqlQueryBuilder.newClauseBuilder().issueTypeIsSubtask()));

    private static final Logger log = Utils.getLogger(TalliesCollectionServiceImpl.class);

    /**
     * Sentinel key for the single-builder run; its toString keeps assertion messages and perf
     * labels readable, such as "TallyMapperFactory.create @ UNIQUE".
     */
    private static final Object UNIQUE = new Object() {
        @SuppressWarnings("NullableProblems")
        @Override
        public String toString() {
            return "UNIQUE";
        }
    };


    private final SearchHelper searchHelper;
    private final LuceneHelper luceneHelper;
    private final PluginConfigHelper pluginConfigHelper;
    private final WorklogIteratorsFactory worklogIteratorsFactory;
    private final BitsetCacheFactory bitsetCacheFactory;
    private final RichPluginsService pluginsService;
    /**
     * Handed to every builder and TalliesCollector, and also supplies the relevant-documents
     * source used to wrap worklog entry iterators.
     */
    protected final TermReadersFactory termReadersFactory;

    @Autowired
    public TalliesCollectionServiceImpl(
            SearchHelper searchHelper, LuceneHelper luceneHelper, PluginConfigHelper pluginConfigHelper,
            WorklogIteratorsFactory worklogIteratorsFactory, BitsetCacheFactory bitsetCacheFactory,
            RichPluginsService pluginsService, TermReadersFactory termReadersFactory
    ) {
        this.searchHelper = searchHelper;
        this.luceneHelper = luceneHelper;
        this.pluginConfigHelper = pluginConfigHelper;
        this.worklogIteratorsFactory = worklogIteratorsFactory;
        this.bitsetCacheFactory = bitsetCacheFactory;
        this.pluginsService = pluginsService;
        this.termReadersFactory = termReadersFactory;
    }

    @Override
    public <T extends TallyMapper> TalliesOperationBuilder<T> builder(final TallyMapperFactory<T> mapperFactory) {
        return new TallyReadersBuilderImpl<>(mapperFactory, termReadersFactory);
    }

    @Override
    public <K, T extends TallyMapper> MultiTalliesOperationBuilder<K, T> multiBuilder(final Map<@NonNull K, @NonNull ? extends TallyMapperFactory<T>> mapperFactories) {
        return new MultiTalliesOperationBuilderImpl<>(mapperFactories, termReadersFactory);
    }

    /**
     * Wraps the builder in a one-entry map keyed by UNIQUE so that the single and multi paths
     * share one implementation, then pulls that key's mapper back out.
     */
    @Override
    public final <T extends TallyMapper> @NonNull T run(final GadgetQuery gadgetQuery, final TalliesOperationBuilder<T> builder, final @Nullable ApplicationUser user) throws SearchException {
        return Utils.nn(run(gadgetQuery, Collections.singletonMap(UNIQUE, builder), user).getTallyMapper(UNIQUE));
    }

    @Override
    public final <K, T extends TallyMapper> MultiTallyMapper<K, T> run(
            final GadgetQuery gadgetQuery, final MultiTalliesOperationBuilder<K, T> multiBuilder,
            final @Nullable ApplicationUser user
            ) throws SearchException {
        // The builders map from the multi builder gives the keys under which the resulting mappers
        // can be looked up.
        return run(gadgetQuery, multiBuilder.getOperationBuilders(), user);
    }

    private <K, T extends TallyMapper> MultiTallyMapper<K, T> run(
            final GadgetQuery gadgetQuery, final Map<K, TalliesOperationBuilder<T>> builders,
            final @Nullable ApplicationUser user
            ) throws SearchException, AssertionError {

        // The whole operation runs inside a perf measurement, so the search exception and the
        // result both pass through Perf.getStr.
        return Perf.getStr("TalliesCollectionService.run", () -> {

            // One cache per run, shared by every builder and every mapper factory context, so all
            // keys see the same query and user.
            final BitsetCache bitsetCache = makeBitsetCache(gadgetQuery, user);
            final Map<K, T> tallyMappers = Utils.nn(Maps.newHashMapWithExpectedSize(builders.size()));
            final List<TalliesCollector> tallyCollectors = new ArrayList<>(builders.size());

            for (final K k : builders.keySet()) {
                final TalliesOperationBuilder<T> builder = builders.get(k);
                // A null builder for a key returned by keySet breaks this loop's contract, so it
                // is reported with the key and the whole map.
                assert null != builder : k + " @ " + builders;

                // Any of the three collectors may be null when a builder does not need that kind
                // of tally; each later step checks for null.
                final @Nullable OffsetDocCollector docCollector = builder.buildOffsetDocCollector(bitsetCache);
                final @Nullable OffsetDocAggCollector aggCollector = builder.buildOffsetDocAggCollector(bitsetCache);
                final @Nullable OffsetEntryCollector worklogCollector = builder.buildOffsetEntryCollector(bitsetCache);

                // Since each setOffset returns the next free slot, a doc collector taking 2 slots
                // and an entry collector taking 3 get offsets 0 and 2, giving a tally length of 5.
                final int tallyCount = initOffsets(docCollector, aggCollector, worklogCollector);

                final T tallyMapper = Perf.get(
                        () -> String.format("TallyMapperFactory.create @ %s", k),
                        () -> builder.getTallyMapperFactory().create(new TallyMapperFactoryContext(
                                () -> {
                                    // Each call makes a fresh zeroed array covering every
                                    // collector's slots, and each non-null collector then writes
                                    // its initial values into its own range.
                                    final double[] newTally = new double[tallyCount];
                                    if (null != docCollector) {
                                        docCollector.initialize(newTally);
                                    }
                                    if (null != aggCollector) {
                                        aggCollector.initialize(newTally);
                                    }
                                    if (null != worklogCollector) {
                                        worklogCollector.initialize(newTally);
                                    }
                                    return newTally;
                                },
                                bitsetCache, luceneHelper, pluginConfigHelper
                        ))
                );

                tallyMappers.put(k, tallyMapper);

                final TalliesCollector talliesCollector;
                // Worklog entry mappers are fed entries through initEntries, so their
                // TalliesCollector gets no separate entry collector; other mappers may get one.
                if (tallyMapper instanceof WorklogEntryTallyMapper) {
                    final WorklogEntryTallyMapper worklogEntryTallyMapper = (WorklogEntryTallyMapper) tallyMapper;
                    talliesCollector = getWorklogEntryCollector(worklogEntryTallyMapper,
                            docCollector, aggCollector, worklogCollector, bitsetCache);
                } else {
                    talliesCollector = getIssueCollector(tallyMapper,
                            docCollector, aggCollector, worklogCollector, bitsetCache);
                }

                tallyCollectors.add(talliesCollector);
            }

            // Collection is deferred until every key's collector exists, so the query is searched
            // once for all keys.
            final MultiTalliesCollector multiCollector = new MultiTalliesCollector(tallyCollectors);
            Perf.runStr("collect with multiCollector", () -> {
                final MultiTalliesCollector collector = searchHelper.collect(gadgetQuery.getJqlQuery(), multiCollector, user);
            });

            // Only present when some collector aggregates over subtasks; such collectors need a
            // pass over every subtask, not only the matching issues.
            final LuceneCollector subtasksCollector = multiCollector.getAggSubtasksCollector();
            if (null != subtasksCollector) {
                Perf.runStr("collect with subtasks collector", () -> {
                    final LuceneCollector collector = searchHelper.collect(ALL_SUBTASKS_QUERY, subtasksCollector, user);
                });
            }

            // Both counts come from the first pass only and are returned with the mappers.
            final int totalHitCount = multiCollector.getTotalHitCount();
            final int mappedHitCount = multiCollector.getMappedHitCount();

            return new MultiTallyMapperImpl<>(tallyMappers, totalHitCount, mappedHitCount);
        });
    }

    /**
     * Lets the mapper add the Lucene fields it needs, with the entry collector passed in, then
     * opens an iterator over those fields and hands it to the mapper. The collector built here
     * carries null for the entry collector.
     */
    private <T extends WorklogEntryTallyMapper> TalliesCollector getWorklogEntryCollector(
            final @NonNull T tallyMapper,
            final @Nullable OffsetDocCollector docCollector, final @Nullable OffsetDocAggCollector aggCollector,
            final @Nullable OffsetEntryCollector worklogCollector,
            final BitsetCache bitsetCache
    ) throws SearchException {

        final WorklogEntriesFilter worklogEntriesFilter = bitsetCache.getWorklogEntriesFilter();
        final Set<@NonNull String> luceneFields = new HashSet<>();
        tallyMapper.initTerms(luceneFields::add, worklogCollector);

        final WorklogEntryIterator entryIterator = getWorklogEntryIterator(worklogEntriesFilter, luceneFields);
        tallyMapper.initEntries(entryIterator);

        return makeTalliesCollector(tallyMapper, docCollector, aggCollector, null);
    }

    /**
     * Builds an entry collector only when the builder supplied an entry collector, then combines
     * it with the doc and aggregation collectors.
     */
    private <T extends TallyMapper> TalliesCollector getIssueCollector(
            final @NonNull T tallyMapper,
            final @Nullable OffsetDocCollector docCollector, final @Nullable OffsetDocAggCollector aggCollector,
            final @Nullable OffsetEntryCollector worklogCollector,
            final BitsetCache bitsetCache
    ) throws SearchException, AssertionError {

        final WorklogEntryTalliesCollector entryCollector = getIssueEntryTalliesCollector(worklogCollector, bitsetCache);

        // Logged only; a TalliesCollector is still built and added, even with no offset collectors
        // at all.
        if ((null == docCollector) && (null == aggCollector) && (null == entryCollector)) {
            log.debug("No offset collectors for mapper {}", tallyMapper);
        }

        return makeTalliesCollector(tallyMapper, docCollector, aggCollector, entryCollector);
    }

    /**
     * Protected and final so that subclasses can share it, though it cannot be overridden.
     */
    protected final <T extends TallyMapper> TalliesCollector makeTalliesCollector(
            final @NonNull T tallyMapper,
            final @Nullable OffsetDocCollector docCollector, final @Nullable OffsetDocAggCollector aggCollector,
            final @Nullable WorklogEntryTalliesCollector worklogCollector
    ) {
        return new TalliesCollector(tallyMapper, docCollector, aggCollector, worklogCollector, termReadersFactory);
    }

    private @Nullable WorklogEntryTalliesCollector getIssueEntryTalliesCollector(
            final @Nullable OffsetEntryCollector worklogCollector,
            final BitsetCache bitsetCache
    ) throws SearchException {
        // With no entry collector, no field set or iterator is built at all.
        if (null == worklogCollector) {
            return null;
        }

        final WorklogEntriesFilter worklogEntriesFilter = bitsetCache.getWorklogEntriesFilter();
        final Set<@NonNull String> luceneFields = new HashSet<>();
        // The collector declares the Lucene fields it reads, and only those fields are requested
        // from the iterator factory.
        worklogCollector.initTerms(luceneFields::add);

        final WorklogEntryIterator entryIterator = getWorklogEntryIterator(worklogEntriesFilter, luceneFields);

        return new WorklogEntryTalliesCollector(worklogCollector, entryIterator);
    }

    /**
     * Chooses the iterator from the filter: an empty iterator when no entries are accepted,
     * otherwise an unfiltered or filtered one, usually wrapped to keep only relevant entries.
     */
    private WorklogEntryIterator getWorklogEntryIterator(
            final WorklogEntriesFilter worklogEntriesFilter,
            final Set<@NonNull String> luceneFields
    ) throws SearchException {

        log.debug("Constructing WorklogEntryIterator for filter: {}", worklogEntriesFilter);

        // Short-circuits before any iterator over real entries is opened, while still passing the
        // field set.
        if (worklogEntriesFilter.acceptsNoEntries()) {
            return worklogIteratorsFactory.noEntriesIterator(luceneFields);
        }

        final WorklogEntryIterator entryIterator = getEntryIterator(worklogEntriesFilter, luceneFields);
        // Built before the permission check, so it exists even on the path that returns the
        // unwrapped iterator.
        final WorklogEntryIterator relevantEntryIterator = new RelevantWorklogEntryIterator(
                entryIterator, termReadersFactory.worklogsRelevantDocs()
        );

        // When no valid time tracking dashboards state is present, the relevance-filtered iterator
        // is used.
        return pluginsService.getTimeTrackingDashboardsState().valid()
                .map(ttd -> {
                    // with Tempo worklog permissions, entries are not filtered for relevance
                    if (ttd.getWorklogPermissionType() == WorklogPermissionType.TEMPO) {
                        return entryIterator;
                    }
                    return relevantEntryIterator;
                })
                .orElse(relevantEntryIterator)
                ;
    }

    /**
     * Uses the unfiltered iterator when the filter accepts every entry, and the filtered iterator
     * otherwise.
     */
    private WorklogEntryIterator getEntryIterator(
            final WorklogEntriesFilter worklogEntriesFilter,
            final Set<@NonNull String> luceneFields
    ) throws SearchException {
        if (worklogEntriesFilter.acceptsAllEntries()) {
            return worklogIteratorsFactory.unfilteredEntryIterator(luceneFields);
        } else {
            // Any filter that accepts neither none nor all entries is expected to be the filtered
            // kind, which the cast below relies on.
            assert worklogEntriesFilter instanceof WorklogEntriesFilter.FilteredWorklogEntries : worklogEntriesFilter;
            return worklogIteratorsFactory.filteredEntryIterator(
                    luceneFields, (WorklogEntriesFilter.FilteredWorklogEntries) worklogEntriesFilter
            );
        }
    }

    private BitsetCache makeBitsetCache(GadgetQuery gadgetQuery, final @Nullable ApplicationUser user) {
        return bitsetCacheFactory.makeBitsetCache(gadgetQuery, user);
    }

    /**
     * Assigns offsets in a fixed order of doc, aggregation, then entry collector, skipping nulls,
     * and returns the total slot count. When all three are null it returns 0, so the tally arrays
     * are empty.
     */
    private int initOffsets(
            final @Nullable OffsetDocCollector docCollector, final @Nullable OffsetDocAggCollector aggCollector,
            final @Nullable OffsetEntryCollector worklogCollector
    ) {
        int nextOffset = 0;
        if (null != docCollector) {
            nextOffset = docCollector.setOffset(nextOffset);
        }
        if (null != aggCollector) {
            nextOffset = aggCollector.setOffset(nextOffset);
        }
        if (null != worklogCollector) {
            nextOffset = worklogCollector.setOffset(nextOffset);
        }
        return nextOffset;
    }

}
