/*
 * Routes worklog entries into per-clause tally arrays, where a clause may select whole issues,
 * particular worklogs of issues, or both. The constructor sorts each clause's filter by kind,
 * deduplicates the issue-doc-id and worklog-id bitsets, and stores, for each clause slot, the
 * positions of the bitsets it needs. setReaderDocId records which issue bitsets contain the
 * current document. getEntryTallies then combines those flags with the worklog bitsets to find
 * matching slots, and getNoEntryTallies uses issue-only slots. Matching slots become the tally set
 * the same way as in the issue mapper: none or total, a cached pair, or a fresh multi-slot set.
 */
package com.ixderix.rf.collect.oned;

import com.ixderix.rf.collect.tally.AbstractWorklogTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter.FilteredIssuesAllEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter.FilteredIssuesAndEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter.MixedIssuesAndEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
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

public final class ClausesAxisWorklogTallyMapper<T> extends AbstractWorklogTallyMapper implements OneAxisTallyMapper<T> {

	private final Map<AxisItem<T>, Supplier<double @Nullable []>> itemTallies;
	private final boolean loadNone;
	/**
	 * True when a clause matches all issues and entries; that clause reports the total tally, so
	 * entries matching no slot skip the none tally.
	 */
	private final boolean hasMatchAllClause;
	private long docBase = Long.MIN_VALUE;
	private double @Nullable [] totalTally;
	private double @Nullable [] noneTally;
	private @Nullable Set<double[]> totalSet;
	private @Nullable Set<double[]> noneSet;
	private final double[] @Nullable [] indexTallies;
	private final @Nullable Set<double[]>[] indexSets;
	private final List<double[]> cachedList = new ArrayList<>();
	/**
	 * One bit per clause slot, rebuilt for each entry from the two flag sets below.
	 */
	private final BitSet slotFlags;
	private final @NonNull ImmutableBitset[] issueDocIdBitsets;
	/**
	 * Holds which issueDocIdBitsets contain the current issue document; it stays valid until the
	 * next setReaderDocId or clearReaderDocId.
	 */
	private final BitSet issueDocIdBitsetFlags;
	private final @NonNull ImmutableBitset[] worklogIdBitsets;
	private final BitSet worklogIdBitsetFlags;
	/**
	 * For each slot, the position in issueDocIdBitsets that matches all entries of an issue, or -1
	 * when the slot has no such part.
	 */
	private final int[] issueDocIdFlagIndex;
	/**
	 * For each slot, the issue and worklog bitset positions that must both match for an entry, or
	 * -1 when the slot has no entry-level part.
	 */
	private final int[] entryIssueDocIdFlagIndex;
	private final int[] entryWorklogIdFlagIndex;
	private boolean hasOverlap = false;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <S extends AxisItem<T>> ClausesAxisWorklogTallyMapper(
			TallySource tallySource,
			@SuppressWarnings("null") List<S> clauseItems,
			@Nullable S noneItem,
			@SuppressWarnings("null") Function<@NonNull S, @NonNull QuickFilterClause> clauseFilters,
			Map<QuickFilterClause, IssueEntriesFilter> issueEntryFilters) {

		super(tallySource);
		loadNone = (null != noneItem);

		// Distinct filters avoid registering the same bitsets twice.
		IssueEntriesFilter[] uniqueFilters = issueEntryFilters.values()
				.stream()
				.distinct()
				.toArray(IssueEntriesFilter[]::new);
		List<FilteredIssuesAllEntriesFilter> issueFilters = new ArrayList<>();
		List<FilteredIssuesAndEntriesFilter> entryFilters = new ArrayList<>();
		List<MixedIssuesAndEntriesFilter> mixedFilters = new ArrayList<>();
		for (IssueEntriesFilter filter : uniqueFilters) {
			// Constant filters need no bitset lookups; they are handled through slot index -1 or
			// by giving the clause no slot.
			if (filter == IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES
					|| filter == IssueEntriesFilter.NO_ISSUES_NO_ENTRIES) {
				continue;
			} else if (filter instanceof FilteredIssuesAllEntriesFilter) {
				issueFilters.add(((FilteredIssuesAllEntriesFilter) filter));
			} else if (filter instanceof FilteredIssuesAndEntriesFilter) {
				entryFilters.add(((FilteredIssuesAndEntriesFilter) filter));
			} else if (filter instanceof MixedIssuesAndEntriesFilter) {
				mixedFilters.add(((MixedIssuesAndEntriesFilter) filter));
			} else {
				// Any other filter kind is rejected here rather than silently never matching.
				throw new AssertionError(filter);
			}
		}

		Stream.Builder<@NonNull ImmutableBitset> issueDocIdSets = Stream.builder();
		Stream.Builder<@NonNull ImmutableBitset> worklogIdSets = Stream.builder();
		for (FilteredIssuesAllEntriesFilter filter : issueFilters) {
			issueDocIdSets.add(filter.getIssueDocIds());
		}
		for (FilteredIssuesAndEntriesFilter filter : entryFilters) {
			issueDocIdSets.add(filter.getIssueDocIds());
			worklogIdSets.add(filter.getWorklogIds());
		}
		for (MixedIssuesAndEntriesFilter filter : mixedFilters) {
			issueDocIdSets.add(filter.getFilteredIssuesAllEntries().getIssueDocIds());
			issueDocIdSets.add(filter.getFilteredIssuesAndEntries().getIssueDocIds());
			worklogIdSets.add(filter.getFilteredIssuesAndEntries().getWorklogIds());
		}

		// Deduplicated by equals; the resulting array positions are the flag bit indexes.
		issueDocIdBitsets = issueDocIdSets.build()
				.distinct()
				.toArray(ImmutableBitset[]::new);
		worklogIdBitsets = worklogIdSets.build()
				.distinct()
				.toArray(ImmutableBitset[]::new);
		issueDocIdBitsetFlags = new BitSet(issueDocIdBitsets.length);
		worklogIdBitsetFlags = new BitSet(worklogIdBitsets.length);
		// Keyed by object identity and used to translate each filter's bitset into its flag
		// position.
		Map<ImmutableBitset, Integer> issueDocIdSetsIndex = new IdentityHashMap<>(issueDocIdBitsets.length);
		Map<ImmutableBitset, Integer> worklogIdSetsIndex = new IdentityHashMap<>(worklogIdBitsets.length);
		for (int i = 0; i < issueDocIdBitsets.length; i++) {
			issueDocIdSetsIndex.put(issueDocIdBitsets[i], i);
		}
		for (int i = 0; i < worklogIdBitsets.length; i++) {
			worklogIdSetsIndex.put(worklogIdBitsets[i], i);
		}

		Map<@NonNull S, @NonNull Integer> clauseItemSlotIndexes = new HashMap<>();
		List<@NonNull S> indexedClauseItems = new ArrayList<>();
		boolean matchAll = false;
		for (S clauseItem : clauseItems) {
			assert null != clauseItem;
			QuickFilterClause clauseFilter = clauseFilters.apply(clauseItem);
			IssueEntriesFilter filter = issueEntryFilters.get(clauseFilter);
			// A clause that matches nothing gets no slot, so its supplier returns null and
			// getItems omits it.
			if (filter == IssueEntriesFilter.NO_ISSUES_NO_ENTRIES) {
				continue;
			}
			if (filter == IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES) {
				// -1 marks a match-all clause that shares the total tally rather than owning a
				// slot.
				clauseItemSlotIndexes.put(clauseItem, -1);
				matchAll = true;
				continue;
			}
			// Slots are numbered densely in clause order, so slot i indexes the three flag-index
			// arrays, indexTallies and indexSets.
			int clauseIndex = indexedClauseItems.size();
			clauseItemSlotIndexes.put(clauseItem, clauseIndex);
			indexedClauseItems.add(clauseItem);
		}

		hasMatchAllClause = matchAll;
		int indexCount = indexedClauseItems.size();
		issueDocIdFlagIndex = new int[indexCount];
		entryIssueDocIdFlagIndex = new int[indexCount];
		entryWorklogIdFlagIndex = new int[indexCount];
		for (int i = 0; i < indexedClauseItems.size(); i++) {
			@NonNull
			S clauseItem = indexedClauseItems.get(i);
			QuickFilterClause clauseFilter = clauseFilters.apply(clauseItem);
			IssueEntriesFilter filter = issueEntryFilters.get(clauseFilter);
			// Defaults of -1 mark the parts of a slot that the filter kind does not use.
			Integer issueDocIdFlagIdx = -1;
			Integer entryIssueDocIdFlagIdx = -1;
			Integer entryWorklogIdFlagIdx = -1;
			if (filter instanceof IssueEntriesFilter.FilteredIssuesAllEntriesFilter) {
				IssueEntriesFilter.FilteredIssuesAllEntriesFilter f = (IssueEntriesFilter.FilteredIssuesAllEntriesFilter) filter;
				issueDocIdFlagIdx = issueDocIdSetsIndex.get(f.getIssueDocIds());
			} else if (filter instanceof IssueEntriesFilter.FilteredIssuesAndEntriesFilter) {
				IssueEntriesFilter.FilteredIssuesAndEntriesFilter f = (IssueEntriesFilter.FilteredIssuesAndEntriesFilter) filter;
				entryIssueDocIdFlagIdx = issueDocIdSetsIndex.get(f.getIssueDocIds());
				entryWorklogIdFlagIdx = worklogIdSetsIndex.get(f.getWorklogIds());
			} else if (filter instanceof IssueEntriesFilter.MixedIssuesAndEntriesFilter) {
				IssueEntriesFilter.MixedIssuesAndEntriesFilter f = (IssueEntriesFilter.MixedIssuesAndEntriesFilter) filter;
				issueDocIdFlagIdx = issueDocIdSetsIndex.get(f.getFilteredIssuesAllEntries().getIssueDocIds());
				entryIssueDocIdFlagIdx = issueDocIdSetsIndex.get(f.getFilteredIssuesAndEntries().getIssueDocIds());
				entryWorklogIdFlagIdx = worklogIdSetsIndex.get(f.getFilteredIssuesAndEntries().getWorklogIds());
			} else {
				throw new AssertionError(filter);
			}
			// A null lookup means a filter's bitset was not registered in the index maps above.
			assert null != issueDocIdFlagIdx : clauseItem;
			assert null != entryIssueDocIdFlagIdx : clauseItem;
			assert null != entryWorklogIdFlagIdx : clauseItem;
			issueDocIdFlagIndex[i] = issueDocIdFlagIdx;
			entryIssueDocIdFlagIndex[i] = entryIssueDocIdFlagIdx;
			entryWorklogIdFlagIndex[i] = entryWorklogIdFlagIdx;
		}

		slotFlags = new BitSet(indexCount);
		indexTallies = new double[indexCount] @Nullable [];
		indexSets = new @Nullable Set[indexCount];
		itemTallies = new LinkedHashMap<>();

		// Each clause item reads a null, total or slot tally according to the slot index assigned
		// earlier.
		for (S clauseItem : clauseItems) {
			Integer index = clauseItemSlotIndexes.get(clauseItem);
			Supplier<double @Nullable []> tally;
			if (null == index) {
				tally = () -> null;
			} else if (index < 0) {
				tally = () -> totalTally;
			} else {
				tally = () -> indexTallies[index];
			}
			itemTallies.put(clauseItem, tally);
		}

		if (null != noneItem) {
			itemTallies.put(noneItem, (Supplier) () -> noneTally);
		}
		itemTallies.put(AxisItem.total(), (Supplier) () -> totalTally);
	}

	/**
	 * Registers no Lucene fields; matching relies only on the precomputed bitsets, keyed by global
	 * document id and worklog id.
	 */
	@Override
	protected void initTerms(Consumer<@NonNull String> luceneFieldConsumer) {}

	@Override
	protected void attach(WorklogEntryIterator entryIterator) {}

	@Override
	public void setNextReader(@SuppressWarnings("null") @NonNull LeafReaderContext ctx) throws IOException {

		// The superclass is updated first, then the segment base used for global document ids.
		super.setNextReader(ctx);
		docBase = ctx.docBase;
	}

	@Override
	public void clearReader() {

		super.clearReader();
		docBase = Long.MIN_VALUE;
	}

	@Override
	protected void setReaderDocId(int readerDocId) {

		// Cleared before refilling, so flags from the previous document never leak into this one.
		issueDocIdBitsetFlags.clear();
		long globalDocId = docBase + readerDocId;
		for (int i = 0; i < issueDocIdBitsets.length; i++) {
			if (issueDocIdBitsets[i].get(globalDocId)) {
				issueDocIdBitsetFlags.set(i);
			}
		}
	}

	@Override
	protected void clearReaderDocId() {

		issueDocIdBitsetFlags.clear();
	}

	@Override
	protected Set<double[]> getEntryTallies(long worklogId) {

		// Recomputed for each entry, because worklog membership differs between entries of the
		// same issue.
		worklogIdBitsetFlags.clear();
		for (int i = 0; i < worklogIdBitsets.length; i++) {
			if (worklogIdBitsets[i].get(worklogId)) {
				worklogIdBitsetFlags.set(i);
			}
		}

		computeSlotFlags(
				slotFlags,
				issueDocIdBitsetFlags,
				worklogIdBitsetFlags,
				issueDocIdFlagIndex,
				entryIssueDocIdFlagIndex,
				entryWorklogIdFlagIndex);
		return getEntryTalliesForFlags(slotFlags);
	}

	@Override
	protected Set<double[]> getNoEntryTallies() {

		// An issue without entries can only match through issue-level filters, so entry-level
		// parts are not consulted.
		computeSlotFlags(slotFlags, issueDocIdBitsetFlags, issueDocIdFlagIndex);
		return getEntryTalliesForFlags(slotFlags);
	}

	private static void computeSlotFlags(
			BitSet slotFlags,
			BitSet issueDocIdBitsetFlags,
			BitSet worklogIdBitsetFlags,
			int[] issueDocIdFlagIndex,
			int[] entryIssueDocIdFlagIndex,
			int[] entryWorklogIdFlagIndex) {

		slotFlags.clear();
		// Every slot needs an issue-bitset match, so no issue flags means no slot can match.
		if (issueDocIdBitsetFlags.isEmpty()) {
			return;
		}
		// Without any worklog flag, no entry-level pair can match, so only issue-level positions
		// are checked.
		if (worklogIdBitsetFlags.isEmpty()) {
			for (int i = 0; i < issueDocIdFlagIndex.length; i++) {
				int issueDocIdIdx = issueDocIdFlagIndex[i];
				if (issueDocIdIdx >= 0 && issueDocIdBitsetFlags.get(issueDocIdIdx)) {
					slotFlags.set(i);
				}
			}
		} else {
			for (int i = 0; i < issueDocIdFlagIndex.length; i++) {
				int issueDocIdIdx = issueDocIdFlagIndex[i];
				if (issueDocIdIdx >= 0 && issueDocIdBitsetFlags.get(issueDocIdIdx)) {
					slotFlags.set(i);
				} else {
					// Example: a mixed slot with issue position 0, entry-issue position 1 and
					// worklog position 0 misses through issue position 0 when only issue flag 1 is
					// set. It still matches because issue flag 1 and worklog flag 0 are both set.
					int entryIssueIdIdx = entryIssueDocIdFlagIndex[i];
					int entryWorklogIdx = entryWorklogIdFlagIndex[i];
					if (entryIssueIdIdx >= 0) {
						assert entryWorklogIdx >= 0;
						if (issueDocIdBitsetFlags.get(entryIssueIdIdx)
								&& worklogIdBitsetFlags.get(entryWorklogIdx)) {
							slotFlags.set(i);
						}
					}
				}
			}
		}
	}

	private static void computeSlotFlags(
			BitSet slotFlags,
			BitSet issueDocIdBitsetFlags,
			int[] issueDocIdFlagIndex) {

		slotFlags.clear();
		if (issueDocIdBitsetFlags.isEmpty()) {
			return;
		}
		// Same as the issue-level branch of the six-argument overload.
		for (int i = 0; i < issueDocIdFlagIndex.length; i++) {
			int issueDocIdIdx = issueDocIdFlagIndex[i];
			if (issueDocIdIdx >= 0 && issueDocIdBitsetFlags.get(issueDocIdIdx)) {
				slotFlags.set(i);
			}
		}
	}

	private Set<double[]> getEntryTalliesForFlags(BitSet flags) {

		switch (flags.cardinality()) {
			case 0:
				// Zero slots: the total alone when a match-all clause exists, otherwise none plus
				// total.
				return hasMatchAllClause ? totalSet() : noneSet();
			case 1:
				return singleSet(flags.nextSetBit(0));
			default:
				// The overlap flag stays set once any entry or issue lands in two or more slots.
				hasOverlap = true;
				return multiSet(flags);
		}
	}

	private Set<double[]> totalSet() {

		if (null != totalSet) {
			return totalSet;
		}
		return totalSet = Immutable.immutableSet(totalTally());
	}

	private Set<double[]> noneSet() {

		if (null != noneSet) {
			return noneSet;
		}
		// Built once and cached; without a none item it reuses the total set.
		return noneSet = loadNone ? Immutable.immutableSet(noneTally(), totalTally()) : totalSet();
	}

	private Set<double[]> singleSet(int index) {

		Set<double[]> set = indexSets[index];
		if (null != set) {
			return set;
		}
		// Cached per slot, so repeated single matches allocate nothing after the first.
		return indexSets[index] = Immutable.immutableSet(bitsetTally(index), totalTally());
	}

	private Set<double[]> multiSet(BitSet flags) {

		List<double[]> list = cachedList;
		list.clear();
		list.add(totalTally());
		for (int index = flags.nextSetBit(0); index >= 0; index = flags.nextSetBit(index + 1)) {
			list.add(bitsetTally(index));
		}
		// double[] compares by identity; the assertion checks that the total and each slot tally
		// are distinct arrays.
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

		// Only items with a created tally are listed, in the order they were added to itemTallies.
		return itemTallies.entrySet()
				.stream()
				.filter(entry -> null != entry.getValue().get())
				.map(Map.Entry::getKey)
				.collect(Utils.toImmutableList());
	}

	@Override
	public Optional<double[]> getTally(AxisItem<T> item) {

		// Empty for an item not on this axis and for one whose tally was never created.
		return Optional.ofNullable(itemTallies.get(item)).map(Supplier::get);
	}

	@Override
	public boolean hasOverlap() {

		return hasOverlap;
	}
}
