/*
 * Counts issues into a two-dimensional grid of tallies: columns come from filter clauses, each
 * backed by a bitset of matching global document ids, and rows come from the terms one Lucene
 * field holds for each document. The caller calls setNextReader for each index segment, then
 * getCountedTallies for each document, and increments every double array in the returned set.
 * Tally arrays are made lazily and kept in per-column maps keyed by row item, so getColumns,
 * getRows and getTally later report only cells that were ever hit. Returned sets are cached where
 * the column and value combination repeats.
 */
package com.ixderix.rf.collect.twod;

import static com.ixderix.rf.util.Immutable.immutableListCopy;
import static com.ixderix.rf.util.Immutable.immutableSet;
import static com.ixderix.rf.util.Utils.ifEmptyGet;
import static com.ixderix.rf.util.Utils.nnr;
import static com.ixderix.rf.util.Utils.toImmutableMap;
import static org.eclipse.jdt.annotation.DefaultLocation.PARAMETER;
import static org.eclipse.jdt.annotation.DefaultLocation.RETURN_TYPE;

import com.ixderix.rf.collect.common.TallyKey;
import com.ixderix.rf.collect.common.TallyLimitExceededException;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.tally.AbstractIssueTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.axis.ClausesStatAxis;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.terms.StatValues;
import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Every set handed out for a counted document contains totalTotalTally, so a null totalTotalTally
 * means no document was counted yet.
 */
@NonNullByDefault
final class MixedClauseTermsAxesIssueTallyMapper<X, Y> extends AbstractIssueTallyMapper implements TwoAxesTallyMapper<X, Y> {

	// X axis
	private final List<? extends AxisItem<X>> xClauseItems;
	/**
	 * Column for documents matched by no clause; may be null, in which case none tallies are still
	 * kept but never reported.
	 */
	private final @Nullable AxisItem<X> xNoneItem;
	/**
	 * Only clause items that have an entry in the constructor's bitset map appear here.
	 */
	private final Map<AxisItem<X>, ImmutableBitset> clauseBitsets;
	/**
	 * Slot -1 marks a clause with an empty filter, which matches every document and so reads the
	 * total cell; clauses missing from clauseBitsets have no entry.
	 */
	private final Map<AxisItem<X>, Integer> xClauseSlotIndexes;
	/**
	 * When true, documents matching no bitset are counted only in the total column, not in the
	 * none column.
	 */
	private final boolean hasMatchAllClause;

	// cursor
	private long docBase = Long.MIN_VALUE;

	// cached local values
	private final ImmutableBitset[] bitsets;
	/**
	 * Reused for every document to avoid allocating; its bit i is set when bitsets[i] contains the
	 * current document.
	 */
	private final BitSet cachedFlags;

	// Y axis
	private final IssueTermsStatAxis<Y> yAxis;
	private final RelevantTermsReader yReader;
	private final StatTermsMapper<Y> yMapper;
	/**
	 * Only an OptionsStatAxis row axis is bounded by axisItemsLimit in yValueItem.
	 */
	private final boolean yAxisLimits;
	/**
	 * Memoizes the row item for each raw value, including null and values with no item (empty
	 * Optional).
	 */
	private final Map<@Nullable Y, Optional<AxisItem<Y>>> yValueItems = new HashMap<>();

	// base tallies
	private double@Nullable [] totalTotalTally;
	/**
	 * Keyed by row item, with AxisItem.total() holding the same array as totalTotalTally.
	 */
	private final Map<AxisItem<Y>, double[]> totalItemTallies;
	/**
	 * Cached immutable result sets for a single row item; the AxisItem.total() key holds the set
	 * used when a document has no value.
	 */
	private final Map<AxisItem<Y>, Set<double[]>> totalItemSets;
	/**
	 * Cached result sets keyed by a single raw value, so repeated values skip the item lookup.
	 */
	private final Map<@Nullable Y, Set<double[]>> totalValueSets;

	private double@Nullable [] noneTotalTally;
	private final Map<AxisItem<Y>, double[]> noneItemTallies;
	private final Map<AxisItem<Y>, Set<double[]>> noneItemSets;
	private final Map<@Nullable Y, Set<double[]>> noneValueSets;

	/**
	 * Per-slot counterparts of the total and none fields; each array is sized to the number of
	 * distinct bitsets and its entries are created on first use.
	 */
	private final double[]@Nullable [] indexTotalTallies;
	private final @Nullable Map<AxisItem<Y>, double[]>[] indexItemTallies;
	private final @Nullable Map<AxisItem<Y>, Set<double[]>>[] indexItemSets;
	private final @Nullable Map<@Nullable Y, Set<double[]>>[] indexValueSets;

	/**
	 * Set once a document lands in two or more slots at once, meaning column sums can exceed the
	 * total.
	 */
	private boolean foundColumnsOverlap = false;

	/**
	 * Reused scratch list; its contents are only valid until the next call to list().
	 */
	private final List<double[]> cachedList = new ArrayList<>();

	public <XI extends AxisItem<X>> MixedClauseTermsAxesIssueTallyMapper(TallySource tallySource,
			ClausesStatAxis<X, XI> clauseAxis,
			Function<@NonNull XI, @NonNull QuickFilterClause> xClauseFiltersFunc,
			Map<AxisItem<?>, ImmutableBitset> bitsets,
			IssueTermsStatAxis<Y> termsAxis,
			LuceneReaderHelper luceneHelper,
			PluginConfigHelper configHelper) {
		super(tallySource, configHelper);
		this.xClauseItems = clauseAxis.getOrderedClauseItems();
		this.xNoneItem = clauseAxis.optNoneItem().orElse(null);
		// Keeps each clause item with its bitset; clause items without a bitset are dropped here
		// and get no slot.
		this.clauseBitsets = xClauseItems.stream()
				.filter(bitsets::containsKey)
				.collect(toImmutableMap(nnr(bitsets::get)));

		// Slots are the distinct bitsets, so clauses sharing one bitset are tested once per
		// document and share one set of tallies.
		this.bitsets =  clauseBitsets.values().stream()
				.distinct()
				.toArray(ImmutableBitset[]::new);

		this.xClauseSlotIndexes = new HashMap<>();
		boolean matchAll = false;
		for (XI clauseItem : clauseAxis.getOrderedClauseItems()) {
			var filterClause = xClauseFiltersFunc.apply(clauseItem);
			// An empty filter matches everything, so it gets no bitset slot and is served from the
			// total tallies instead.
			if (filterClause.isEmpty()) {
				xClauseSlotIndexes.put(clauseItem, -1);
				matchAll = true;
				continue;
			}
			var clauseBitset = clauseBitsets.get(clauseItem);
			if (null == clauseBitset)
				continue;
			// Finds the slot by identity; a clause item whose bitset is the same instance as an
			// earlier one gets the same index.
			for (int i = 0; i < this.bitsets.length; ++i) {
				if (clauseBitset == this.bitsets[i]) {
					this.xClauseSlotIndexes.put(clauseItem, i);
					break;
				}
			}
		}
		this.hasMatchAllClause = matchAll;

		final int bitsetsCount = this.bitsets.length;
		this.cachedFlags = new BitSet(bitsetsCount);

		this.yAxis = termsAxis;
		this.yReader = termsAxis.getTermsReader(luceneHelper);
		this.yMapper = termsAxis.getTermsMapper(luceneHelper);
		this.yAxisLimits = this.yAxis instanceof OptionsStatAxis;

		this.totalValueSets = new HashMap<>();
		this.noneValueSets = new HashMap<>();
		this.totalItemSets = new HashMap<>();
		this.noneItemSets = new HashMap<>();
		this.totalItemTallies = new HashMap<>();
		this.noneItemTallies = new HashMap<>();
		this.indexTotalTallies = new double[bitsetsCount][];
		this.indexValueSets = new @Nullable Map[bitsetsCount];
		this.indexItemSets = new @Nullable Map[bitsetsCount];
		this.indexItemTallies = new @Nullable Map[bitsetsCount];
	}

	@Override
	public void setNextReader(LeafReaderContext ctx) {
		// Must be called before getCountedTallies for a segment, since readerDocId is shifted by
		// this base to index the global bitsets.
		this.docBase = ctx.docBase;
		this.yReader.setNextReader(ctx);
	}

	@Override
	public void clearReader() {
		this.docBase = Long.MIN_VALUE;
		this.yReader.clearReader();
	}

	@Override
	public Set<double[]> getCountedTallies(int readerDocId) throws IOException {
		// Once the limit is hit all caches are cleared, and counting stops for good.
		if (wasTallyLimitExceeded()) {
			return Collections.emptySet();
		}
		final var globalDocId = this.docBase + readerDocId;
		var slotFlags = this.cachedFlags;
		slotFlags.clear();
		for (int i = 0; i < this.bitsets.length; ++i) {
			if (this.bitsets[i].get(globalDocId)) {
				slotFlags.set(i);
			}
		}
		var terms = this.yReader.getTerms(readerDocId);
		// A null terms result is treated as irrelevant, an empty StatValues as no value.
		StatValues<Y> yValues = null == terms ? null : this.yMapper.mapIssueFieldTerms(terms);
		// no clause matched, exactly one clause matched, or overlapping clauses
		switch (slotFlags.cardinality()) {
		case 0:
			// Example: with slots A and B and a document in neither, the set is {total/total,
			// total/item} plus none/total and none/item unless a match-all clause exists.
			return this.hasMatchAllClause ? totalValuesSet(yValues) : noneValuesSet(yValues);
		case 1:
			// Exactly one slot: nextSetBit(0) gives that slot's index.
			return indexValuesSet(slotFlags.nextSetBit(0), yValues);
		default:
			this.foundColumnsOverlap = true;
			// Overlaps are not cached because each combination of flags would need its own key.
			return flagsValuesSet(slotFlags, yValues);
		}
	}

	private Set<double[]> totalValuesSet(@Nullable StatValues<Y> values) {
		if (null == values)
			return totalIrrelevantSet();
		if (values.isEmpty())
			return totalNoValueSet();
		if (values.isUnique())
			return totalValueSet(values.unique());
		// Several values: total/total once, plus total/item for each value that maps to a row
		// item.
		var list = list();
		list.add(totalTotalTally());
		for (var y : values)
			yValueItem(y).ifPresent(yItem -> list.add(this.totalItemTally(yItem)));
		// A fresh HashSet is returned because the scratch list is reused on the next call.
		return set(list);
	}

	private Set<double[]> totalValueSet(@Nullable Y value) {
		// Memoizes per value; a value with no row item falls back to the total-row set only.
		return this.totalValueSets.computeIfAbsent(value, v ->
			ifEmptyGet(this.yValueItem(v)
					.map(this::totalItemSet),
		this::totalNoValueSet));
	}

	private Set<double[]> totalIrrelevantSet() {
		// Uses the axis's irrelevant row when it has one, else counts the document only in the
		// total row.
		return ifEmptyGet(this.yAxis.getIrrelevantAxisItem()
				.map(this::totalItemSet),
		this::totalNoValueSet);
	}

	private Set<double[]> totalNoValueSet() {
		// AxisItem.total() as key stores the set holding just the total row of this column.
		return this.totalItemSets.computeIfAbsent(AxisItem.total(), t ->
			immutableSet(this.totalTotalTally())
		);
	}

	private Set<double[]> totalItemSet(AxisItem<Y> yItem) {
		return this.totalItemSets.computeIfAbsent(yItem, t ->
			immutableSet(this.totalTotalTally(), this.totalItemTally(yItem))
		);
	}

	private Set<double[]> noneValuesSet(@Nullable StatValues<Y> values) {
		if (null == values)
			return noneIrrelevantSet();
		if (values.isEmpty())
			return noneNoValueSet();
		if (values.isUnique())
			return noneValueSet(values.unique());
		var list = list();
		list.add(this.totalTotalTally());
		list.add(this.noneTotalTally());
		for (var y : values)
			yValueItem(y).ifPresent(yItem -> {
				list.add(this.totalItemTally(yItem));
				list.add(this.noneItemTally(yItem));
			});
		return set(list);
	}

	private Set<double[]> noneValueSet(@Nullable Y value) {
		return this.noneValueSets.computeIfAbsent(value, v ->
			ifEmptyGet(this.yValueItem(v)
					.map(this::noneItemSet),
		this::noneNoValueSet));
	}

	private Set<double[]> noneIrrelevantSet() {
		return ifEmptyGet(this.yAxis.getIrrelevantAxisItem()
				.map(this::noneItemSet),
		this::noneNoValueSet);
	}

	private Set<double[]> noneNoValueSet() {
		return this.noneItemSets.computeIfAbsent(AxisItem.total(), t ->
			immutableSet(this.totalTotalTally(), this.noneTotalTally())
		);
	}

	private Set<double[]> noneItemSet(AxisItem<Y> yItem) {
		// Four cells: the grand total, the none column total, and the item row in both the total
		// and none columns.
		return this.noneItemSets.computeIfAbsent(yItem, t ->
			immutableSet(this.totalTotalTally(), this.noneTotalTally(), this.totalItemTally(yItem), this.noneItemTally(yItem))
		);
	}

	private Set<double[]> indexValuesSet(int index, @Nullable StatValues<Y> values) {
		if (null == values)
			return indexIrrelevantSet(index);
		if (values.isEmpty())
			return indexNoValueSet(index);
		if (values.isUnique())
			return indexValueSet(index, values.unique());
		var list = this.list();
		for (var y : values)
			this.yValueItem(y).ifPresent(yItem -> {
				list.add(this.totalItemTally(yItem));
				list.add(this.indexItemTally(index, yItem));
			});
		// If no value maps to a row item the list is still empty here, so the shared no-value set
		// is used; total cells are added after this check so it can work.
		if (list.isEmpty())
			return indexNoValueSet(index);
		list.add(this.totalTotalTally());
		list.add(this.indexTotalTally(index));
		return set(list);
	}

	private Set<double[]> indexValueSet(int index, @Nullable Y value) {
		// map() creates this slot's cache map on first use.
		return map(index, this.indexValueSets).computeIfAbsent(value, v ->
			ifEmptyGet(this.yValueItem(v)
					.map(yItem -> this.indexItemSet(index, yItem)),
		() -> this.indexNoValueSet(index)));
	}

	private Set<double[]> indexIrrelevantSet(int index) {
		return ifEmptyGet(this.yAxis.getIrrelevantAxisItem()
				.map(yItem -> this.indexItemSet(index, yItem)),
		() -> this.indexNoValueSet(index));
	}

	private Set<double[]> indexNoValueSet(int index) {
		return map(index, this.indexItemSets).computeIfAbsent(AxisItem.total(), t ->
			immutableSet(this.totalTotalTally(), this.indexTotalTally(index))
		);
	}

	private Set<double[]> indexItemSet(int index, AxisItem<Y> yItem) {
		return map(index, this.indexItemSets).computeIfAbsent(yItem, t ->
			immutableSet(this.totalTotalTally(), this.indexTotalTally(index), this.totalItemTally(yItem), this.indexItemTally(index, yItem))
		);
	}

	private Set<double[]> flagsValuesSet(BitSet flags, @Nullable StatValues<Y> values) {
		if (null == values)
			return flagsIrrelevantSet(flags);
		if (values.isEmpty())
			return flagsNoValuesSet(flags);
		if (values.isUnique())
			return flagsValueSet(flags, values.unique());
		var list = list();
		list.add(totalTotalTally());
		// Adds each matched slot's column total; the row loop below repeats the walk per item.
		for (int index = flags.nextSetBit(0); index >= 0; index = flags.nextSetBit(index+1))
			list.add(this.indexTotalTally(index));
		for (var y : values)
			yValueItem(y).ifPresent(yItem -> {
				list.add(this.totalItemTally(yItem));
				for (int index = flags.nextSetBit(0); index >= 0; index = flags.nextSetBit(index+1))
					list.add(this.indexItemTally(index, yItem));
			});
		return set(list);
	}

	/**
	 * Not memoized by value, since the result depends on the current flags.
	 */
	private Set<double[]> flagsValueSet(BitSet flags, @Nullable Y value) {
		return ifEmptyGet(this.yValueItem(value)
				.map(yItem -> this.flagsItemSet(flags, yItem)),
		() -> this.flagsNoValuesSet(flags));
	}

	private Set<double[]> flagsIrrelevantSet(BitSet flags) {
		return ifEmptyGet(this.yAxis.getIrrelevantAxisItem()
				.map(yItem -> this.flagsItemSet(flags, yItem)),
		() -> this.flagsNoValuesSet(flags));
	}

	private Set<double[]> flagsNoValuesSet(BitSet flags) {
		// Each matched slot's total plus the grand total, e.g. flags {0,2} give three arrays.
		var list = this.list();
		list.add(this.totalTotalTally());
		for (int index = flags.nextSetBit(0); index >= 0; index = flags.nextSetBit(index+1))
			list.add(this.indexTotalTally(index));
		return set(list);
	}

	private Set<double[]> flagsItemSet(BitSet flags, AxisItem<Y> yItem) {
		var list = this.list();
		list.add(this.totalTotalTally());
		list.add(this.totalItemTally(yItem));
		for (int index = flags.nextSetBit(0); index >= 0; index = flags.nextSetBit(index+1)) {
			list.add(this.indexTotalTally(index));
			list.add(this.indexItemTally(index, yItem));
		}
		return set(list);
	}

	private double[] totalTotalTally() {
		if (null != this.totalTotalTally)
			return this.totalTotalTally;
		// Stored in totalItemTallies under AxisItem.total(), so getTally with the total row reads
		// the same array.
		return this.totalTotalTally = this.totalItemTally(AxisItem.total());
	}

	private double[] totalItemTally(AxisItem<Y> yItem) {
		return this.totalItemTallies.computeIfAbsent(yItem, v ->
			newTally());
	}

	private double[] noneTotalTally() {
		if (null != this.noneTotalTally)
			return this.noneTotalTally;
		return this.noneTotalTally = this.noneItemTally(AxisItem.total());
	}

	private double[] noneItemTally(AxisItem<Y> yItem) {
		return this.noneItemTallies.computeIfAbsent(yItem, v ->
			newTally());
	}

	private double[] indexTotalTally(int index) {
		var tally = this.indexTotalTallies[index];
		if (null != tally)
			return tally;
		// Cached in the array so the hot path skips a map lookup; the same array sits in the slot
		// map under AxisItem.total().
		return this.indexTotalTallies[index] = this.indexItemTally(index, AxisItem.total());
	}

	private double[] indexItemTally(int index, AxisItem<Y> yItem) {
		return map(index, this.indexItemTallies)
				.computeIfAbsent(yItem, v -> newTally());
	}

	@NonNullByDefault({PARAMETER, RETURN_TYPE})
	private Optional<AxisItem<Y>> yValueItem(@Nullable Y value) {
		return this.yValueItems.computeIfAbsent(value, v -> {
			// The size counts all memoized values, including those with no item; e.g. with a limit
			// of 3, a fourth distinct value throws while three are already cached.
			if (this.yAxisLimits && this.yValueItems.size() >= this.axisItemsLimit)
				throw TallyLimitExceededException.rows(this.axisItemsLimit);
			// A null value maps to the axis's empty-term item.
			return null == v ? this.yAxis.getEmptyTermAxisItem() : this.yAxis.getValueAxisItem(v);
		});
	}

	@Override
	protected void tallyLimitExceeded(TallyKey key, int value) {
		super.tallyLimitExceeded(key, value);
		// cleanup memory
		this.yValueItems.clear();
		this.totalTotalTally = null;
		this.totalItemTallies.clear();
		this.totalItemSets.clear();
		this.totalValueSets.clear();
		this.noneTotalTally = null;
		this.noneItemTallies.clear();
		this.noneItemSets.clear();
		this.noneValueSets.clear();
		Arrays.fill(this.indexTotalTallies, null);
		Arrays.fill(this.indexItemTallies, null);
		Arrays.fill(this.indexItemSets, null);
		Arrays.fill(this.indexValueSets, null);
	}

	private List<double[]> list() {
		var list = this.cachedList;
		list.clear();
		return list;
	}

	private static Set<double[]> set(List<double[]> list) {
		var set = new HashSet<>(list);
		// Tally arrays compare by identity, so a duplicate here means the same cell was added
		// twice and would be counted twice through the list but once through the set.
		assert set.size() == list.size() : list;
		return set;
	}

	private static<K, V> Map<K, V> map(int index, @Nullable Map<K, V>[] array) {
		var map = array[index];
		if (null != map)
			return map;
		// Fills the slot lazily, so untouched slots stay null.
		return array[index] = new HashMap<>();
	}

	@Override
	public final List<@NonNull AxisItem<X>> getColumns() {
		// Empty when nothing was counted, as totalTotalTally is created for every counted
		// document.
		if (wasTallyLimitExceeded() || null == this.totalTotalTally)
			return Collections.emptyList();
		List<@NonNull AxisItem<X>> items = new ArrayList<>();
		for (var item : xClauseItems) {
			final var clauseIndex = xClauseSlotIndexes.get(item);
			// A clause is listed only if its slot was hit, or if it is match-all; clause items
			// without a slot are skipped.
			if (null == clauseIndex || null == (clauseIndex < 0 ? totalTotalTally : this.indexTotalTallies[clauseIndex]))
				continue;
			items.add(item);
		}
		// The none column appears only if some document matched no clause while no match-all
		// clause existed.
		if (null != noneTotalTally && null != xNoneItem)
			items.add(xNoneItem);
		items.add(AxisItem.total());
		return immutableListCopy(items);
	}
	
	@Override
	public boolean hasColumnsOverlap() {
		return this.foundColumnsOverlap;
	}

	@Override
	public final List<@NonNull AxisItem<Y>> getRows() {
		if (wasTallyLimitExceeded() || null == this.totalTotalTally)
			return Collections.emptyList();
		List<@NonNull AxisItem<Y>> items = new ArrayList<>();
		// Rows follow the mapper's value order; values with no row item are skipped.
		for (var value : yMapper.getMappedValues()) {
			this.yValueItem(value).ifPresent(items::add);
		}
		// The irrelevant row is listed only if some document was counted into it.
		this.yAxis.getIrrelevantAxisItem()
				.filter(this.totalItemTallies::containsKey)
				.ifPresent(items::add);
		items.add(AxisItem.total());
		return immutableListCopy(items);
	}
	
	@Override
	public Optional<double[]> getTally(AxisItem<X> x, AxisItem<Y> y) {
		return Optional.ofNullable(getItemsTally(x, y));
	}

	private double@Nullable[] getItemsTally(AxisItem<X> x, AxisItem<Y> y) {
		double@Nullable[] tally;
		// The total row key AxisItem.total() is valid for every column map, giving each column's
		// total.
		if (x.equals(AxisItem.total()))
			tally = this.totalItemTallies.get(y);
		else if (x.equals(this.xNoneItem))
			tally = this.noneItemTallies.get(y);
		else {
			assert this.xClauseItems.contains(x) : x + " @ " + this.xClauseItems;
			Map<AxisItem<Y>, double[]> map = getClauseCell(x, this.indexItemTallies, this.totalItemTallies);
			// A slot that was never hit has a null map, so the result is empty.
			tally = null != map ? map.get(y) : null;
		}
		return tally;
	}

	// a negative slot index marks a match-all clause, which shares the total cell
	@Nullable
	private Map<AxisItem<Y>, double[]> getClauseCell(AxisItem<X> clauseItem,
			Map<AxisItem<Y>, double[]>[] xClausesTallies, Map<AxisItem<Y>, double[]> totalClauseMap) {
		final var clauseIndex = this.xClauseSlotIndexes.get(clauseItem);
		return null == clauseIndex ? null
				: clauseIndex < 0 ? totalClauseMap : xClausesTallies[clauseIndex];
	}

}
