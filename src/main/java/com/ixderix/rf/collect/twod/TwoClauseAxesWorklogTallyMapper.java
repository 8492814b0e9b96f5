/*
 * Tallies issues and worklog entries into a two-dimensional grid whose columns and rows are
 * quick-filter clause items, with an optional none item and a total on each axis. The constructor
 * reduces each clause's IssueEntriesFilter to positions in shared, deduplicated arrays of
 * issue-doc-id and worklog-id bitsets, and gives each clause a slot: -1 for a match-all clause, no
 * slot for a match-nothing clause. setNextReader supplies the segment doc base, setReaderDocId
 * flags which issue bitsets hold the current document, and getEntryTallies or getNoEntryTallies
 * turn those flags into per-axis slot flags and return the set of tally arrays the entry or
 * document adds to. Tally arrays and fixed-shape sets of them are created lazily and cached, so a
 * null tally means nothing reached that cell. getColumns, getRows and getTally rely on that to
 * leave empty items out.
 */
package com.ixderix.rf.collect.twod;

import com.ixderix.rf.collect.tally.AbstractWorklogTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.TotalItem;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * implementation of {@link TwoAxesTallyMapper} for tallying issues &amp; worklog entries
 * by combinations of quick filter clauses on both axes.
 *
 * @param <X> column axis type
 * @param <Y> row axis type
 */
final class TwoClauseAxesWorklogTallyMapper<X, Y>
        extends AbstractWorklogTallyMapper
        implements TwoAxesTallyMapper<X, Y> {
    /**
     * Every clause item passed in, in caller order, including those whose filter matches nothing
     * or everything; getColumns walks this list to keep the column order.
     */
    private final List<@NonNull ? extends AxisItem<X>> xClauseItems;
    /**
     * Row counterpart of xClauseItems; getRows walks it to keep the row order.
     */
    private final List<@NonNull ? extends AxisItem<Y>> yClauseItems;
    /**
     * Column for entries that match no indexed x clause when the x axis has no match-all clause;
     * when null, getColumns never lists it, although its tallies are still kept.
     */
    private final @Nullable
    AxisItem<X> xNoneItem;
    /**
     * Row counterpart of xNoneItem, listed by getRows only when non-null and its row total has
     * data.
     */
    private final @Nullable
    AxisItem<Y> yNoneItem;

    /**
     * map offset by {@link #xClauseItems}, -1 means the matchall (i.e., 'total' item)
     */
    private final Map<@NonNull AxisItem<X>, @NonNull Integer> xClauseSlotIndexes;
    /**
     * map offset by {@link #yClauseItems}, -1 means the matchall (i.e., 'total' item)
     */
    private final Map<@NonNull AxisItem<Y>, @NonNull Integer> yClauseSlotIndexes;

    /**
     * if true then a clause is like 'all issues' and {@link #xClauseSlotIndexes}
     * contains an index at -1.
     */
    private final boolean xHasMatchAllClause;

    /**
     * same qualification as {@link #xHasMatchAllClause}
     */
    private final boolean yHasMatchAllClause;

    /**
     * set once an entry lands in two or more y rows, a match-all one included
     */
    private boolean foundRowsOverlap;

    /**
     * Segment doc base held as a long so docBase + readerDocId gives the global id tested against
     * the issue bitsets; Long.MIN_VALUE while no segment is set.
     */
    private long docBase = Long.MIN_VALUE;

    /**
     * Cells where neither axis uses an indexed clause, named x part first: noneTotalTally is the
     * none column's total and totalNoneTally the none row's total. Each stays null until
     * newTally() creates it on first use.
     */
    private double @Nullable []
            noneNoneTally, noneTotalTally,
            totalNoneTally, totalTotalTally;

    /**
     * Cached immutable sets for the fixed none/total combinations; built once because their
     * members never change after creation.
     */
    private @Nullable Set<double[]>
            noneNoneSet, noneTotalSet,
            totalNoneSet, totalTotalSet;

    /**
     * an entry stays null until a tally has been created for that index.
     */
    private final double[] @Nullable []
            totalIndexTallies,
            indexTotalTallies,
            noneIndexTallies,
            indexNoneTallies;

    /**
     * Per-slot caches of the sets used when exactly one indexed clause matches on one axis and
     * none on the other; totalIndexSets and noneIndexSets are indexed by y slot, indexTotalSets
     * and indexNoneSets by x slot.
     */
    private final @Nullable Set<double[]>[]
            totalIndexSets,
            indexTotalSets,
            noneIndexSets,
            indexNoneSets;

    /**
     * Cells for one x clause and one y clause, indexed [ySlot][xSlot]; both outer levels are
     * allocated up front, each innermost tally lazily.
     */
    private final double[][] @Nullable [] matrixTallies;
    /**
     * Cached sets for an entry matching exactly one x clause and one y clause, indexed the same
     * way as matrixTallies.
     */
    private final @Nullable Set<double[]>[][] matrixSets;

    /**
     * Scratch list shared by every multi-match builder; set() copies it into a new HashSet, so a
     * returned set does not change when the list is cleared for the next entry.
     */
    private final List<double[]> cachedList = new ArrayList<>();

    /**
     * indexed by {@link #xClauseSlotIndexes}
     */
    private final BitSet xSlotFlags;
    /**
     * indexed by {@link #yClauseSlotIndexes}
     */
    private final BitSet ySlotFlags;

    /**
     * a bit set is held for each unique {@link IssueEntriesFilter#getIssueDocIds()} of each instance
     * of {@link IssueEntriesFilter.FilteredIssuesAllEntriesFilter}, {@link IssueEntriesFilter.FilteredIssuesAndEntriesFilter},
     * and {@link IssueEntriesFilter.MixedIssuesAndEntriesFilter}.
     */
    private final ImmutableBitset[] issueDocIdBitsets;
    /**
     * Bit i is set when the current document's global id is in issueDocIdBitsets[i]; rewritten by
     * setReaderDocId and cleared by clearReaderDocId.
     */
    private final BitSet issueDocIdBitsetFlags;
    /**
     * a bit set is held for each unique {@link IssueEntriesFilter#getWorklogIds()} of each instance of
     * {@link IssueEntriesFilter.FilteredIssuesAndEntriesFilter} and {@link IssueEntriesFilter.MixedIssuesAndEntriesFilter}.
     */
    private final ImmutableBitset[] worklogIdBitsets;
    /**
     * Bit i is set when the current worklog id is in worklogIdBitsets[i]; recomputed on every
     * getEntryTallies call and never read by getNoEntryTallies.
     */
    private final BitSet worklogIdBitsetFlags;

    /**
     * indexed by {@link #xClauseSlotIndexes}, values are offset by {@link #issueDocIdBitsets},
     * -1 = does not exist / all not member
     */
    private final int[] xIssueDocIdFlagIndex;
    /**
     * Row counterpart of xIssueDocIdFlagIndex: per y slot, the issue bitset a document alone must
     * be in to match that clause with all its entries.
     */
    private final int[] yIssueDocIdFlagIndex;
    /**
     * indexed by {@link #xClauseSlotIndexes}, values are offset by {@link #issueDocIdBitsets},
     * -1 = does not exist / all not member
     */
    private final int[] xEntryIssueDocIdFlagIndex;
    /**
     * Row counterpart: with yEntryWorklogIdFlagIndex it names the pair of bitsets an entry must be
     * in, by its issue and by its worklog id, for a clause that selects single entries; the two
     * are either both -1 or both set.
     */
    private final int[] yEntryIssueDocIdFlagIndex;
    /**
     * indexed by {@link #xClauseSlotIndexes}, values are offset by {@link #worklogIdBitsets},
     * -1 = does not exist / all not member
     */
    private final int[] xEntryWorklogIdFlagIndex;
    /**
     * Row counterpart of xEntryWorklogIdFlagIndex, indexed by y slot and offset into
     * worklogIdBitsets.
     */
    private final int[] yEntryWorklogIdFlagIndex;

    /**
     * Filters are looked up by the clause each item maps to, so every clause from the two
     * functions must be a key of issueEntryFilters; a missing key yields a null filter, which gets
     * a slot and then fails construction with AssertionError in the per-slot loop.
     */
    public <XI extends AxisItem<X>, YI extends AxisItem<Y>>
    TwoClauseAxesWorklogTallyMapper(final TallySource tallySource,
                                    final List<@NonNull XI> xClauseItems, final @Nullable XI xNoneItem,
                                    final Function<@NonNull XI, @NonNull QuickFilterClause> xClauseFiltersFunc,
                                    final List<@NonNull YI> yClauseItems, final @Nullable YI yNoneItem,
                                    final Function<@NonNull YI, @NonNull QuickFilterClause> yClauseFiltersFunc,
                                    final Map<QuickFilterClause, IssueEntriesFilter> issueEntryFilters) {
        super(tallySource);
        this.xClauseItems = xClauseItems;
        this.yClauseItems = yClauseItems;
        this.xNoneItem = xNoneItem;
        this.yNoneItem = yNoneItem;
        {
            // Duplicates are dropped first, so filters equal by equals() contribute their bitsets
            // once.
            final IssueEntriesFilter[] uniqueFilters = issueEntryFilters.values().stream().distinct().toArray(IssueEntriesFilter[]::new);
            final List<IssueEntriesFilter.FilteredIssuesAllEntriesFilter> issueFilters = new ArrayList<>();
            final List<IssueEntriesFilter.FilteredIssuesAndEntriesFilter> entryFilters = new ArrayList<>();
            final List<IssueEntriesFilter.MixedIssuesAndEntriesFilter> mixedFilters = new ArrayList<>();
            for (IssueEntriesFilter filter : uniqueFilters) {
                // The two shared constants are compared by identity; clauses using them get slot
                // -1 or no slot, so they never need a bitset test.
                if (filter == IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES || filter == IssueEntriesFilter.NO_ISSUES_NO_ENTRIES) {
                    // needs no bitsets
                } else if (filter instanceof IssueEntriesFilter.FilteredIssuesAllEntriesFilter) {
                    issueFilters.add((IssueEntriesFilter.FilteredIssuesAllEntriesFilter) filter);
                } else if (filter instanceof IssueEntriesFilter.FilteredIssuesAndEntriesFilter) {
                    entryFilters.add((IssueEntriesFilter.FilteredIssuesAndEntriesFilter) filter);
                } else if (filter instanceof IssueEntriesFilter.MixedIssuesAndEntriesFilter) {
                    mixedFilters.add((IssueEntriesFilter.MixedIssuesAndEntriesFilter) filter);
                } else {
                    // Any other IssueEntriesFilter subtype fails construction, even with
                    // assertions disabled, since this is a throw rather than an assert.
                    throw new AssertionError(filter);
                }
            }
            // A mixed filter contributes two issue bitsets, one for issues matched with all their
            // entries and one for issues matched only through listed worklog ids, plus that
            // worklog bitset.
            final Stream.Builder<ImmutableBitset> issueDocIdSets = Stream.builder();
            final Stream.Builder<ImmutableBitset> worklogIdSets = Stream.builder();
            for (IssueEntriesFilter.FilteredIssuesAllEntriesFilter filter : issueFilters) {
                issueDocIdSets.add(filter.getIssueDocIds());
            }
            for (IssueEntriesFilter.FilteredIssuesAndEntriesFilter filter : entryFilters) {
                issueDocIdSets.add(filter.getIssueDocIds());
                worklogIdSets.add(filter.getWorklogIds());
            }
            for (IssueEntriesFilter.MixedIssuesAndEntriesFilter filter : mixedFilters) {
                issueDocIdSets.add(filter.getFilteredIssuesAllEntries().getIssueDocIds());
                issueDocIdSets.add(filter.getFilteredIssuesAndEntries().getIssueDocIds());
                worklogIdSets.add(filter.getFilteredIssuesAndEntries().getWorklogIds());
            }
            // distinct() merges bitsets equal by equals(), so each distinct set is tested once per
            // document or entry however many clauses share it.
            issueDocIdBitsets = issueDocIdSets.build().distinct().toArray(ImmutableBitset[]::new);
            worklogIdBitsets = worklogIdSets.build().distinct().toArray(ImmutableBitset[]::new);
            // Flag sets are sized to the bitset arrays, so flag bit i always refers to bitset i.
            issueDocIdBitsetFlags = new BitSet(issueDocIdBitsets.length);
            worklogIdBitsetFlags = new BitSet(worklogIdBitsets.length);
        }

        // Identity maps from each kept bitset instance to its array position, used below to turn
        // each clause's bitsets into flag indexes.
        final Map<ImmutableBitset, Integer> issueDocIdSetsIndex = new IdentityHashMap<>(issueDocIdBitsets.length);
        final Map<ImmutableBitset, Integer> worklogIdSetsIndex = new IdentityHashMap<>(worklogIdBitsets.length);

        for (int i = 0; i < issueDocIdBitsets.length; i++) {
            issueDocIdSetsIndex.put(issueDocIdBitsets[i], i);
        }
        for (int i = 0; i < worklogIdBitsets.length; i++) {
            worklogIdSetsIndex.put(worklogIdBitsets[i], i);
        }

        // A match-nothing clause gets no entry, so later lookups return null and it is never
        // listed or tallied; a match-all clause maps to -1 and reads the axis total; others get
        // consecutive slots. Example: x items A (filtered), B (all issues), C (no issues), D
        // (filtered) give A to 0, B to -1, D to 1, and an x slot count of 2.
        this.xClauseSlotIndexes = new HashMap<>();
        this.yClauseSlotIndexes = new HashMap<>();
        final List<@NonNull XI> xIndexedClauses = new ArrayList<>();
        final List<@NonNull YI> yIndexedClauses = new ArrayList<>();
        boolean xMatchAll = false, yMatchAll = false;

        for (XI clauseItem : xClauseItems) {
            final QuickFilterClause filterClause = xClauseFiltersFunc.apply(clauseItem);
            final IssueEntriesFilter filter = issueEntryFilters.get(filterClause);
            if (filter == IssueEntriesFilter.NO_ISSUES_NO_ENTRIES) {
                // ignored
            } else if (filter == IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES) {
                this.xClauseSlotIndexes.put(clauseItem, -1);
                xMatchAll = true;
            } else {
                this.xClauseSlotIndexes.put(clauseItem, xIndexedClauses.size());
                xIndexedClauses.add(clauseItem);
            }
        }
        // Same slot assignment for the y axis, with its own independent slot numbering.
        for (YI clauseItem : yClauseItems) {
            final QuickFilterClause filterClause = yClauseFiltersFunc.apply(clauseItem);
            final IssueEntriesFilter filter = issueEntryFilters.get(filterClause);
            if (filter == IssueEntriesFilter.NO_ISSUES_NO_ENTRIES) {
                // ignored
            } else if (filter == IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES) {
                this.yClauseSlotIndexes.put(clauseItem, -1);
                yMatchAll = true;
            } else {
                this.yClauseSlotIndexes.put(clauseItem, yIndexedClauses.size());
                yIndexedClauses.add(clauseItem);
            }
        }

        xHasMatchAllClause = xMatchAll;
        yHasMatchAllClause = yMatchAll;
        // These counts size every per-slot array below; match-all and match-nothing clauses take
        // no slot.
        final int xIndexCount = xIndexedClauses.size(), yIndexCount = yIndexedClauses.size();

        this.xIssueDocIdFlagIndex = new int[xIndexCount];
        this.xEntryIssueDocIdFlagIndex = new int[xIndexCount];
        this.xEntryWorklogIdFlagIndex = new int[xIndexCount];
        this.yIssueDocIdFlagIndex = new int[yIndexCount];
        this.yEntryIssueDocIdFlagIndex = new int[yIndexCount];
        this.yEntryWorklogIdFlagIndex = new int[yIndexCount];
        // Looks each indexed clause's filter up again and records, for its slot, where its bitsets
        // sit in the shared arrays; -1 marks a kind of match the filter does not have.
        for (int i = 0; i < xIndexedClauses.size(); i++) {
            final XI xClauseItem = xIndexedClauses.get(i);
            final QuickFilterClause filterClause = xClauseFiltersFunc.apply(xClauseItem);
            final IssueEntriesFilter filter = issueEntryFilters.get(filterClause);
            // Boxed so that a bitset absent from the identity maps shows up as null for the
            // asserts below.
            Integer
                    issueDocIdFlagIndex = -1,
                    entryIssueDocIdFlagIndex = -1,
                    entryWorklogIdFlagIndex = -1;
            // An issues-only filter sets just the issue index, an entries filter sets just the
            // entry pair, and a mixed filter sets all three.
            if (filter instanceof IssueEntriesFilter.FilteredIssuesAllEntriesFilter) {
                final IssueEntriesFilter.FilteredIssuesAllEntriesFilter f = (IssueEntriesFilter.FilteredIssuesAllEntriesFilter) filter;
                issueDocIdFlagIndex = issueDocIdSetsIndex.get(f.getIssueDocIds());
            } else if (filter instanceof IssueEntriesFilter.FilteredIssuesAndEntriesFilter) {
                final IssueEntriesFilter.FilteredIssuesAndEntriesFilter f = (IssueEntriesFilter.FilteredIssuesAndEntriesFilter) filter;
                entryIssueDocIdFlagIndex = issueDocIdSetsIndex.get(f.getIssueDocIds());
                entryWorklogIdFlagIndex = worklogIdSetsIndex.get(f.getWorklogIds());
            } else if (filter instanceof IssueEntriesFilter.MixedIssuesAndEntriesFilter) {
                final IssueEntriesFilter.MixedIssuesAndEntriesFilter f = (IssueEntriesFilter.MixedIssuesAndEntriesFilter) filter;
                issueDocIdFlagIndex = issueDocIdSetsIndex.get(f.getFilteredIssuesAllEntries().getIssueDocIds());
                entryIssueDocIdFlagIndex = issueDocIdSetsIndex.get(f.getFilteredIssuesAndEntries().getIssueDocIds());
                entryWorklogIdFlagIndex = worklogIdSetsIndex.get(f.getFilteredIssuesAndEntries().getWorklogIds());
            } else {
                throw new AssertionError(filter);
            }
            // With assertions off, a null here fails instead with a NullPointerException when
            // unboxed into the int array below.
            assert null != issueDocIdFlagIndex : xClauseItem;
            assert null != entryIssueDocIdFlagIndex : xClauseItem;
            assert null != entryWorklogIdFlagIndex : xClauseItem;
            this.xIssueDocIdFlagIndex[i] = issueDocIdFlagIndex;
            this.xEntryIssueDocIdFlagIndex[i] = entryIssueDocIdFlagIndex;
            this.xEntryWorklogIdFlagIndex[i] = entryWorklogIdFlagIndex;
        }
        // Same per-slot bitset indexes for the y axis.
        for (int i = 0; i < yIndexedClauses.size(); i++) {
            final YI clauseItem = yIndexedClauses.get(i);
            final QuickFilterClause filterClause = yClauseFiltersFunc.apply(clauseItem);
            final IssueEntriesFilter filter = issueEntryFilters.get(filterClause);
            Integer
                    issueDocIdFlagIndex = -1,
                    entryIssueDocIdFlagIndex = -1,
                    entryWorklogIdFlagIndex = -1;
            if (filter instanceof IssueEntriesFilter.FilteredIssuesAllEntriesFilter) {
                final IssueEntriesFilter.FilteredIssuesAllEntriesFilter f = (IssueEntriesFilter.FilteredIssuesAllEntriesFilter) filter;
                issueDocIdFlagIndex = issueDocIdSetsIndex.get(f.getIssueDocIds());
            } else if (filter instanceof IssueEntriesFilter.FilteredIssuesAndEntriesFilter) {
                final IssueEntriesFilter.FilteredIssuesAndEntriesFilter f = (IssueEntriesFilter.FilteredIssuesAndEntriesFilter) filter;
                entryIssueDocIdFlagIndex = issueDocIdSetsIndex.get(f.getIssueDocIds());
                entryWorklogIdFlagIndex = worklogIdSetsIndex.get(f.getWorklogIds());
            } else if (filter instanceof IssueEntriesFilter.MixedIssuesAndEntriesFilter) {
                final IssueEntriesFilter.MixedIssuesAndEntriesFilter f = (IssueEntriesFilter.MixedIssuesAndEntriesFilter) filter;
                issueDocIdFlagIndex = issueDocIdSetsIndex.get(f.getFilteredIssuesAllEntries().getIssueDocIds());
                entryIssueDocIdFlagIndex = issueDocIdSetsIndex.get(f.getFilteredIssuesAndEntries().getIssueDocIds());
                entryWorklogIdFlagIndex = worklogIdSetsIndex.get(f.getFilteredIssuesAndEntries().getWorklogIds());
            } else {
                throw new AssertionError(filter);
            }
            assert null != issueDocIdFlagIndex : clauseItem;
            assert null != entryIssueDocIdFlagIndex : clauseItem;
            assert null != entryWorklogIdFlagIndex : clauseItem;
            this.yIssueDocIdFlagIndex[i] = issueDocIdFlagIndex;
            this.yEntryIssueDocIdFlagIndex[i] = entryIssueDocIdFlagIndex;
            this.yEntryWorklogIdFlagIndex[i] = entryWorklogIdFlagIndex;
        }

        // Scratch flags rewritten for every entry; bit i means slot i matched.
        this.xSlotFlags = new BitSet(xIndexCount);
        this.ySlotFlags = new BitSet(yIndexCount);

        // Every entry starts null; row-keyed arrays (noneIndex, totalIndex) are sized by y slots,
        // column-keyed ones (indexNone, indexTotal) by x slots.
        this.noneIndexTallies = new double[yIndexCount] @Nullable [];
        this.indexNoneTallies = new double[xIndexCount] @Nullable [];
        this.totalIndexTallies = new double[yIndexCount] @Nullable [];
        this.indexTotalTallies = new double[xIndexCount] @Nullable [];

        this.noneIndexSets = new @Nullable Set[yIndexCount];
        this.indexNoneSets = new @Nullable Set[xIndexCount];
        this.totalIndexSets = new @Nullable Set[yIndexCount];
        this.indexTotalSets = new @Nullable Set[xIndexCount];

        // Outer index is the y slot and inner the x slot, matching matrixTally(x, y), which reads
        // matrixTallies[y][x].
        this.matrixTallies = new double[yIndexCount] @NonNull [xIndexCount] @Nullable [];
        this.matrixSets = new @Nullable Set[yIndexCount] @NonNull [xIndexCount];
    }

    @Override
    protected void initTerms(final Consumer<@NonNull String> luceneFieldConsumer) {
        // matching is done through the precomputed bitsets, no lucene fields are needed
    }

    /**
     * Nothing is hooked onto the iterator: worklog ids reach this class as arguments to
     * getEntryTallies.
     */
    @Override
    protected void attach(final WorklogEntryIterator entryIterator) {
    }

    /**
     * Must run before setReaderDocId for a segment, since docBase turns segment-relative doc ids
     * into the global ids the bitsets are tested with.
     */
    @Override
    public void setNextReader(@NonNull final LeafReaderContext ctx)
            throws IOException {
        super.setNextReader(ctx);
        this.docBase = ctx.docBase;
    }

    @Override
    public void clearReader() {
        super.clearReader();
        // Back to the initial sentinel, marking that no segment is set.
        this.docBase = Long.MIN_VALUE;
    }

    /**
     * Recomputes the issue flags for one document. Example: with bitset 0 holding global ids {5,
     * 12} and bitset 1 holding {12}, docBase 10 and readerDocId 2 give global id 12 and set flags
     * 0 and 1. The flags serve every entry of this document until the next call.
     */
    @Override
    protected void setReaderDocId(final int readerDocId) {
        // Cleared first because the loop below only ever sets bits.
        this.issueDocIdBitsetFlags.clear();
        final long globalDocId = this.docBase + readerDocId;
        for (int i = 0; i < this.issueDocIdBitsets.length; i++) {
            if (this.issueDocIdBitsets[i].get(globalDocId)) {
                this.issueDocIdBitsetFlags.set(i);
            }
        }
    }

    /**
     * With no issue flags, both slot computations return no slots, so any later entry lands only
     * in none or total cells.
     */
    @Override
    protected void clearReaderDocId() {
        this.issueDocIdBitsetFlags.clear();
    }

    /**
     * Tests the entry's worklog id against every worklog bitset, combines those flags with the
     * document's issue flags into x and y slot flags, and returns either a cached immutable set or
     * a fresh HashSet of the cells to add to.
     */
    @Override
    protected Set<double[]> getEntryTallies(final long worklogId) {
        // Cleared because the loop only sets bits and the flags are shared across entries.
        this.worklogIdBitsetFlags.clear();
        for (int i = 0; i < this.worklogIdBitsets.length; i++) {
            if (this.worklogIdBitsets[i].get(worklogId)) {
                this.worklogIdBitsetFlags.set(i);
            }
        }

        computeSlotFlags(this.xSlotFlags, this.issueDocIdBitsetFlags, this.worklogIdBitsetFlags, this.xIssueDocIdFlagIndex,
                this.xEntryIssueDocIdFlagIndex, this.xEntryWorklogIdFlagIndex);
        computeSlotFlags(this.ySlotFlags, this.issueDocIdBitsetFlags, this.worklogIdBitsetFlags, this.yIssueDocIdFlagIndex,
                this.yEntryIssueDocIdFlagIndex, this.yEntryWorklogIdFlagIndex);

        return getEntryTalliesForFlags(this.xSlotFlags, this.ySlotFlags);
    }

    /**
     * Used for a document tallied without a worklog entry: only issue-level matches count, because
     * entry-level matches need a worklog id.
     */
    @Override
    protected Set<double[]> getNoEntryTallies() {
        computeSlotFlags(this.xSlotFlags, this.issueDocIdBitsetFlags, this.xIssueDocIdFlagIndex);
        computeSlotFlags(this.ySlotFlags, this.issueDocIdBitsetFlags, this.yIssueDocIdFlagIndex);
        return getEntryTalliesForFlags(this.xSlotFlags, this.ySlotFlags);
    }

    /**
     * Sets bit i when slot i matches: the document is in the slot's issue bitset, or it is in the
     * slot's entry issue bitset while the worklog id is in its entry worklog bitset. Example: a
     * mixed slot with issue index 0, entry issue index 1 and entry worklog index 0; a document
     * only in bitset 1 with a worklog in bitset 0 fails the first test, passes the second, and
     * sets the bit.
     */
    private static void computeSlotFlags(final BitSet slotFlags, final BitSet issueDocIdBitsetFlags, final BitSet worklogIdBitsetFlags,
                                         final int[] issueDocIdFlagIndex, final int[] entryIssueDocIdFlagIndex, final int[] entryWorklogIdFlagIndex) {
        slotFlags.clear();
        // Every way to match needs some issue flag, so with none set no slot can match.
        if (issueDocIdBitsetFlags.isEmpty()) {
            return;
        }
        // Without worklog flags the entry-level test cannot pass, so only the issue-level test
        // runs.
        if (worklogIdBitsetFlags.isEmpty()) {
            for (int i = 0; i < issueDocIdFlagIndex.length; i++) {
                final int issueDocIdIdx = issueDocIdFlagIndex[i];
                if (issueDocIdIdx >= 0 && issueDocIdBitsetFlags.get(issueDocIdIdx)) {
                    slotFlags.set(i);
                }
            }
        } else {
            for (int i = 0; i < issueDocIdFlagIndex.length; i++) {
                final int issueDocIdIdx = issueDocIdFlagIndex[i];
                if (issueDocIdIdx >= 0 && issueDocIdBitsetFlags.get(issueDocIdIdx)) {
                    slotFlags.set(i);
                } else {
                    // The constructor sets the entry issue and worklog indexes together, so
                    // checking one for -1 covers both.
                    final int entryIssueIdIdx = entryIssueDocIdFlagIndex[i];
                    final int entryWorklogIdx = entryWorklogIdFlagIndex[i];
                    if (entryIssueIdIdx >= 0) {
                        assert entryWorklogIdx >= 0;
                        if (issueDocIdBitsetFlags.get(entryIssueIdIdx) && worklogIdBitsetFlags.get(entryWorklogIdx)) {
                            slotFlags.set(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Issue-only variant: a slot matches only through its issue bitset, never through entry
     * bitsets.
     */
    private static void computeSlotFlags(final BitSet slotFlags, final BitSet issueDocIdBitsetFlags, final int[] issueDocIdFlagIndex) {
        slotFlags.clear();
        if (issueDocIdBitsetFlags.isEmpty()) {
            return;
        }
        for (int i = 0; i < issueDocIdFlagIndex.length; i++) {
            final int issueDocIdIdx = issueDocIdFlagIndex[i];
            if (issueDocIdIdx >= 0 && issueDocIdBitsetFlags.get(issueDocIdIdx)) {
                slotFlags.set(i);
            }
        }
    }

    /**
     * Chooses the cells for the current slot flags. With no matched column, a match-all x clause
     * sends the entry to the total column alone, otherwise to the none column as well; one or more
     * matches add each matched column to the total column.
     */
    private Set<double[]> getEntryTalliesForFlags(final BitSet xFlags, final BitSet yFlags) {
        // With a match-all row every entry already sits in one row, so a single indexed match
        // overlaps; without one, two indexed matches are needed. Example: rows matching slots 0
        // and 2 with no match-all row give 2 > 1.
        if (yFlags.cardinality() > (this.yHasMatchAllClause ? 0 : 1)) {
            this.foundRowsOverlap = true;
        }
        // Zero, one and many matches take separate paths so the first two can return cached sets.
        final int xCount = xFlags.cardinality();
        switch (xCount) {
            case 0:
                return this.xHasMatchAllClause ? totalFlagsSet(yFlags) : noneFlagsSet(yFlags);
            case 1:
                return singleFlagsSet(xFlags.nextSetBit(0), yFlags);
            default:
                return multiFlagsSet(xFlags, yFlags);
        }
    }

    /**
     * None-column builders: each chosen row cell is paired with both the none column and the total
     * column.
     */
    private Set<double[]> noneFlagsSet(final BitSet yFlags) {
        final int yCount = yFlags.cardinality();
        switch (yCount) {
            case 0:
                // No indexed row matched: a match-all y clause sends the entry to the total row
                // only, otherwise to the none row as well.
                return this.yHasMatchAllClause ? noneTotalSet() : noneNoneSet();
            case 1:
                return noneSingleSet(yFlags.nextSetBit(0));
            default:
                return noneMultiSet(yFlags);
        }
    }

    /**
     * All four none/total combinations: the none-none cell, both of its axis totals and the grand
     * total.
     */
    private Set<double[]> noneNoneSet() {
        if (null != this.noneNoneSet) {
            return this.noneNoneSet;
        }
        return (this.noneNoneSet = Immutable.immutableSet(totalTotalTally(), totalNoneTally(), noneTotalTally(), noneNoneTally()));
    }

    private Set<double[]> noneTotalSet() {
        if (null != this.noneTotalSet) {
            return this.noneTotalSet;
        }
        return (this.noneTotalSet = Immutable.immutableSet(totalTotalTally(), noneTotalTally()));
    }

    /**
     * Cached per y slot; the supplier runs only on the first call for that slot.
     */
    private Set<double[]> noneSingleSet(final int yIndex) {
        return arrayVal(this.noneIndexSets, yIndex, () -> Immutable.immutableSet(totalTotalTally(), totalIndexTally(yIndex),
                noneTotalTally(), noneIndexTally(yIndex)));
    }

    /**
     * Example: y flags {1, 3} give totalTotal, noneTotal, then totalIndex and noneIndex for slot 1
     * and for slot 3, six distinct arrays.
     */
    private Set<double[]> noneMultiSet(final BitSet yFlags) {
        final List<double[]> list = list();
        list.add(totalTotalTally());
        list.add(noneTotalTally());
        for (int yIndex = yFlags.nextSetBit(0); yIndex >= 0; yIndex = yFlags.nextSetBit(yIndex + 1)) {
            list.add(totalIndexTally(yIndex));
            list.add(noneIndexTally(yIndex));
        }
        return set(list);
    }

    /**
     * Total-column builders: only cells of the total column are chosen, since a match-all x clause
     * reads those.
     */
    private Set<double[]> totalFlagsSet(final BitSet yFlags) {
        final int yCount = yFlags.cardinality();
        switch (yCount) {
            case 0:
                return this.yHasMatchAllClause ? totalTotalSet() : totalNoneSet();
            case 1:
                return totalSingleSet(yFlags.nextSetBit(0));
            default:
                return totalMultiSet(yFlags);
        }
    }

    private Set<double[]> totalNoneSet() {
        if (null != this.totalNoneSet) {
            return this.totalNoneSet;
        }
        return (this.totalNoneSet = Immutable.immutableSet(totalTotalTally(), totalNoneTally()));
    }

    private Set<double[]> totalTotalSet() {
        if (null != this.totalTotalSet) {
            return this.totalTotalSet;
        }
        // Grand total only: both axes have match-all clauses and no indexed clause matched on
        // either.
        return (this.totalTotalSet = Immutable.immutableSet(totalTotalTally()));
    }

    private Set<double[]> totalSingleSet(final int yIndex) {
        return arrayVal(this.totalIndexSets, yIndex, () -> Immutable.immutableSet(totalTotalTally(), totalIndexTally(yIndex)));
    }

    private Set<double[]> totalMultiSet(final BitSet yFlags) {
        final List<double[]> list = list();
        list.clear();
        list.add(totalTotalTally());
        for (int yIndex = yFlags.nextSetBit(0); yIndex >= 0; yIndex = yFlags.nextSetBit(yIndex + 1)) {
            list.add(totalIndexTally(yIndex));
        }
        return set(list);
    }

    /**
     * One matched column: its column total and, per chosen row, its matrix cell, together with the
     * row totals and the grand total.
     */
    private Set<double[]> singleFlagsSet(final int xIndex, final BitSet yFlags) {
        final int yCount = yFlags.cardinality();
        switch (yCount) {
            case 0:
                return this.yHasMatchAllClause ? singleTotalSet(xIndex) : singleNoneSet(xIndex);
            case 1:
                return singleSingleSet(xIndex, yFlags.nextSetBit(0));
            default:
                return singleMultiSet(xIndex, yFlags);
        }
    }

    private Set<double[]> singleNoneSet(final int xIndex) {
        return arrayVal(this.indexNoneSets, xIndex, () -> Immutable.immutableSet(totalTotalTally(), totalNoneTally(),
                indexTotalTally(xIndex), indexNoneTally(xIndex)));
    }

    private Set<double[]> singleTotalSet(final int xIndex) {
        return arrayVal(this.indexTotalSets, xIndex, () -> Immutable.immutableSet(totalTotalTally(), indexTotalTally(xIndex)));
    }

    /**
     * Cached per (y, x) pair in matrixSets, so the single-column, single-row case reuses one set
     * per cell.
     */
    private Set<double[]> singleSingleSet(final int xIndex, final int yIndex) {
        return arrayVal(this.matrixSets[yIndex], xIndex, () -> Immutable.immutableSet(totalTotalTally(), totalIndexTally(yIndex),
                indexTotalTally(xIndex), matrixTally(xIndex, yIndex)));
    }

    private Set<double[]> singleMultiSet(final int xIndex, final BitSet yFlags) {
        final List<double[]> list = list();
        list.add(totalTotalTally());
        list.add(indexTotalTally(xIndex));
        for (int yIndex = yFlags.nextSetBit(0); yIndex >= 0; yIndex = yFlags.nextSetBit(yIndex + 1)) {
            list.add(totalIndexTally(yIndex));
            list.add(matrixTally(xIndex, yIndex));
        }
        return set(list);
    }

    /**
     * Many matched columns: the same pairings repeated for each matched column, always built fresh
     * from the scratch list.
     */
    private Set<double[]> multiFlagsSet(final BitSet xFlags, final BitSet yFlags) {
        final int yCount = yFlags.cardinality();
        switch (yCount) {
            case 0:
                return this.yHasMatchAllClause ? multiTotalSet(xFlags) : multiNoneSet(xFlags);
            case 1:
                return multiSingleSet(xFlags, yFlags.nextSetBit(0));
            default:
                return multiMultiSet(xFlags, yFlags);
        }
    }

    private Set<double[]> multiNoneSet(final BitSet xFlags) {
        final List<double[]> list = list();
        list.add(totalTotalTally());
        list.add(totalNoneTally());
        for (int xIndex = xFlags.nextSetBit(0); xIndex >= 0; xIndex = xFlags.nextSetBit(xIndex + 1)) {
            list.add(indexTotalTally(xIndex));
            list.add(indexNoneTally(xIndex));
        }
        return set(list);
    }

    private Set<double[]> multiTotalSet(final BitSet xFlags) {
        final List<double[]> list = list();
        list.add(totalTotalTally());
        for (int xIndex = xFlags.nextSetBit(0); xIndex >= 0; xIndex = xFlags.nextSetBit(xIndex + 1)) {
            list.add(indexTotalTally(xIndex));
        }
        return set(list);
    }

    private Set<double[]> multiSingleSet(final BitSet xFlags, final int yIndex) {
        final List<double[]> list = list();
        list.add(totalTotalTally());
        list.add(totalIndexTally(yIndex));
        for (int xIndex = xFlags.nextSetBit(0); xIndex >= 0; xIndex = xFlags.nextSetBit(xIndex + 1)) {
            list.add(indexTotalTally(xIndex));
            list.add(matrixTally(xIndex, yIndex));
        }
        return set(list);
    }

    /**
     * Each matched (x, y) pair gets its matrix cell; column totals are added inside the x loop and
     * row totals once after it, so no array is added twice. Example: x {0, 2} and y {1} give
     * totalTotal, indexTotal 0, matrix(0,1), indexTotal 2, matrix(2,1), totalIndex 1.
     */
    private Set<double[]> multiMultiSet(final BitSet xFlags, final BitSet yFlags) {
        final List<double[]> list = list();
        list.add(totalTotalTally());
        for (int xIndex = xFlags.nextSetBit(0); xIndex >= 0; xIndex = xFlags.nextSetBit(xIndex + 1)) {
            list.add(indexTotalTally(xIndex));
            for (int yIndex = yFlags.nextSetBit(0); yIndex >= 0; yIndex = yFlags.nextSetBit(yIndex + 1)) {
                list.add(matrixTally(xIndex, yIndex));
            }
        }
        for (int yIndex = yFlags.nextSetBit(0); yIndex >= 0; yIndex = yFlags.nextSetBit(yIndex + 1)) {
            list.add(totalIndexTally(yIndex));
        }
        return set(list);
    }


    /**
     * Lazy getters: the first request creates the tally with newTally(), so a field still null
     * later means no entry ever reached that cell.
     */
    private double[] noneNoneTally() {
        if (null != this.noneNoneTally) {
            return this.noneNoneTally;
        }
        return (this.noneNoneTally = newTally());
    }

    private double[] noneTotalTally() {
        if (null != this.noneTotalTally) {
            return this.noneTotalTally;
        }
        return (this.noneTotalTally = newTally());
    }

    private double[] noneIndexTally(final int yIndex) {
        return arrayTally(this.noneIndexTallies, yIndex);
    }

    private double[] totalNoneTally() {
        if (null != this.totalNoneTally) {
            return this.totalNoneTally;
        }
        return (this.totalNoneTally = newTally());
    }

    private double[] totalTotalTally() {
        if (null != this.totalTotalTally) {
            return this.totalTotalTally;
        }
        return (this.totalTotalTally = newTally());
    }

    private double[] totalIndexTally(final int yIndex) {
        return arrayTally(this.totalIndexTallies, yIndex);
    }

    private double[] indexNoneTally(final int xIndex) {
        return arrayTally(this.indexNoneTallies, xIndex);
    }

    private double[] indexTotalTally(final int xIndex) {
        return arrayTally(this.indexTotalTallies, xIndex);
    }

    private double[] matrixTally(final int xIndex, final int yIndex) {
        return arrayTally(this.matrixTallies[yIndex], xIndex);
    }

    /**
     * Shared lazy getter for per-slot tallies; it stores the new tally in the array so later calls
     * return that same instance.
     */
    private double[] arrayTally(final double[] @Nullable [] array, final int index) {
        final double[] set = array[index];
        if (null != set) {
            return set;
        }
        return (array[index] = newTally());
    }

    /**
     * Generic lazy getter for the cached per-slot sets, building a set with the factory only when
     * the slot is still empty.
     */
    private static <T> T arrayVal(final @Nullable T[] array, final int index, final Supplier<@NonNull T> factory) {
        final @Nullable T set = array[index];
        if (null != set) {
            return set;
        }
        return (array[index] = factory.get());
    }

    /**
     * Returns the shared scratch list emptied; callers must pass it to set() before the next
     * builder reuses it.
     */
    private List<double[]> list() {
        final List<double[]> list = this.cachedList;
        list.clear();
        return list;
    }

    /**
     * Copies into a HashSet, which hashes arrays by identity; the assert checks that no builder
     * added the same tally twice.
     */
    private static Set<double[]> set(final List<double[]> list) {
        final Set<double[]> set = new HashSet<>(list);
        assert set.size() == list.size() : list;
        return set;
    }

    /**
     * Every returned cell set includes totalTotalTally, so its being null means nothing was
     * tallied and there are no columns.
     */
    @Override
    public final List<@NonNull AxisItem<X>> getColumns() {
        if (null == this.totalTotalTally) {
            return Collections.emptyList();
        }
        // Column presence is tested on the column totals, and the none column on noneTotalTally.
        return getItems(this.xClauseItems, this.xNoneItem, this.xClauseSlotIndexes, this.indexTotalTallies, this.totalTotalTally, this.noneTotalTally);
    }

    /**
     * Once set by getEntryTalliesForFlags, the flag stays true for the life of the mapper.
     */
    @Override
    public final boolean hasRowsOverlap() {
        return this.foundRowsOverlap;
    }

    @Override
    public final List<@NonNull AxisItem<Y>> getRows() {
        if (null == this.totalTotalTally) {
            return Collections.emptyList();
        }
        // Row presence is tested on the row totals, and the none row on totalNoneTally.
        return getItems(this.yClauseItems, this.yNoneItem, this.yClauseSlotIndexes, this.totalIndexTallies, this.totalTotalTally, this.totalNoneTally);
    }

    /**
     * Keeps clause items in input order, drops those with no slot or a null cell, then adds the
     * none item and finally the total item. A match-all item (slot -1) is kept whenever the total
     * cell exists. Example: A to 0 tallied, B to -1, C with no slot, D to 1 never tallied give A,
     * B, then none if present, then total.
     */
    private static <T> List<@NonNull AxisItem<T>> getItems(final List<@NonNull ? extends AxisItem<T>> axisClauseItems,
                                                           final @Nullable AxisItem<T> axisNoneItem,
                                                           final Map<? extends AxisItem<T>, Integer> axisClauseSlotIndexes,
                                                           final double[] @Nullable [] axisIndexTallies,
                                                           final double @Nullable [] axisTotalTally,
                                                           final double @Nullable [] axisNoneTally) {
        final List<@NonNull AxisItem<T>> items = new ArrayList<>();
        for (AxisItem<T> item : axisClauseItems) {
            final Integer clauseIndex = axisClauseSlotIndexes.get(item);
            if (null == clauseIndex || null == (clauseIndex < 0 ? axisTotalTally : axisIndexTallies[clauseIndex])) {
                continue;
            }
            items.add(item);
        }
        // The none item appears only when one was given and at least one entry reached its total
        // cell.
        if (null != axisNoneTally && null != axisNoneItem) {
            items.add(axisNoneItem);
        }
        items.add(AxisItem.total());
        return Immutable.immutableListCopy(items);
    }

    @Override
    public Optional<double[]> getTally(final AxisItem<X> x,
                                       final AxisItem<Y> y) {
        return Optional.ofNullable(getItemsTally(x, y));
    }

    /**
     * Resolves a pair of items to a cell per axis in order: the total item by identity, the none
     * item by equals, then a clause item through its slot. A clause without a slot, or a cell
     * never created, gives null.
     */
    private double @Nullable [] getItemsTally(final AxisItem<X> x,
                                              final AxisItem<Y> y) {
        // AxisItem.total() is compared by reference, so only that shared instance counts as the
        // total item.
        if (x == (TotalItem) AxisItem.total()) {
            if (y == (TotalItem) AxisItem.total()) {
                return this.totalTotalTally;
            }
            if (y.equals(yNoneItem)) {
                return this.totalNoneTally;
            }
            assert yClauseItems.contains(y) : y;
            return getIndexedCell(y, yClauseSlotIndexes, totalIndexTallies, totalTotalTally);
        }
        if (x.equals(this.xNoneItem)) {
            if (y == (TotalItem) AxisItem.total()) {
                return this.noneTotalTally;
            }
            if (y.equals(this.yNoneItem)) {
                return this.noneNoneTally;
            }
            assert this.yClauseItems.contains(y) : y;
            // A match-all y clause has slot -1 and so reads noneTotalTally, the none column's
            // total.
            return getIndexedCell(y, this.yClauseSlotIndexes, this.noneIndexTallies, this.noneTotalTally);
        }
        assert this.xClauseItems.contains(x) : x + " @ " + this.xClauseItems;
        if (y == (TotalItem) AxisItem.total()) {
            return getIndexedCell(x, xClauseSlotIndexes, indexTotalTallies, totalTotalTally);
        }
        if (y.equals(this.yNoneItem)) {
            return getIndexedCell(x, xClauseSlotIndexes, indexNoneTallies, totalNoneTally);
        }
        assert this.yClauseItems.contains(y) : y + " @ " + this.yClauseItems;
        // Both are clause items here; a -1 slot on either axis falls back to that axis's total
        // cells.
        final Integer xOptIndex = this.xClauseSlotIndexes.get(x), yOptIndex = this.yClauseSlotIndexes.get(y);
        if (null == xOptIndex || null == yOptIndex) {
            return null;
        }
        final int xIndex = xOptIndex, yIndex = yOptIndex;
        if (xIndex < 0) {
            if (yIndex < 0) {
                return this.totalTotalTally;
            }
            return this.totalIndexTallies[yIndex];
        }
        if (yIndex < 0) {
            return this.indexTotalTallies[xIndex];
        }
        // Matrix cells are stored [y][x], so the y slot selects the row array first.
        return this.matrixTallies[yIndex][xIndex];
    }

    /**
     * Maps an item to a cell: null when it has no slot, the given total cell for slot -1,
     * otherwise the indexed cell, which may itself be null if never tallied.
     */
    private static <I, T> @Nullable T getIndexedCell(final I clauseItem,
                                                     final Map<? extends I, Integer> clauseSlotIndexes,
                                                     final T[] indexedCells,
                                                     final @Nullable T totalCell) {
        final Integer slotIndex = clauseSlotIndexes.get(clauseItem);
        if (null == slotIndex) {
            return null;
        }
        if (slotIndex < 0) {
            return totalCell;
        }
        return indexedCells[slotIndex];
    }
}
