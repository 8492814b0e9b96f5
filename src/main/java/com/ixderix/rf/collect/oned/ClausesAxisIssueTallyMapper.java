/*
 * Decides, for each issue document, which per-clause tally arrays it is counted into, by testing
 * its global document id against one precomputed bitset per distinct clause. The constructor maps
 * each clause item, the optional none item and the total item to a supplier that reads a lazily
 * created tally field. setNextReader must come before getCountedTallies, because the global id is
 * docBase plus the reader-local id. A document matching no bitset goes to none plus total, or to
 * total alone. One match goes to a cached pair of that clause's tally and total, and several
 * matches to a fresh set that also flags overlap.
 */
package com.ixderix.rf.collect.oned;

import com.ixderix.rf.collect.tally.AbstractIssueTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.query.split.SplitClauseUnion;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class ClausesAxisIssueTallyMapper<T> extends AbstractIssueTallyMapper implements OneAxisTallyMapper<T> {

	/**
	 * Insertion order is clause items, then the none item, then the total item. The suppliers read
	 * fields at call time, so tallies created after construction are visible here.
	 */
	private final Map<AxisItem<T>, Supplier<double @Nullable []>> itemTallies;
	private final boolean loadNone;
	private final boolean hasEmptyJql;
	/**
	 * Deduplicated with equals, so clause items whose bitsets are equal share one slot index and
	 * one tally array.
	 */
	private final ImmutableBitset[] indexBitsets;
	private final BitSet bitsetFlags;
	private double @Nullable [] totalTally;
	private double @Nullable [] noneTally;
	private @Nullable Set<double[]> totalSet;
	private @Nullable Set<double[]> noneSet;
	private final double[] @Nullable [] indexTallies;
	private final @Nullable Set<double[]>[] indexSets;

	/**
	 * Reused by multiSet to avoid allocating a list for every multi-match document; only the
	 * HashSet built from it escapes.
	 */
	private final List<double[]> cachedList = new ArrayList<>();
	/**
	 * Sentinel until setNextReader supplies the segment's starting document id.
	 */
	private long docBase = Long.MIN_VALUE;
	private boolean hasOverlap = false;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <I extends AxisItem<T>> ClausesAxisIssueTallyMapper(
			TallySource tallySource,
			@SuppressWarnings("null") List<@NonNull I> clauseItems,
			@Nullable I noneItem,
			@SuppressWarnings("null") Function<@NonNull I, @NonNull QuickFilterClause> clauseFilters,
			Map<I, ImmutableBitset> clauseBitsets) {

		super(tallySource);
		loadNone = (null != noneItem);
		indexBitsets = clauseItems.stream()
				.map(clauseBitsets::get)
				.filter(Objects::nonNull)
				.distinct()
				.toArray(ImmutableBitset[]::new);
		// An empty clause stands for every issue, and its item reports the total tally.
		hasEmptyJql = clauseItems.stream()
				.map(clauseFilters)
				.anyMatch(SplitClauseUnion::isEmpty);

		int indexCount = indexBitsets.length;
		indexTallies = new double[indexCount] @Nullable [];
		indexSets = new @Nullable Set[indexCount];
		bitsetFlags = new BitSet(indexCount);
		itemTallies = new LinkedHashMap<>();

		for (I clauseItem : clauseItems) {
			Supplier<double @Nullable []> tally;
			if (clauseFilters.apply(clauseItem).isEmpty()) {
				tally = () -> totalTally;
			} else {
				ImmutableBitset bitset = clauseBitsets.get(clauseItem);
				// A non-empty clause without a bitset gets no slot; its supplier stays null, so
				// getItems leaves it out.
				if (null == bitset) {
					tally = () -> null;
				} else {
					int index = Arrays.asList(indexBitsets).indexOf(bitset);
					assert index >= 0 : clauseItem;
					tally = () -> indexTallies[index];
				}
			}
			itemTallies.put(clauseItem, tally);
		}

		if (null != noneItem) {
			itemTallies.put(noneItem, (Supplier) () -> noneTally);
		}
		itemTallies.put(AxisItem.total(), (Supplier) () -> totalTally);
	}

	@Override
	public void setNextReader(@SuppressWarnings("null") @NonNull LeafReaderContext ctx) {

		docBase = ctx.docBase;
	}

	@Override
	public void clearReader() {

		docBase = Long.MIN_VALUE;
	}

	@Override
	public Set<double[]> getCountedTallies(int readerDocId) {

		long globalDocId = docBase + readerDocId;
		// One shared BitSet is cleared and refilled on each call, so a call is not reentrant.
		BitSet flags = bitsetFlags;
		flags.clear();
		for (int i = 0; i < indexBitsets.length; i++) {
			if (indexBitsets[i].get(globalDocId)) {
				flags.set(i);
			}
		}

		switch (flags.cardinality()) {
			case 0:
				// With an empty clause present, the total already serves as that clause's count,
				// so unmatched documents skip the none tally.
				return hasEmptyJql ? totalSet() : noneSet();
			case 1:
				return singleSet(flags.nextSetBit(0));
			default:
				// Example: a document in bitsets 0 and 2 yields {total, tally0, tally2} and sets
				// the overlap flag for the rest of this mapper's life.
				hasOverlap = true;
				return multiSet(flags);
		}
	}

	private Set<double[]> totalSet() {

		if (null != totalSet) {
			return totalSet;
		}
		return totalSet = Collections.singleton(totalTally());
	}

	private Set<double[]> noneSet() {

		if (null != noneSet) {
			return noneSet;
		}
		// Without a none item, unmatched documents count only toward the total.
		return noneSet = loadNone ? Immutable.immutableSet(noneTally(), totalTally()) : totalSet();
	}

	private Set<double[]> singleSet(int index) {

		Set<double[]> set = indexSets[index];
		if (null != set) {
			return set;
		}
		return indexSets[index] = Immutable.immutableSet(bitsetTally(index), totalTally());
	}

	private Set<double[]> multiSet(BitSet flags) {

		List<double[]> list = cachedList;
		list.clear();
		list.add(totalTally());
		for (int index = flags.nextSetBit(0); index >= 0; index = flags.nextSetBit(index + 1)) {
			list.add(bitsetTally(index));
		}
		// double[] uses identity equality, so the assertion checks that each matched slot has its
		// own array, distinct from the total.
		Set<double[]> set = new HashSet<>(list);
		assert set.size() == list.size() : list;
		return set;
	}

	private double[] totalTally() {

		if (null != totalTally) {
			return totalTally;
		}
		return totalTally = newTally();
	}

	private double[] noneTally() {

		if (null != noneTally) {
			return noneTally;
		}
		return noneTally = newTally();
	}

	private double[] bitsetTally(int index) {

		double[] tally = indexTallies[index];
		if (null != tally) {
			return tally;
		}
		return indexTallies[index] = newTally();
	}

	@Override
	public List<@NonNull AxisItem<T>> getItems() {

		// Only items whose supplier currently returns a tally are listed, so slots no document
		// ever reached are dropped.
		return itemTallies.entrySet()
				.stream()
				.filter(entry -> null != entry.getValue().get())
				.map(Map.Entry::getKey)
				.collect(Utils.toImmutableList());
	}

	@Override
	public Optional<double[]> getTally(AxisItem<T> item) {

		// Empty both for an unknown item and for an item whose tally was never created.
		return Optional.ofNullable(itemTallies.get(item)).map(Supplier::get);
	}

	@Override
	public boolean hasOverlap() {

		return hasOverlap;
	}
}
