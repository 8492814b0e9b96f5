/*
 * Places each matching document into a two-dimensional grid of tally arrays, one axis of X clause
 * items (columns) and one of Y clause items (rows), plus a none slot and a total slot on each
 * axis. The constructor gives each clause item a slot index, or -1 for a clause with an empty
 * filter, which matches everything. It also links each slot to its document bitset among the
 * distinct bitsets. For each document, getCountedTallies tests every distinct bitset, turns the
 * hits into X and Y slot flags, and returns the set of tally arrays for that document;
 * setNextReader must be called first to fix the doc base. getColumns, getRows and getTally then
 * read back only the cells that were ever allocated.
 */
package com.ixderix.rf.collect.twod;

import com.ixderix.rf.collect.tally.AbstractIssueTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.axis.item.TotalItem;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.bitset.ImmutableBitset;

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
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Tally fields and methods are named X part first, Y part second, each being total, none or index
 * (a clause slot): totalIndexTally(y) is the X total column at Y slot y, indexNoneTally(x) is X
 * slot x at the Y none row.
 */
final class TwoClauseAxesIssueTallyMapper<X, Y> extends AbstractIssueTallyMapper implements TwoAxesTallyMapper<X, Y> {

    /**
     * All clause items as passed in, in axis order; getItems walks them to build the column or row
     * list and skips those without a slot.
     */
    private final List<@NonNull ? extends AxisItem<X>> xClauseItems;
    private final List<@NonNull ? extends AxisItem<Y>> yClauseItems;
    /**
     * May be null; then no none column or row is listed, although the none tallies can still be
     * filled.
     */
    private final @Nullable AxisItem<X> xNoneItem;
    private final @Nullable AxisItem<Y> yNoneItem;
    /**
     * Slot index per clause item: 0 and up for items with a bitset, -1 for match-all items, and
     * absent for items whose clause is not empty but has no bitset in the map.
     */
    private final Map<@NonNull AxisItem<X>, @NonNull Integer> xClauseSlotIndexes;
    private final Map<@NonNull AxisItem<Y>, @NonNull Integer> yClauseSlotIndexes;
    /**
     * True when at least one clause on that axis has an empty filter; a document with no indexed
     * hit on that axis then goes only to the total cells instead of also to the none cells.
     */
    private final boolean xHasMatchAllClause, yHasMatchAllClause;
    /**
     * Long.MIN_VALUE until setNextReader sets it; getCountedTallies adds it to the leaf-local doc
     * id.
     */
    private long docBase = Long.MIN_VALUE;

    /**
     * Special handy matrix slots
     */
    private double @Nullable [] noneNoneTally, noneTotalTally, totalNoneTally, totalTotalTally;
        
    /**
     * Cached result sets for the fixed combinations, built once on first use and returned
     * unchanged afterwards.
     */
    private @Nullable Set<double[]> noneNoneSet, noneTotalSet, totalNoneSet, totalTotalSet;

    /**
     * Indexed by the clause slot of the axis whose part is named index; entries stay null until a
     * document first lands in that cell.
     */
    private final double[] @Nullable [] totalIndexTallies, indexTotalTallies,
            noneIndexTallies, indexNoneTallies;

    /**
     * First index for Y slots, second for X slots
     */
    private final double[][] @Nullable [] matrixTallies;

    /**
     * First index for Y slots, second for X slots
     */
    private final @Nullable Set<double[]>[][] matrixSets;
    
    /**
     * Cached result sets per slot, filled lazily by arrayVal in the same way as the tally arrays.
     */
    private final @Nullable Set<double[]>[] totalIndexSets, indexTotalSets, noneIndexSets, indexNoneSets;

    /**
     * Scratch list reused by every multi-match builder; set() copies it, so a returned set is
     * unaffected when the list is cleared on the next call.
     */
    private final List<double[]> cachedList = new ArrayList<>();

    /**
     * Per matching entry flags for X[] entry axes
     */
    private final BitSet xSlotFlags;
    /**
     * Per matching entry flags for Y[] entry axes
     */
    private final BitSet ySlotFlags;

    /*******************************************************************************************************************
     * for getCountedTallies(int)
     */
    
    private final ImmutableBitset[] issueDocIdBitsets;
    /**
     * Bit i is set when the current document is in issueDocIdBitsets[i]; it is rebuilt on every
     * getCountedTallies call.
     */
    private final BitSet issueDocIdBitsetFlags;
    // x,y clause slot to index into bitsets entry
    private final int[] xIssueDocIdFlagIndex, yIssueDocIdFlagIndex;

    /*******************************************************************************************************************
     * ctor
     */

    public <XI extends AxisItem<X>, YI extends AxisItem<Y>> TwoClauseAxesIssueTallyMapper(
            TallySource tallySource,
            
            List<@NonNull XI> xClauseItems,
            @Nullable XI xNoneItem,
            Function<@NonNull XI, @NonNull QuickFilterClause> xClauseFiltersFunc,
            
            List<@NonNull YI> yClauseItems,
            @Nullable YI yNoneItem,
            Function<@NonNull YI, @NonNull QuickFilterClause> yClauseFiltersFunc,
            
            Map<AxisItem<?>, ImmutableBitset> bitsets) {

        super(tallySource);

        this.xClauseItems = xClauseItems;
        this.yClauseItems = yClauseItems;
        this.xNoneItem = xNoneItem;
        this.yNoneItem = yNoneItem;

        // Several items may share one bitset object, so only distinct ones are kept and each is
        // tested once per document.
        issueDocIdBitsets = bitsets.values().stream()
                .distinct()
                .toArray(ImmutableBitset[]::new);
        issueDocIdBitsetFlags = new BitSet(issueDocIdBitsets.length);

        // Identity map from each kept bitset to its position, used below to link clause slots to
        // flag bits.
        final Map<ImmutableBitset, Integer> issueDocIdSetsIndex = new IdentityHashMap<>(issueDocIdBitsets.length);
        for (int i = 0; i < issueDocIdBitsets.length; ++i) {
            issueDocIdSetsIndex.put(issueDocIdBitsets[i], i);
        }

        xClauseSlotIndexes = new HashMap<>();
        yClauseSlotIndexes = new HashMap<>();
        final List<XI> xIndexedClauses = new ArrayList<>();
        final List<YI> yIndexedClauses = new ArrayList<>();

        boolean xMatchAll = false, yMatchAll = false;

        // Slots are handed out densely in item order. For example, items A (empty clause), B, C
        // (no bitset) and D give A -1, B 0 and D 1, while C gets no entry and is never counted or
        // listed.
        for (final XI xItem : xClauseItems) {
            final QuickFilterClause splitClause = xClauseFiltersFunc.apply(xItem);
            if (splitClause.isEmpty()) {
                xClauseSlotIndexes.put(xItem, -1);
                xMatchAll = true;
            } else {
                final ImmutableBitset filter = bitsets.get(xItem);
                if (null == filter) {
                    continue;
                }
                xClauseSlotIndexes.put(xItem, xIndexedClauses.size());
                xIndexedClauses.add(xItem);
            }
        }

        for (final YI yItem : yClauseItems) {
            final QuickFilterClause splitClause = yClauseFiltersFunc.apply(yItem);
            if (splitClause.isEmpty()) {
                yClauseSlotIndexes.put(yItem, -1);
                yMatchAll = true;
            } else {
                final ImmutableBitset filter = bitsets.get(yItem);
                if (null == filter) {
                    continue;
                }
                yClauseSlotIndexes.put(yItem, yIndexedClauses.size());
                yIndexedClauses.add(yItem);
            }
        }

        this.xHasMatchAllClause = xMatchAll;
        this.yHasMatchAllClause = yMatchAll;

        // Only indexed slots count here; match-all items share the total cells and need no
        // per-slot storage.
        final int xIndexCount = xIndexedClauses.size();
        final int yIndexCount = yIndexedClauses.size();

        xIssueDocIdFlagIndex = new int[xIndexCount];
        yIssueDocIdFlagIndex = new int[yIndexCount];

        // Each X slot stores the position of its bitset among the distinct ones, so
        // computeSlotFlags can read the per-document bits directly.
        for (int i = 0; i < xIndexedClauses.size(); ++i) {
            final XI xItem = xIndexedClauses.get(i);
            final ImmutableBitset bitset = bitsets.get(xItem);
            Integer issueDocIdFlagIndex = -1;
            if (null != bitset) {
                issueDocIdFlagIndex = issueDocIdSetsIndex.get(bitset);
            }
            assert null != issueDocIdFlagIndex : xItem;
            xIssueDocIdFlagIndex[i] = issueDocIdFlagIndex;
        }

        for (int i = 0; i < yIndexedClauses.size(); ++i) {
            final YI yItem = yIndexedClauses.get(i);
            final ImmutableBitset bitset = bitsets.get(yItem);
            Integer issueDocIdFlagIndex = -1;
            if (null != bitset) {
                issueDocIdFlagIndex = issueDocIdSetsIndex.get(bitset);
            }
            assert null != issueDocIdFlagIndex : yItem;
            yIssueDocIdFlagIndex[i] = issueDocIdFlagIndex;
        }

        // Scratch flags, one bit per indexed slot, overwritten for every document.
        xSlotFlags = new BitSet(xIndexCount);
        ySlotFlags = new BitSet(yIndexCount);

        noneIndexTallies = new double[yIndexCount] @Nullable [];
        indexNoneTallies = new double[xIndexCount] @Nullable [];
        totalIndexTallies = new double[yIndexCount] @Nullable [];
        indexTotalTallies = new double[xIndexCount] @Nullable [];

        noneIndexSets = new @Nullable Set[yIndexCount];
        indexNoneSets = new @Nullable Set[xIndexCount];
        totalIndexSets = new @Nullable Set[yIndexCount];
        indexTotalSets = new @Nullable Set[xIndexCount];

        // Outer index is the Y slot and inner index the X slot; the innermost tally arrays are
        // allocated on demand by matrixTally.
        matrixTallies = new double[yIndexCount] @NonNull[xIndexCount] @Nullable [];
        matrixSets = new @Nullable Set[yIndexCount] @NonNull[xIndexCount];
    }

    /*******************************************************************************************************************
     * TallyMapper interface
     */

    @Override
    public void setNextReader(@NonNull LeafReaderContext ctx) {
        // The doc base turns leaf-local ids into the global ids that the bitsets are keyed by.
        this.docBase = ctx.docBase;
    }

    @Override
    public void clearReader() {
        this.docBase = Long.MIN_VALUE;
    }

    @Override
    public Set<double[]> getCountedTallies(int readerDocId) {

        // collect all doc matching sets for this entry
        issueDocIdBitsetFlags.clear();
        // For example, docBase 1000 and readerDocId 5 test bit 1005 of every distinct bitset.
        final long globalDocId = this.docBase + readerDocId;
        for (int i = 0; i < issueDocIdBitsets.length; ++i) {
            if (issueDocIdBitsets[i].get(globalDocId)) {
                issueDocIdBitsetFlags.set(i);
            }
        }

        // Both axes read the same per-document bits, so an item on both axes with the same bitset
        // matches on both.
        computeSlotFlags(xSlotFlags, issueDocIdBitsetFlags, xIssueDocIdFlagIndex);
        computeSlotFlags(ySlotFlags, issueDocIdBitsetFlags, yIssueDocIdFlagIndex);

        return getEntryTalliesForFlags(xSlotFlags, ySlotFlags);
    }

    /**
     * Sets bit i of slotFlags when slot i's bitset holds the document; a negative index never sets
     * a bit.
     */
    private static void computeSlotFlags(BitSet slotFlags, BitSet issueDocIdBitsetFlags, int[] issueDocIdFlagIndex) {

        // no matching bitsets means nothing matches
        slotFlags.clear();
        // A document in no bitset leaves slotFlags empty, which sends it to the none or total
        // cells.
        if (issueDocIdBitsetFlags.isEmpty()) {
            return;
        }

        for (int i = 0; i < issueDocIdFlagIndex.length; ++i) {
            final int issueDocIdIdx = issueDocIdFlagIndex[i];
            if (issueDocIdIdx >= 0 && issueDocIdBitsetFlags.get(issueDocIdIdx)) {
                slotFlags.set(i);
            }
        }
    }

    /**
     * Dispatches on the number of matched X slots (0, 1 or more), and each branch then on the
     * number of matched Y slots, so zero and single matches reuse cached sets and only multiple
     * matches build a new set.
     */
    private Set<double[]> getEntryTalliesForFlags(BitSet xFlags, BitSet yFlags) {         
        final int xCount = xFlags.cardinality();
        switch (xCount) {
        // no matching X slots
        case 0:
            // With no indexed X hit the document always counts in the X total column, and also in
            // the X none column when X has no match-all clause.
            return xHasMatchAllClause
                    ? totalFlagsSet(yFlags)
                    : noneFlagsSet(yFlags);
        // single matching X slot
        case 1:
            return singleFlagsSet(xFlags.nextSetBit(0), yFlags);
        // default multiple matches
        default:
            return multiFlagsSet(xFlags, yFlags);
        }
    }

    private Set<double[]> noneFlagsSet(BitSet yFlags) {
        // by now we know we have NO matching X clause
        final int yCount = yFlags.cardinality();
        switch (yCount) {
        // no matching Y slots
        case 0:
            return yHasMatchAllClause
                    ? noneTotalSet()
                    : noneNoneSet();
        // single matching Y slot
        case 1:
            return noneSingleSet(yFlags.nextSetBit(0));
        // default multiple matches
        default:
            return noneMultiSet(yFlags);
        }
    }

    /**
     * Neither axis matched and neither has a match-all clause: the document counts in the grand
     * total, the total column's none row, the none column's total row and the none/none cell.
     */
    private Set<double[]> noneNoneSet() {
        if (null != noneNoneSet) {
            return noneNoneSet;
        }
        return noneNoneSet = Immutable.immutableSet(
                totalTotalTally(),
                totalNoneTally(),
                noneTotalTally(),
                noneNoneTally());
    }

    private Set<double[]> noneTotalSet() {
        if (null != noneTotalSet) {
            return noneTotalSet;
        }
        return noneTotalSet = Immutable.immutableSet(
                totalTotalTally(),
                noneTotalTally());
    }

    /**
     * Cached per Y slot in noneIndexSets, so repeated hits on that slot allocate nothing after the
     * first.
     */
    private Set<double[]> noneSingleSet(int yIndex) {
        return arrayVal(noneIndexSets, yIndex,
                () -> Immutable.immutableSet(
                        totalTotalTally(),
                        totalIndexTally(yIndex),
                        noneTotalTally(),
                        noneIndexTally(yIndex)));
    }

    /**
     * For example, Y slots 1 and 3 give totalTotal, noneTotal, totalIndex(1), noneIndex(1),
     * totalIndex(3) and noneIndex(3).
     */
    private Set<double[]> noneMultiSet(BitSet yFlags) {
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
     * A match-all X clause reads the X total cells, so a document with no indexed X hit uses only
     * cells in the X total column here.
     */
    private Set<double[]> totalFlagsSet(BitSet yFlags) {
        // by now we know we have NO matching X clause
        final int yCount = yFlags.cardinality();
        switch (yCount) {
        // no matching Y slots
        case 0:
            return yHasMatchAllClause
                    ? totalTotalSet()
                    : totalNoneSet();
        // single matching Y slot
        case 1:
            return totalSingleSet(yFlags.nextSetBit(0));
        // default multiple matches
        default:
            return totalMultiSet(yFlags);
        }
    }

    private Set<double[]> totalNoneSet() {
        if (null != totalNoneSet) {
            return totalNoneSet;
        }
        return totalNoneSet = Immutable.immutableSet(totalTotalTally(), totalNoneTally());
    }

    /**
     * Both axes fall back to match-all clauses, so only the grand total cell is counted.
     */
    private Set<double[]> totalTotalSet() {
        if (null != totalTotalSet) {
            return totalTotalSet;
        }
        return totalTotalSet = Immutable.immutableSet(totalTotalTally());
    }

    private Set<double[]> totalSingleSet(int yIndex) {
        return arrayVal(totalIndexSets, yIndex,
                () -> Immutable.immutableSet(totalTotalTally(), totalIndexTally(yIndex)));
    }

    /**
     * Same shape as noneMultiSet but without any X none cells.
     */
    private Set<double[]> totalMultiSet(BitSet yFlags) {
        final List<double[]> list = list();
        list.clear();
        list.add(totalTotalTally());
        for (int yIndex = yFlags.nextSetBit(0); yIndex >= 0; yIndex = yFlags.nextSetBit(yIndex + 1)) {
            list.add(totalIndexTally(yIndex));
        }
        return set(list);
    }

    private Set<double[]> singleFlagsSet(int xIndex, BitSet yFlags) {
        // by now we know we have a single matching X clause
        final int yCount = yFlags.cardinality();
        switch (yCount) {
        // no matching Y slots
        case 0:
            return yHasMatchAllClause
                    ? singleTotalSet(xIndex)
                    : singleNoneSet(xIndex);
        // single matching Y slot
        case 1:
            return singleSingleSet(xIndex, yFlags.nextSetBit(0));
        // default multiple matches
        default:
            return singleMultiSet(xIndex, yFlags);
        }
    }

    /**
     * Cached per X slot; the Y none row is used because Y has no match-all clause.
     */
    private Set<double[]> singleNoneSet(int xIndex) {
        return arrayVal(indexNoneSets, xIndex,
                () -> Immutable.immutableSet(
                        totalTotalTally(),
                        totalNoneTally(),
                        indexTotalTally(xIndex),
                        indexNoneTally(xIndex)));
    }

    private Set<double[]> singleTotalSet(int xIndex) {
        return arrayVal(indexTotalSets, xIndex,
                () -> Immutable.immutableSet(totalTotalTally(), indexTotalTally(xIndex)));
    }

    /**
     * Cached per (Y slot, X slot) pair, so the common case of one hit on each axis allocates no
     * new set after the first time.
     */
    private Set<double[]> singleSingleSet(int xIndex, int yIndex) {
        return arrayVal(matrixSets[yIndex], xIndex,
                () -> Immutable.immutableSet(
                        totalTotalTally(),
                        totalIndexTally(yIndex),
                        indexTotalTally(xIndex),
                        matrixTally(xIndex, yIndex)));
    }

    /**
     * For example, X slot 0 with Y slots 1 and 2 gives totalTotal, indexTotal(0), totalIndex(1),
     * matrix(0,1), totalIndex(2) and matrix(0,2), six arrays in all.
     */
    private Set<double[]> singleMultiSet(int xIndex, BitSet yFlags) {
        final List<double[]> list = list();
        list.add(totalTotalTally());
        list.add(indexTotalTally(xIndex));
        for (int yIndex = yFlags.nextSetBit(0); yIndex >= 0; yIndex = yFlags.nextSetBit(yIndex + 1)) {
            list.add(totalIndexTally(yIndex));
            list.add(matrixTally(xIndex, yIndex));
        }
        return set(list);
    }

    private Set<double[]> multiFlagsSet(BitSet xFlags, BitSet yFlags) {

        // multiple X flags
        final int yCount = yFlags.cardinality();
        switch (yCount) {
        // no matching Y slots
        case 0:
            return yHasMatchAllClause
                    ? multiTotalSet(xFlags)
                    : multiNoneSet(xFlags);
        // single matching Y slot
        case 1:
            return multiSingleSet(xFlags, yFlags.nextSetBit(0));
        // default multiple matches
        default:
            return multiMultiSet(xFlags, yFlags);
        }
    }

    /**
     * Every matched X slot gets both its total-row cell and its none-row cell.
     */
    private Set<double[]> multiNoneSet(BitSet xFlags) {
        final List<double[]> list = list();
        list.add(totalTotalTally());
        list.add(totalNoneTally());
        for (int xIndex = xFlags.nextSetBit(0); xIndex >= 0; xIndex = xFlags.nextSetBit(xIndex + 1)) {
            list.add(indexTotalTally(xIndex));
            list.add(indexNoneTally(xIndex));
        }
        return set(list);
    }

    private Set<double[]> multiTotalSet(BitSet xFlags) {
        final List<double[]> list = list();
        list.add(totalTotalTally());
        for (int xIndex = xFlags.nextSetBit(0); xIndex >= 0; xIndex = xFlags.nextSetBit(xIndex + 1)) {
            list.add(indexTotalTally(xIndex));
        }
        return set(list);
    }

    /**
     * Each matched X slot adds its total-row cell and its matrix cell in the single Y row.
     */
    private Set<double[]> multiSingleSet(BitSet xFlags, int yIndex) {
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
     * Every matched X and Y pair gets its matrix cell; for example, X {0,1} and Y {0,1} give 1 + 2
     * + 4 + 2 = 9 arrays.
     */
    private Set<double[]> multiMultiSet(BitSet xFlags, BitSet yFlags) {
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

    /*******************************************************************************************************************
     * matrix cells allocations
     */

    private double[] noneNoneTally() {
        // Allocated through newTally only on first use, so a null field means no document reached
        // that cell; getColumns, getRows and getItems rely on this.
        if (null != noneNoneTally) {
            return noneNoneTally;
        }
        return noneNoneTally = newTally();
    }

    private double[] noneTotalTally() {
        if (null != noneTotalTally) {
            return noneTotalTally;
        }
        return noneTotalTally = newTally();
    }

    private double[] noneIndexTally(int yIndex) {
        return arrayTally(noneIndexTallies, yIndex);
    }

    private double[] totalNoneTally() {
        if (null != totalNoneTally) {
            return totalNoneTally;
        }
        return totalNoneTally = newTally();
    }

    /**
     * Every result set includes this cell, so it is non-null after the first counted document;
     * getColumns and getRows read null here as nothing counted.
     */
    private double[] totalTotalTally() {
        if (null != totalTotalTally) {
            return totalTotalTally;
        }
        return totalTotalTally = newTally();
    }

    private double[] totalIndexTally(int yIndex) {
        return arrayTally(totalIndexTallies, yIndex);
    }

    private double[] indexNoneTally(int xIndex) {
        return arrayTally(indexNoneTallies, xIndex);
    }

    private double[] indexTotalTally(int xIndex) {
        return arrayTally(indexTotalTallies, xIndex);
    }

    /**
     * The outer array is chosen by Y slot and the cell by X slot, matching the layout of
     * matrixTallies.
     */
    private double[] matrixTally(int xIndex, int yIndex) {
        return arrayTally(matrixTallies[yIndex], xIndex);
    }

    /**
     * Lazily fills one slot of a per-slot array and returns the same array on later calls for that
     * index.
     */
    private double[] arrayTally(final double[] @Nullable [] array, final int index) {
        final double[] set = array[index];
        if (null != set) {
            return set;
        }
        return array[index] = newTally();
    }

    /**
     * Same lazy fill for cached sets; the factory runs at most once per non-null result.
     */
    private static <T> T arrayVal(final @Nullable T[] array, final int index, Supplier<@NonNull T> factory) {
        @Nullable
        final T set = array[index];
        if (null != set) {
            return set;
        }
        return array[index] = factory.get();
    }

    /*******************************************************************************************************************
     * immutable sets for return
     */

    private List<double[]> list() {
        // Clears the shared scratch list before handing it out, so each builder starts empty.
        final List<double[]> list = cachedList;
        list.clear();
        return list;
    }

    /**
     * HashSet on arrays uses array identity, so the assertion checks that no tally array was added
     * twice; each call returns a fresh mutable set.
     */
    private static Set<double[]> set(final List<double[]> list) {
        final Set<double[]> set = new HashSet<>(list);
        assert set.size() == list.size() : list;
        return set;
    }

    @Override
    public final List<@NonNull AxisItem<X>> getColumns() {
        // Nothing counted yet means no columns at all, not even the total.
        if (null == totalTotalTally) {
            return Collections.emptyList();
        }
        return getItems(xClauseItems, xNoneItem, xClauseSlotIndexes, indexTotalTallies, totalTotalTally,
                noneTotalTally);
    }

    @Override
    public final List<@NonNull AxisItem<Y>> getRows() {
        if (null == totalTotalTally) {
            return Collections.emptyList();
        }
        return getItems(yClauseItems, yNoneItem, yClauseSlotIndexes, totalIndexTallies, totalTotalTally,
                totalNoneTally);
    }

    private static <T> List<@NonNull AxisItem<T>> getItems(final List<@NonNull ? extends AxisItem<T>> axisClauseItems,
            final @Nullable AxisItem<T> axisNoneItem,
            final Map<? extends AxisItem<T>, Integer> axisClauseSlotIndexes,
            final double[] @Nullable [] axisIndexTallies, final double @Nullable [] axisTotalTally,
            final double @Nullable [] axisNoneTally) {
        final List<@NonNull AxisItem<T>> items = new ArrayList<>();
        for (final AxisItem<T> item : axisClauseItems) {
            final Integer clauseIndex = axisClauseSlotIndexes.get(item);
            // An item is listed only if it has a slot and its cell exists: a match-all item (slot
            // -1) depends on the total cell, an indexed item on its own per-slot cell.
            if (null == clauseIndex
                    || null == (clauseIndex < 0 ? axisTotalTally : axisIndexTallies[clauseIndex])) {
                continue;
            }
            items.add(item);
        }
        // The none item is listed only when both the item and its tally exist.
        if (null != axisNoneTally && null != axisNoneItem) {
            items.add(axisNoneItem);
        }
        // The total item is always appended last, after any none item.
        items.add(AxisItem.total());
        return Immutable.immutableListCopy(items);
    }

    @Override
    public final boolean hasRowsOverlap() {
        return false;
    }

    @Override
    public Optional<double[]> getTally(AxisItem<X> x, AxisItem<Y> y) {
        return Optional.ofNullable(getItemsTally(x, y));
    }

    private double @Nullable [] getItemsTally(AxisItem<X> x, AxisItem<Y> y) {
        // The total item is compared by identity with the shared instance; other items are
        // compared with equals.
        if (x == (TotalItem) AxisItem.total()) {

            if (y == (TotalItem) AxisItem.total()) {
                return totalTotalTally;
            }

            if (y.equals(yNoneItem)) {
                return totalNoneTally;
            }

            assert yClauseItems.contains(y) : y;
            // Resolves a Y clause item in the X total column: the grand total for a match-all
            // item, else its per-slot cell.
            return getIndexedCell(y, yClauseSlotIndexes, totalIndexTallies, totalTotalTally);
            
        } // {x == AxisItem.total()}

        if (x.equals(xNoneItem)) {

            if (y == (TotalItem) AxisItem.total()) {
                return noneTotalTally;
            }

            if (y.equals(yNoneItem)) {
                return noneNoneTally;
            }

            assert yClauseItems.contains(y) : y;
            // Same lookup in the X none column, where a match-all Y item reads the none/total
            // cell.
            return getIndexedCell(y, yClauseSlotIndexes, noneIndexTallies, noneTotalTally);

        } // {x.equals(xNoneItem)}

        assert xClauseItems.contains(x) : x + " @ " + xClauseItems;

        if (y == (TotalItem) AxisItem.total()) {
            return getIndexedCell(x, xClauseSlotIndexes, indexTotalTallies, totalTotalTally);
        }

        if (y.equals(yNoneItem)) {
            return getIndexedCell(x, xClauseSlotIndexes, indexNoneTallies, totalNoneTally);
        }

        assert yClauseItems.contains(y) : y;

        // Both items are clause items here, so both slot maps decide the cell.
        final Integer xOptIndex = xClauseSlotIndexes.get(x);
        final Integer yOptIndex = yClauseSlotIndexes.get(y);

        // Items dropped in the constructor have no slot and give an empty result.
        if (null == xOptIndex || null == yOptIndex) {
            return null;            
        }

        // A match-all clause on either axis reads that axis's total cells; for example, match-all
        // X with Y slot 2 returns totalIndexTallies[2].
        final int xIndex = xOptIndex;
        final int yIndex = yOptIndex;

        // negative slot index marks a match-all clause
        if (xIndex < 0) {
            if (yIndex < 0) {
                return totalTotalTally;
            }
            return totalIndexTallies[yIndex];
        }

        if (yIndex < 0) {
            return indexTotalTallies[xIndex];
        }

        // The matrix is indexed by Y slot first, then X slot.
        return matrixTallies[yIndex][xIndex];
    }

    private static <I, T> @Nullable T getIndexedCell(final I clauseItem,
            final Map<? extends I, @NonNull Integer> clauseSlotIndexes, final T[] indexedCells,
            final @Nullable T totalCell) {
        // Returns null for an item without a slot, the total cell for a match-all item (-1), and
        // otherwise the cell at its slot, which may still be null.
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
