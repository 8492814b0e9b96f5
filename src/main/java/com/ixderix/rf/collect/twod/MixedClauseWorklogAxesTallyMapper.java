/*
 * Tallies worklog entries into a grid whose columns are quick-filter clause items and whose rows
 * are items of a worklog terms axis. The constructor sorts each clause's issue/entries filter into
 * shared, deduplicated issue-doc and worklog-ID bitsets and gives each clause a slot.
 * setReaderDocId records which issue bitsets hold the current document. getEntryTallies or
 * getNoEntryTallies then combine those flags with the entry's worklog flags to pick the matching
 * slots and return the set of tally arrays to increment, drawn from lazily created per-column maps
 * and cached where a combination repeats. getColumns, getRows and getTally read the same maps
 * back, and tallyLimitExceeded drops them all.
 */
package com.ixderix.rf.collect.twod;

import com.ixderix.rf.collect.common.TallyKey;
import com.ixderix.rf.collect.common.TallyLimitExceededException;
import com.ixderix.rf.collect.lucene.LuceneDocPredicate;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.tally.AbstractWorklogTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.axis.WorklogTermsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.terms.StatValues;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.bitset.ImmutableBitset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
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
 * JQL-clause-filtered issues vs worklog-based
 * Y-axis tally computation for entries mapping.
 */
final class MixedClauseWorklogAxesTallyMapper<X, Y> extends AbstractWorklogTallyMapper
	implements TwoAxesTallyMapper<X, Y> {

	/**
	 * Document ID within the current leaf reader, or Integer.MIN_VALUE when no document is set; it
	 * is passed to yRelevant to judge the current issue.
	 */
	private int readerDocId=Integer.MIN_VALUE;
	/**
	 * Offset added to reader doc IDs to get the global doc IDs that the issue bitsets are indexed
	 * by; Long.MIN_VALUE while no reader is attached.
	 */
	private long docBase=Long.MIN_VALUE;

	/**
	 * Grand-total tally, the same array as the totalItemTallies entry for AxisItem.total(),
	 * created lazily; null means nothing has been tallied yet, which getColumns and getRows check.
	 */
	private double @Nullable [] totalTotalTally;
	/**
	 * Tally arrays of the Total column keyed by Y item; a clause matching all issues (slot -1)
	 * reads this same map as its column.
	 */
	private final Map<@NonNull AxisItem<Y>,  double @NonNull []> totalItemTallies;
	/**
	 * Cached immutable sets of arrays to increment for one Y item in the Total column; the
	 * AxisItem.total() key holds the set used when an entry has no Y value.
	 */
	private final Map<@NonNull AxisItem<Y>,  @NonNull Set<double[]>> totalItemSets;
	/**
	 * Cached sets per single Y value, resolved once through yValueItem, so repeated values skip
	 * the item lookup.
	 */
	private final Map<@Nullable Y,  @NonNull Set<double[]>> totalValueSets;

	/**
	 * Same roles as the total fields, for the none column, which takes entries matching no indexed
	 * clause while no clause matches everything.
	 */
	private double @Nullable [] noneTotalTally;
	private final Map<@NonNull AxisItem<Y>,  double @NonNull []> noneItemTallies;
	private final Map<@NonNull AxisItem<Y>,  @NonNull Set<double[]>> noneItemSets;
	private final Map<@Nullable Y,  @NonNull Set<double[]>> noneValueSets;

	/**
	 * Per-slot total arrays, each also stored in that slot's item map under AxisItem.total(); a
	 * null entry means the clause never got a tally and is left out of getColumns.
	 */
	private final double[] @Nullable [] indexTotalTallies;
	/**
	 * Per-slot maps, created on first use by map(); the slot is the clause's position among
	 * indexed clauses.
	 */
	@SuppressWarnings("null")
	private final @Nullable
	Map<@NonNull AxisItem<Y>, double @NonNull []>[] indexItemTallies;
	@SuppressWarnings("null")
	private final @Nullable
	Map<@NonNull AxisItem<Y>, @NonNull Set<double[]>>[] indexItemSets;
	@SuppressWarnings("null")
	private final @Nullable
	Map<@Nullable Y, @NonNull Set<double[]>>[] indexValueSets;

	/**
	 * A reused list for the intermediate lists of tallies when computing the sets.
	 */
	private final List<double @NonNull []> cachedList=new ArrayList<>();

	/**
	 * Column clause items in display order, including those whose filter matches nothing or
	 * everything.
	 */
	private final List<@NonNull ? extends AxisItem<X>> xClauseItems;
	/**
	 * Optional column for entries that match no indexed clause; listed only once something was
	 * tallied into it.
	 */
	private final @Nullable AxisItem<X> xNoneItem;

	/**
	 * Slot of each clause item: -1 for a clause matching all issues and entries, whose column
	 * shares the Total tallies, and no entry at all for a clause matching nothing.
	 */
	private final Map<AxisItem<X>, Integer> xClauseSlotIndexes;

	/**
	 * True when some clause matches everything; entries matching no indexed clause then go only
	 * into the Total column, which that clause's column shows, instead of the none column.
	 */
	private final boolean hasMatchAllClause;

	/**
	 * Scratch bitset of matching clause slots, cleared and refilled for every entry or entry-less
	 * issue.
	 */
	private final BitSet clauseSlotFlags;

	/**
	 * Distinct issue doc ID bitsets referenced by the clause filters.
	 */
	private final ImmutableBitset[] issueDocIdBitsets;
	/**
	 * Bit i is set when issueDocIdBitsets[i] contains the current issue; refreshed by
	 * setReaderDocId and shared by all of that issue's entries.
	 */
	private final BitSet issueDocIdBitsetFlags;

	/**
	 * Distinct worklog ID bitsets referenced by the clause filters.
	 */
	private final ImmutableBitset[] worklogIdBitsets;
	/**
	 * Bit i is set when worklogIdBitsets[i] contains the current worklog ID; refreshed for each
	 * entry.
	 */
	private final BitSet worklogIdBitsetFlags;

	/**
	 * For each indexed clause, the index into {@link #issueDocIdBitsets} of its
	 * {@link IssueEntriesFilter.FilteredIssuesAllEntriesFilter#getIssueDocIds()}
	 * bitset, or -1 if there is none.
	 */
	private final int[] issueDocIdFlagIndex;
	/**
	 * For each indexed clause, the index into {@link #issueDocIdBitsets} of its
	 * {@link IssueEntriesFilter.FilteredIssuesAndEntriesFilter#getIssueDocIds()}
	 * bitset, or -1 if there is none.
	 */
	private final int[] entryIssueDocIdFlagIndex;
	/**
	 * For each indexed clause, the index into {@link #worklogIdBitsets} of its
	 * {@link IssueEntriesFilter.FilteredIssuesAndEntriesFilter#getWorklogIds()}
	 * bitset, or -1 if there is none.
	 */
	private final int[] entryWorklogIdFlagIndex;

	/**
	 * Set once any entry or issue is tallied into two or more clause slots at the same time.
	 */
	private boolean foundColumnsOverlap;

	private final WorklogTermsStatAxis<Y> yAxis;
	private final StatTermsMapper<Y> yMapper;
	/**
	 * Supplies the current entry's terms of the Y field; set by attach, so getEntryTallies needs
	 * attach to have run first.
	 */
	private Supplier<String[]> yTermsSupplier=null;
	/**
	 * When present, decides per issue whether worklogs are relevant; entry-less issues where they
	 * aren't go into the irrelevant Y item.
	 */
	private final @Nullable LuceneDocPredicate yRelevant;
	/**
	 * Only OptionsStatAxis axes enforce the item count limit checked in yValueItem.
	 */
	private final boolean yAxisLimits;
	/**
	 * Cache from Y value, null included, to its axis item; an empty Optional means the axis has no
	 * item for that value, and it is cached too.
	 */
	private final Map<@Nullable Y, @NonNull Optional<AxisItem<Y>>> yValueItems=new HashMap<>();

	/**
	 * @param tallySource The current tally source
	 * @param issueEntryFilters The issue/entries filter of each clause
	 */
	public <XI extends AxisItem<X>> MixedClauseWorklogAxesTallyMapper(
		TallySource tallySource,
		List<@NonNull XI> xClauseItems, @Nullable XI xNoneItem,
		Function<@NonNull XI, @NonNull QuickFilterClause> xClauseFiltersFunc,
		Map<QuickFilterClause, IssueEntriesFilter> issueEntryFilters,
		WorklogTermsStatAxis<Y> worklogAxis,
		LuceneReaderHelper luceneHelper,
		PluginConfigHelper configHelper) {
		super(tallySource, configHelper);

		this.yAxis=worklogAxis;
		this.yMapper=yAxis.getTermsMapper(luceneHelper);
		this.yRelevant=luceneHelper.docPredicates().worklogsRelevantDocs();
		this.yAxisLimits=(yAxis instanceof OptionsStatAxis);

		this.xClauseItems=xClauseItems;
		this.xNoneItem=xNoneItem;

		// Distinct filters are split by kind; the match-all and match-nothing filters need no
		// bitsets because they are resolved per clause below.
		IssueEntriesFilter[] uniqueFilters=issueEntryFilters.values().stream().distinct().
			toArray(IssueEntriesFilter[]::new);
		List<IssueEntriesFilter.FilteredIssuesAllEntriesFilter> issueFilters=new ArrayList<>();
		List<IssueEntriesFilter.FilteredIssuesAndEntriesFilter> entryFilters=new ArrayList<>();
		List<IssueEntriesFilter.MixedIssuesAndEntriesFilter> mixedFilters=new ArrayList<>();
		for (IssueEntriesFilter filter : uniqueFilters) {
			if ((filter==IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES)||
				(filter==IssueEntriesFilter.NO_ISSUES_NO_ENTRIES)) {
				// Uninteresting at this level
			} else if (filter instanceof IssueEntriesFilter.FilteredIssuesAllEntriesFilter f) {
				issueFilters.add(f);
			} else if (filter instanceof IssueEntriesFilter.FilteredIssuesAndEntriesFilter f) {
				entryFilters.add(f);
			} else if (filter instanceof IssueEntriesFilter.MixedIssuesAndEntriesFilter f) {
				mixedFilters.add(f);
			} else {
				throw new AssertionError(filter);
			}
		}

		// Gather every bitset any filter refers to; a mixed filter contributes both its issue-only
		// part and its issue-and-entries part.
		Stream.Builder<ImmutableBitset> issueDocIdSets=Stream.builder();
		Stream.Builder<ImmutableBitset> worklogIdSets=Stream.builder();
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
		// Deduplicating lets each bitset be tested once per document or worklog, however many
		// clauses share it.
		this.issueDocIdBitsets=issueDocIdSets.build()
			.distinct().toArray(ImmutableBitset[]::new);
		this.worklogIdBitsets=worklogIdSets.build()
			.distinct().toArray(ImmutableBitset[]::new);
		this.issueDocIdBitsetFlags=new BitSet(issueDocIdBitsets.length);
		this.worklogIdBitsetFlags=new BitSet(worklogIdBitsets.length);
		// Position of each bitset in its array, used as the flag bit number; the maps are keyed by
		// object identity, so lookups must use the instances collected above.
		final Map<ImmutableBitset, Integer> issueDocIdSetsIndex;
		final Map<ImmutableBitset, Integer> worklogIdSetsIndex;
		if (issueDocIdBitsets.length==0) {
			issueDocIdSetsIndex=Collections.emptyMap();
		} else {
			issueDocIdSetsIndex=new IdentityHashMap<>(issueDocIdBitsets.length);
			for (int i=0; i<issueDocIdBitsets.length; ++i) {
				issueDocIdSetsIndex.put(issueDocIdBitsets[i], i);
			}
		}
		if (worklogIdBitsets.length==0) {
			worklogIdSetsIndex=Collections.emptyMap();
		} else {
			worklogIdSetsIndex=new IdentityHashMap<>(worklogIdBitsets.length);
			for (int i=0; i<worklogIdBitsets.length; ++i) {
				worklogIdSetsIndex.put(worklogIdBitsets[i], i);
			}
		}

		// Slot assignment example: clauses [A matches nothing, B matches all, C filtered, D
		// filtered] give A no slot, B slot -1, C slot 0 and D slot 1.
		this.xClauseSlotIndexes=new HashMap<>();
		List<@NonNull XI> xIndexedClauses=new ArrayList<>();
		boolean matchAll=false;
		for (@NonNull XI clauseItem : xClauseItems) {
			QuickFilterClause filterClause=xClauseFiltersFunc.apply(clauseItem);
			IssueEntriesFilter filter=issueEntryFilters.get(filterClause);
			if (filter==IssueEntriesFilter.NO_ISSUES_NO_ENTRIES) {
				// Skip
			} else if (filter==IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES) {
				// Tallied into the Total slot
				this.xClauseSlotIndexes.put(clauseItem, -1);
				matchAll=true;
			} else {
				this.xClauseSlotIndexes.put(clauseItem, xIndexedClauses.size());
				xIndexedClauses.add(clauseItem);
			}
		}
		this.hasMatchAllClause=matchAll;

		final int clauseIndexCount=xIndexedClauses.size();

		this.issueDocIdFlagIndex=new int[clauseIndexCount];
		this.entryIssueDocIdFlagIndex=new int[clauseIndexCount];
		this.entryWorklogIdFlagIndex=new int[clauseIndexCount];
		// For each indexed slot, record which flag bits to test; -1 marks a part the filter lacks,
		// so a FilteredIssuesAllEntriesFilter leaves both entry indexes at -1 and a
		// FilteredIssuesAndEntriesFilter leaves the issue-only index at -1.
		for (int i=0; i<xIndexedClauses.size(); ++i) {
			final @NonNull XI xClauseItem=xIndexedClauses.get(i);
			final QuickFilterClause filterClause=xClauseFiltersFunc.apply(xClauseItem);
			final IssueEntriesFilter filter=issueEntryFilters.get(filterClause);
			Integer issueDocIdClauseFlagIndex=-1, entryIssueDocIdClauseFlagIndex=-1,
				entryWorklogIdClauseFlagIndex=-1;

			if (filter instanceof IssueEntriesFilter.FilteredIssuesAllEntriesFilter f) {
				issueDocIdClauseFlagIndex=issueDocIdSetsIndex.get(f.getIssueDocIds());
			} else if (filter instanceof IssueEntriesFilter.FilteredIssuesAndEntriesFilter f) {
				entryIssueDocIdClauseFlagIndex=issueDocIdSetsIndex.get(f.getIssueDocIds());
				entryWorklogIdClauseFlagIndex=worklogIdSetsIndex.get(f.getWorklogIds());
			} else if (filter instanceof IssueEntriesFilter.MixedIssuesAndEntriesFilter f) {
				issueDocIdClauseFlagIndex=issueDocIdSetsIndex.get(
					f.getFilteredIssuesAllEntries().getIssueDocIds());
				entryIssueDocIdClauseFlagIndex=issueDocIdSetsIndex.get(
					f.getFilteredIssuesAndEntries().getIssueDocIds());
				entryWorklogIdClauseFlagIndex=worklogIdSetsIndex.get(
					f.getFilteredIssuesAndEntries().getWorklogIds());
			} else {
				throw new AssertionError(filter);
			}

			// Every bitset referenced by a clause has been indexed above
			assert issueDocIdClauseFlagIndex!=null : xClauseItem;
			assert entryIssueDocIdClauseFlagIndex!=null : xClauseItem;
			assert entryWorklogIdClauseFlagIndex!=null : xClauseItem;

			this.issueDocIdFlagIndex[i]=issueDocIdClauseFlagIndex;
			this.entryIssueDocIdFlagIndex[i]=entryIssueDocIdClauseFlagIndex;
			this.entryWorklogIdFlagIndex[i]=entryWorklogIdClauseFlagIndex;
		}

		// All per-slot tally arrays and maps start empty and are filled on demand by the tally
		// helpers below.
		this.clauseSlotFlags=new BitSet(clauseIndexCount);

		this.totalValueSets=new HashMap<>();
		this.noneValueSets=new HashMap<>();

		this.totalItemSets=new HashMap<>();
		this.noneItemSets=new HashMap<>();

		this.totalItemTallies=new HashMap<>();
		this.noneItemTallies=new HashMap<>();

		this.indexTotalTallies=new double[clauseIndexCount][];
		@SuppressWarnings("unchecked")
		Map<Y, Set<double[]>>[] indexValueSets=new @Nullable
			Map[clauseIndexCount];
		this.indexValueSets=indexValueSets;
		@SuppressWarnings("unchecked")
		Map<AxisItem<Y>, Set<double[]>>[] indexItemSets=new @Nullable
			Map[clauseIndexCount];
		this.indexItemSets=indexItemSets;
		@SuppressWarnings("unchecked")
		Map<AxisItem<Y>, double[]>[] indexItemTallies=new @Nullable
			Map[clauseIndexCount];
		this.indexItemTallies=indexItemTallies;
	}

	@Override
	protected void initTerms(Consumer<@NonNull String> luceneFieldConsumer) {
		// Declares the one Lucene field read for each worklog entry, the Y axis's worklog field;
		// attach later asks for the same field's terms.
		luceneFieldConsumer.accept(yAxis.getWorklogEntryLuceneField());
	}

	@Override
	protected void attach(WorklogEntryIterator entryIterator) {
		// getEntryTallies calls this supplier once per entry to get the terms of the current
		// entry.
		this.yTermsSupplier=entryIterator.getTermsSupplier(
			yAxis.getWorklogEntryLuceneField());
	}

	@Override
	public void setNextReader(@NonNull LeafReaderContext ctx)
		throws IOException {
		// Besides the base class work, records docBase for global IDs and forwards the reader to
		// yRelevant so its per-doc checks use the same segment.
		super.setNextReader(ctx);
		this.docBase=ctx.docBase;
		if (null!=this.yRelevant) {
			this.yRelevant.setNextReader(ctx);
		}
	}

	@Override
	public void clearReader() {
		super.clearReader();
		this.docBase=Long.MIN_VALUE;
		if (null!=this.yRelevant) {
			this.yRelevant.clearReader();
		}
	}

	@Override
	protected void setReaderDocId(int readerDocId) {
		// Tests the current issue against each distinct issue bitset once; e.g. docBase 1000 and
		// readerDocId 5 look up global ID 1005.
		issueDocIdBitsetFlags.clear();
		this.readerDocId=readerDocId;
		final long globalDocId=this.docBase+readerDocId;
		for (int i=0; i<issueDocIdBitsets.length; ++i) {
			if (issueDocIdBitsets[i].get(globalDocId)) {
				issueDocIdBitsetFlags.set(i);
			}
		}
	}

	@Override
	protected void clearReaderDocId() {
		// Clearing the flags means an entry-less tally without a current document matches no
		// clause.
		issueDocIdBitsetFlags.clear();
		this.readerDocId=Integer.MIN_VALUE;
	}

	@Override
	protected Set<double[]> getEntryTallies(long worklogId) {
		// Flags the worklog bitsets holding this entry, combines them with the issue flags into
		// clause slots, maps the entry's Y terms to values and returns the arrays the base class
		// increments.
		worklogIdBitsetFlags.clear();
		for (int i=0; i<worklogIdBitsets.length; ++i) {
			if (worklogIdBitsets[i].get(worklogId)) {
				worklogIdBitsetFlags.set(i);
			}
		}
		computeSlotFlags(clauseSlotFlags,
			issueDocIdBitsetFlags, worklogIdBitsetFlags,
			issueDocIdFlagIndex, entryIssueDocIdFlagIndex, entryWorklogIdFlagIndex);
		StatValues<Y> yValues=yMapper.mapWorklogAttrTerms(yTermsSupplier.get());
		return getEntryTalliesForFlags(clauseSlotFlags, yValues);
	}

	@Override
	protected Set<double[]> getNoEntryTallies()
		throws IOException {
		// An issue without worklog entries can only match the issue-only parts of the filters.
		computeSlotFlags(clauseSlotFlags,
			issueDocIdBitsetFlags, issueDocIdFlagIndex);
		return getNoEntryTalliesForFlags(clauseSlotFlags);
	}

	private Set<double[]> getEntryTalliesForFlags(BitSet slotFlags,
		StatValues<Y> yValues) {
		// One array set per case: no slot uses the Total or none column, a single slot uses that
		// slot's cached sets, and several slots build a fresh set and record the overlap.
		switch (slotFlags.cardinality()) {
			case 0:
				// With a match-all clause the entry still belongs to that clause's column, which
				// is the Total column, so it isn't counted again as none.
				return this.hasMatchAllClause?
					totalValuesSet(yValues): // Everything tallies into Total slot
					noneValuesSet(yValues);
			case 1:
			{
				final int index=slotFlags.nextSetBit(0);
				return indexValuesSet(index, yValues);
			}
			default:
			{
				this.foundColumnsOverlap=true;
				return flagsValuesSet(slotFlags, yValues);
			}
		}
	}

	private Set<double[]> getNoEntryTalliesForFlags(BitSet slotFlags)
		throws IOException {
		// An issue without entries is tallied into the no-worklogs item,
		// or into the irrelevant item when worklogs aren't relevant for it
		final boolean worklogsRelevant;
		// Without a predicate, worklogs count as relevant for every issue.
		if (null!=this.yRelevant) {
			worklogsRelevant=this.yRelevant.relevantForDoc(this.readerDocId);
		} else {
			worklogsRelevant=true;
		}
		if (worklogsRelevant) {
			switch (slotFlags.cardinality()) {
				case 0:
					return this.hasMatchAllClause?
						totalNoEntriesSet(): // Everything tallies into Total slot
						noneNoEntriesSet();
				case 1:
				{
					final int index=slotFlags.nextSetBit(0);
					return indexNoEntriesSet(index);
				}
				default:
				{
					this.foundColumnsOverlap=true;
					return flagsNoEntriesSet(slotFlags);
				}
			}
		} else {
			// Irrelevant attributes tallying
			switch (slotFlags.cardinality()) {
				case 0:
					return this.hasMatchAllClause?
						totalIrrelevantSet(): // Everything tallies into Total slot
						noneIrrelevantSet();
				case 1:
				{
					final int index=slotFlags.nextSetBit(0);
					return indexIrrelevantSet(index);
				}
				default:
				{
					this.foundColumnsOverlap=true;
					return flagsIrrelevantSet(slotFlags);
				}
			}
		}
	}

	/**
	 * Computes the matching clause slots for the current issue and entry.
	 *
	 * @param slotFlags           A bitset to fill in with match slots
	 *                            (both from an issue bitset and a worklog ID bitset)
	 * @param issueDocIdBitsetFlags The bitset that contains flags to match
	 *                            {@link #issueDocIdFlagIndex} values
	 * @param issueDocIdFlagIndex The array from which to fetch the issue bitset index
	 *                            of each clause
	 */
	private static void computeSlotFlags(BitSet slotFlags,
		BitSet issueDocIdBitsetFlags, BitSet worklogIdBitsetFlags,
		int[] issueDocIdFlagIndex, int[] entryIssueDocIdFlagIndex, int[] entryWorklogIdFlagIndex) {
		// A slot matches when the issue is in its all-entries issue set, or when the issue is in
		// its entries-filter issue set and the worklog is in its worklog set.
		slotFlags.clear();
		// No issue bitset holds the issue, so neither kind of match is possible.
		if (issueDocIdBitsetFlags.isEmpty()) {
			// All tallied into "none"
			return;
		}
		// With no worklog bitset holding the entry, only issue-only matches are possible.
		if (worklogIdBitsetFlags.isEmpty()) {
			for (int i=0; i<issueDocIdFlagIndex.length; ++i) {
				final int issueDocIdIdx=issueDocIdFlagIndex[i];
				if ((issueDocIdIdx<0)
					||!issueDocIdBitsetFlags.get(issueDocIdIdx)) {
					// Current issue isn't in this clause's set of filtered issues
					continue;
				}
				// Match the clause for the current issue
				slotFlags.set(i);
			}
		} else {
			for (int i=0; i<issueDocIdFlagIndex.length; ++i) {
				final int issueDocIdIdx=issueDocIdFlagIndex[i];
				if ((issueDocIdIdx<0)
					||!issueDocIdBitsetFlags.get(issueDocIdIdx)) {
					// Current issue isn't in this clause's set of filtered issues
					final int entryIssueIdIdx=entryIssueDocIdFlagIndex[i];
					final int entryWorklogIdx=entryWorklogIdFlagIndex[i];
					if (entryIssueIdIdx<0) {
						// The clause has no entries filter
						continue;
					}
					// The constructor fills a clause's entry issue and worklog indexes together,
					// so a set issue index implies a worklog index.
					assert entryWorklogIdx>=0;
					if (!issueDocIdBitsetFlags.get(entryIssueIdIdx)||
						!worklogIdBitsetFlags.get(entryWorklogIdx)) {
						// Either the current issue or the current entry
						// isn't matched by this clause's entries filter
						continue;
					}
				}
				// Match the clause for the current issue+entry
				slotFlags.set(i);
			}
		}
	}

	/**
	 * Computes the matching clause slots for the current issue
	 * when it has no entries.
	 */
	private static void computeSlotFlags(BitSet slotFlags,
		BitSet issueDocIdBitsetFlags, int[] issueDocIdFlagIndex) {
		// Same issue-only test as the entry variant uses when the worklog matches no bitset.
		slotFlags.clear();
		if (issueDocIdBitsetFlags.isEmpty()) {
			// All tallied into "none"
			return;
		}
		for (int i=0; i<issueDocIdFlagIndex.length; ++i) {
			final int issueDocIdIdx=issueDocIdFlagIndex[i];
			if ((issueDocIdIdx<0)
				||!issueDocIdBitsetFlags.get(issueDocIdIdx)) {
				// Current issue isn't in this clause's set of filtered issues
				continue;
			}
			// Match the clause for the current issue
			slotFlags.set(i);
		}
	}

	/**
	 * Total-column arrays for an entry: no value gives just the grand total, one value uses the
	 * per-value cache, and several values, e.g. {a, b}, give {grand total, total[a], total[b]};
	 * values without an axis item add nothing beyond the grand total.
	 */
	private Set<double[]> totalValuesSet(StatValues<Y> yValues) {
		if (yValues.isEmpty()) {
			return totalNoValueSet();
		}
		if (yValues.isUnique()) {
			return totalValueSet(yValues.unique());
		}
		List<double @NonNull []> list=list();
		list.add(totalTotalTally());
		for (@Nullable Y y : yValues) {
			yValueItem(y).ifPresent(
				yItem->list.add(totalItemTally(yItem)));
		}
		return set(list);
	}

	private Set<double[]> totalValueSet(@Nullable Y value) {
		// Cached per value; a value with no axis item falls back to the grand-total-only set.
		return this.totalValueSets.computeIfAbsent(value,
			v->Utils.ifEmptyGet(yValueItem(v)
					.map(this::totalItemSet),
				this::totalNoValueSet));
	}

	private Set<double[]> totalNoValueSet() {
		// Stored under AxisItem.total() in totalItemSets, next to the per-item sets.
		return this.totalItemSets.computeIfAbsent(
			AxisItem.total(),
			t->Immutable.immutableSet(totalTotalTally()));
	}

	private Set<double[]> totalNoEntriesSet() {
		// Uses the axis's no-worklogs item when it has one, else counts only the grand total.
		return Utils.ifEmptyGet(this.yAxis.getNoWorklogsAxisItem()
				.map(this::totalItemSet),
			this::totalNoValueSet);
	}

	private Set<double[]> totalIrrelevantSet() {
		// Uses the axis's irrelevant item when it has one, else counts only the grand total.
		return Utils.ifEmptyGet(this.yAxis.getIrrelevantAxisItem()
				.map(this::totalItemSet),
			this::totalNoValueSet);
	}

	private Set<double[]> totalItemSet(AxisItem<Y> yItem) {
		return this.totalItemSets.computeIfAbsent(yItem,
			t->Immutable.immutableSet(totalTotalTally(), totalItemTally(yItem)));
	}

	/**
	 * Each entry counted in the none column is also counted in the Total column, so every total
	 * array is paired with its none counterpart.
	 */
	private Set<double[]> noneValuesSet(StatValues<Y> values) {
		if (values.isEmpty()) {
			return noneNoValueSet();
		}
		if (values.isUnique()) {
			return noneValueSet(values.unique());
		}
		List<double @NonNull []> list=list();
		list.add(totalTotalTally());
		list.add(noneTotalTally());
		for (@Nullable Y y : values) {
			yValueItem(y).ifPresent(yItem->{
				list.add(totalItemTally(yItem));
				list.add(noneItemTally(yItem));
			});
		}
		return set(list);
	}

	private Set<double[]> noneValueSet(@Nullable Y value) {
		return this.noneValueSets.computeIfAbsent(value,
			v->Utils.ifEmptyGet(yValueItem(v)
					.map(this::noneItemSet),
				this::noneNoValueSet));
	}

	private Set<double[]> noneNoEntriesSet() {
		return Utils.ifEmptyGet(this.yAxis.getNoWorklogsAxisItem()
				.map(this::noneItemSet),
			this::noneNoValueSet);
	}

	private Set<double[]> noneIrrelevantSet() {
		return Utils.ifEmptyGet(this.yAxis.getIrrelevantAxisItem()
				.map(this::noneItemSet),
			this::noneNoValueSet);
	}

	private Set<double[]> noneNoValueSet() {
		return this.noneItemSets.computeIfAbsent(
			AxisItem.total(),
			t->Immutable.immutableSet(totalTotalTally(), noneTotalTally()));
	}

	private Set<double[]> noneItemSet(AxisItem<Y> yItem) {
		return this.noneItemSets.computeIfAbsent(yItem,
			t->Immutable.immutableSet(totalTotalTally(), noneTotalTally(),
				totalItemTally(yItem),
				noneItemTally(yItem)));
	}

	private Set<double[]> indexValuesSet(int index, @Nullable StatValues<Y> values) {
		// A null value list is tallied like an issue whose worklogs aren't relevant.
		if (null==values) {
			return indexIrrelevantSet(index);
		}
		if (values.isEmpty()) {
			return indexNoValueSet(index);
		}
		if (values.isUnique()) {
			return indexValueSet(index, values.unique());
		}
		List<double @NonNull []> list=list();
		for (@Nullable Y y : values) {
			yValueItem(y).ifPresent(
				yItem->{
					list.add(totalItemTally(yItem));
					list.add(indexItemTally(index, yItem));
				});
		}
		// When no value had an axis item the list is still empty here, because the totals are
		// added after the loop, and the no-value set is used instead.
		if (list.isEmpty()) {
			// Everything was filtered out
			return indexNoValueSet(index);
		}
		list.add(totalTotalTally());
		list.add(indexTotalTally(index));
		return set(list);
	}

	private Set<double[]> indexValueSet(int index, @Nullable Y value) {
		// Cached per value within the slot's own map; a value without an axis item falls back to
		// the slot's totals-only set.
		return map(index, indexValueSets).computeIfAbsent(value,
			v->Utils.ifEmptyGet(yValueItem(v)
					.map(yItem->indexItemSet(index, yItem)),
				()->indexNoValueSet(index)));
	}

	private Set<double[]> indexNoEntriesSet(int index) {
		return Utils.ifEmptyGet(this.yAxis.getNoWorklogsAxisItem()
				.map(yItem->indexItemSet(index, yItem)),
			()->indexNoValueSet(index));
	}

	private Set<double[]> indexIrrelevantSet(int index) {
		return Utils.ifEmptyGet(this.yAxis.getIrrelevantAxisItem()
				.map(yItem->indexItemSet(index, yItem)),
			()->indexNoValueSet(index));
	}

	private Set<double[]> indexNoValueSet(int index) {
		// Stored under AxisItem.total() in the slot's item-set map.
		return map(index, indexItemSets).computeIfAbsent(AxisItem.total(),
			t->Immutable.immutableSet(totalTotalTally(), indexTotalTally(index)));
	}

	private Set<double[]> indexItemSet(int index, AxisItem<Y> yItem) {
		return map(index, indexItemSets).computeIfAbsent(yItem,
			t->Immutable.immutableSet(totalTotalTally(), indexTotalTally(index),
				totalItemTally(yItem),
				indexItemTally(index, yItem)));
	}

	/**
	 * Several slots are never cached: e.g. flags {0, 2} and values {a, b} give the grand total,
	 * slot 0 and slot 2 totals, then total, slot 0 and slot 2 arrays for each of a and b, ten
	 * arrays in all.
	 */
	private Set<double[]> flagsValuesSet(BitSet flags, @Nullable StatValues<Y> values) {
		if (null==values) {
			return flagsIrrelevantSet(flags);
		}
		if (values.isEmpty()) {
			return flagsNoValueSet(flags);
		}
		if (values.isUnique()) {
			return flagsValueSet(flags, values.unique());
		}
		List<double @NonNull []> list=list();
		list.add(totalTotalTally());
		for (int index=flags.nextSetBit(0); index>=0; index=flags.nextSetBit(index+1)) {
			list.add(indexTotalTally(index));
		}
		for (@Nullable Y y : values) {
			yValueItem(y).ifPresent(
				yItem->{
					list.add(totalItemTally(yItem));
					for (int index=flags.nextSetBit(0); index>=0; index=flags.nextSetBit(index+1)) {
						list.add(indexItemTally(index, yItem));
					}
				});
		}
		return set(list);
	}

	private Set<double[]> flagsValueSet(BitSet flags, @Nullable Y value) {
		// A value without an axis item falls back to totals only, one per flagged slot plus the
		// grand total.
		return Utils.ifEmptyGet(this.yValueItem(value)
				.map(yItem->flagsItemSet(flags, yItem)),
			()->flagsNoValueSet(flags));
	}

	private Set<double[]> flagsNoEntriesSet(BitSet flags) {
		return Utils.ifEmptyGet(this.yAxis.getNoWorklogsAxisItem()
				.map(yItem->flagsItemSet(flags, yItem)),
			()->flagsNoValueSet(flags));
	}

	private Set<double[]> flagsIrrelevantSet(BitSet flags) {
		return Utils.ifEmptyGet(this.yAxis.getIrrelevantAxisItem()
				.map(yItem->flagsItemSet(flags, yItem)),
			()->flagsNoValueSet(flags));
	}

	private Set<double[]> flagsNoValueSet(BitSet flags) {
		// Grand total plus one total array per flagged slot.
		List<double @NonNull []> list=list();
		list.add(totalTotalTally());
		for (int index=flags.nextSetBit(0); index>=0; index=flags.nextSetBit(index+1)) {
			list.add(indexTotalTally(index));
		}
		return set(list);
	}

	private Set<double[]> flagsItemSet(BitSet flags, AxisItem<Y> yItem) {
		// For flags {0, 2} and item y: grand total, total[y], slot 0 total, slot 0[y], slot 2
		// total, slot 2[y].
		List<double @NonNull []> list=list();
		list.add(totalTotalTally());
		list.add(totalItemTally(yItem));
		for (int index=flags.nextSetBit(0); index>=0; index=flags.nextSetBit(index+1)) {
			list.add(indexTotalTally(index));
			list.add(indexItemTally(index, yItem));
		}
		return set(list);
	}

	private double[] totalTotalTally() {
		// The grand total is the Total column's AxisItem.total() tally, kept in a field to skip
		// the map lookup.
		if (null!=this.totalTotalTally) {
			return this.totalTotalTally;
		}
		return this.totalTotalTally=totalItemTally(AxisItem.total());
	}

	private double[] totalItemTally(AxisItem<Y> yItem) {
		// newTally() comes from the base class; each array created here becomes a cell of the
		// result grid.
		return this.totalItemTallies.computeIfAbsent(yItem, v->newTally());
	}

	private double[] noneTotalTally() {
		// The none column's AxisItem.total() tally, kept in a field; non-null means the none
		// column was tallied.
		if (null!=this.noneTotalTally) {
			return this.noneTotalTally;
		}
		return this.noneTotalTally=noneItemTally(AxisItem.total());
	}

	private double[] noneItemTally(AxisItem<Y> yItem) {
		return this.noneItemTallies.computeIfAbsent(yItem, v->newTally());
	}

	private double[] indexTotalTally(int index) {
		// Kept both in the array slot and in the slot's item map under AxisItem.total();
		// getColumns checks the array slot to decide whether the clause was tallied.
		final double[] tally=this.indexTotalTallies[index];
		if (null!=tally) {
			return tally;
		}
		return this.indexTotalTallies[index]=indexItemTally(index, AxisItem.total());
	}

	private double[] indexItemTally(int index, AxisItem<Y> yItem) {
		return map(index, indexItemTallies).computeIfAbsent(yItem, v->newTally());
	}

	private Optional<AxisItem<Y>> yValueItem(@Nullable Y value) {
		return this.yValueItems.computeIfAbsent(value, v->{
			// The limit check runs only for values not yet cached: with a limit of 3 and three
			// values cached, a fourth distinct value throws, while repeats of known values never
			// do; values without an item also count.
			if (this.yAxisLimits&&(this.yValueItems.size()>=this.axisItemsLimit)) {
				throw TallyLimitExceededException.rows(this.axisItemsLimit);
			}
			if (null==v) {
				return this.yAxis.getEmptyTermAxisItem();
			}
			return this.yAxis.getValueAxisItem(v);
		});
	}

	@Override
	protected void tallyLimitExceeded(TallyKey key, int value) {
		// After the base class records the overflow, every tally and cache is dropped; later calls
		// see wasTallyLimitExceeded and return empty lists or throw.
		super.tallyLimitExceeded(key, value);
		this.totalTotalTally=null;
		this.totalItemTallies.clear();
		this.totalItemSets.clear();
		this.totalValueSets.clear();
		this.noneTotalTally=null;
		this.noneItemTallies.clear();
		this.noneItemSets.clear();
		this.noneValueSets.clear();
		this.yValueItems.clear();
		Arrays.fill(this.indexTotalTallies, null);
		Arrays.fill(this.indexItemTallies, null);
		Arrays.fill(this.indexItemSets, null);
		Arrays.fill(this.indexValueSets, null);
	}

	private List<double @NonNull []> list() {
		// Returns the shared scratch list, cleared; each caller turns it into a set with set()
		// before list() is called again, or the contents would be overwritten.
		final List<double @NonNull []> list=this.cachedList;
		list.clear();
		return list;
	}

	private static Set<double @NonNull []> set(List<double @NonNull []> list) {
		// Copies into an immutable set; the assertion checks that no array was added twice, which
		// would leave the set smaller than the list.
		final Set<double @NonNull []> set=Immutable.immutableSetCopy(list);
		assert set.size()==list.size() : list;
		return set;
	}

	private static <K, V> Map<K, V> map(int index,
		@SuppressWarnings("null") @Nullable Map<K, V>[] array) {
		// Creates the slot's map on first use and stores it back into the array.
		final Map<K, V> map=array[index];
		if (null!=map) {
			return map;
		}
		return array[index]=new HashMap<>();
	}

	@Override
	public final List<@NonNull AxisItem<X>> getColumns() {
		// Nothing tallied at all, or tallies dropped after the limit, gives an empty list.
		if (wasTallyLimitExceeded()||
			(null==this.totalTotalTally)) {
			return Collections.emptyList();
		}
		List<@NonNull AxisItem<X>> items=new ArrayList<>();
		// Clause columns keep their given order and appear only when tallied; a match-all clause
		// (slot -1) appears whenever the Total column has a tally.
		for (AxisItem<X> item : this.xClauseItems) {
			Integer clauseIndex=xClauseSlotIndexes.get(item);
			if ((null==clauseIndex)||
				(null==((clauseIndex<0)?this.totalTotalTally:
					indexTotalTallies[clauseIndex]))) {
				// Not tallied
				continue;
			}
			items.add(item);
		}
		// The none column follows the clauses when it was tallied and a none item exists, and
		// Total always comes last.
		if ((null!=this.noneTotalTally)&&
			(null!=this.xNoneItem)) {
			items.add(this.xNoneItem);
		}
		items.add(AxisItem.total());

		return Immutable.immutableListCopy(items);
	}

	@Override
	public boolean hasColumnsOverlap() {
		return this.foundColumnsOverlap;
	}

	@Override
	public final List<@NonNull AxisItem<Y>> getRows() {
		if (wasTallyLimitExceeded()||
			(null==this.totalTotalTally)) {
			return Collections.emptyList();
		}
		// All values known to the terms mapper
		List<@NonNull AxisItem<Y>> items=new ArrayList<>();
		// Rows are every value the terms mapper met that has an axis item, then the no-worklogs
		// and irrelevant items only if some issue was counted into them, and Total last.
		for (Y value : this.yMapper.getMappedValues()) {
			yValueItem(value).ifPresent(items::add);
		}
		this.yAxis.getNoWorklogsAxisItem()
			.filter(this.totalItemTallies::containsKey)
			.ifPresent(items::add);
		this.yAxis.getIrrelevantAxisItem()
			.filter(this.totalItemTallies::containsKey)
			.ifPresent(items::add);
		items.add(AxisItem.total());

		return Immutable.immutableListCopy(items);
	}

	@Override
	public Optional<double[]> getTally(
		AxisItem<X> x, AxisItem<Y> y) {
		// Tallies are gone after the limit was exceeded, so a read is refused rather than reported
		// as empty.
		if (wasTallyLimitExceeded()) {
			throw new IllegalStateException("Tally limit exceeded");
		}
		return Optional.ofNullable(getItemsTally(x, y));
	}

	private double @Nullable [] getItemsTally(AxisItem<X> x, AxisItem<Y> y) {
		// The Total and none columns read their own maps; any other column must be one of the
		// clause items.
		if (x.equals(AxisItem.total())) {
			return this.totalItemTallies.get(y);
		}
		if (x.equals(this.xNoneItem)) {
			return this.noneItemTallies.get(y);
		}
		assert this.xClauseItems.contains(x) : x+" @ "+this.xClauseItems;
		// A clause without a slot, or with a slot never tallied, yields null and so an empty
		// Optional.
		Map<AxisItem<Y>, double[]> map=getClauseCell(x, this.indexItemTallies,
			this.totalItemTallies);
		return (null!=map)?map.get(y):null;
	}

	private <T> @Nullable T getClauseCell(AxisItem<X> clauseItem,
		@SuppressWarnings("null") @Nullable T[] indexedCells, @Nullable T totalCell) {
		// Cells of a clause with slot -1 are the Total column's cells, matching how its entries
		// were tallied.
		Integer clauseIndex=this.xClauseSlotIndexes.get(clauseItem);
		if (null==clauseIndex) {
			return null;
		}
		if (clauseIndex<0) {
			return totalCell;
		}
		return indexedCells[clauseIndex];
	}

}
