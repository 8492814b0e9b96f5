/*
 * Routes each worklog entry, or each issue with no entries, to the double[] tally cells of a
 * two-dimensional table. Its columns are quick-filter clauses and its rows are issue field terms.
 * setNextReader and setReaderDocId mark which precomputed issue bitsets hold the current document
 * and map that document's row terms. getEntryTallies then marks the matching worklog bitsets,
 * turns both flag sets into matched clause slots, and returns the cells for the total, matched or
 * none columns, each crossed with the total row and every value row. Cells and the sets grouping
 * them are created lazily and cached until the tally limit resets them, and getColumns, getRows
 * and getTally read back only cells that exist.
 */
package com.ixderix.rf.collect.twod;

import com.ixderix.rf.collect.common.TallyKey;
import com.ixderix.rf.collect.common.TallyLimitExceededException;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.tally.AbstractWorklogTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.collect.tally.worklog.IssueEntriesFilter;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.query.QuickFilterClause;
import com.ixderix.rf.stats.axis.ClausesStatAxis;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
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
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Column cells come in three kinds: the total column, the none column, and one slot per filtered
 * clause. A clause matching every issue and entry shares the total column's cells, and a clause
 * matching nothing gets no slot at all.
 */
final class MixedClauseTermsAxesWorklogTallyMapper<X, Y> extends AbstractWorklogTallyMapper
		implements TwoAxesTallyMapper<X, Y> {

	/**
	 * Added to leaf-relative doc ids to probe the global issue bitsets; Long.MIN_VALUE while no
	 * reader is attached.
	 */
	private long docBase = Long.MIN_VALUE;
	/**
	 * Stays null until something is tallied, which getColumns and getRows use as the sign that the
	 * table is empty.
	 */
	private double @Nullable [] totalTotalTally;
	/**
	 * Total column cell per row item; it also holds the total/total cell under AxisItem.total().
	 */
	private final Map<@NonNull AxisItem<Y>, double @NonNull []> totalItemTallies;
	/**
	 * AxisItem.total() keys the set used when no row value applies.
	 */
	private final Map<@NonNull AxisItem<Y>, @NonNull Set<double[]>> totalItemSets;
	/**
	 * Keyed by single row value, including null; a value without an axis item maps to the no-value
	 * set.
	 */
	private final Map<@Nullable Y, @NonNull Set<double[]>> totalValueSets;
	/**
	 * The none fields mirror the total ones; none cells are used only when no slot matched and no
	 * clause matches all.
	 */
	private double @Nullable [] noneTotalTally;
	private final Map<@NonNull AxisItem<Y>, double @NonNull []> noneItemTallies;
	private final Map<@NonNull AxisItem<Y>, @NonNull Set<double[]>> noneItemSets;
	private final Map<@Nullable Y, @NonNull Set<double[]>> noneValueSets;
	/**
	 * Per clause slot, the total row cell, or null until that slot first matches an entry.
	 */
	private final double[] @Nullable [] indexTotalTallies;
	/**
	 * Per slot, a map that map() allocates on first use; a null entry means the slot has no cells
	 * yet.
	 */
	private final @Nullable Map<@NonNull AxisItem<Y>, double @NonNull []>[] indexItemTallies;
	private final @Nullable Map<@NonNull AxisItem<Y>, @NonNull Set<double[]>>[] indexItemSets;
	private final @Nullable Map<@Nullable Y, @NonNull Set<double[]>>[] indexValueSets;
	/**
	 * Shared buffer handed out by list(); each user copies it into a new set before list() is
	 * called again.
	 */
	private final List<double[]> cachedList = new ArrayList<>();
	private final List<@NonNull? extends AxisItem<X>> xClauseItems;
	private final @Nullable AxisItem<X> xNoneItem;
	/**
	 * Slot of each clause item: -1 for a match-all clause, absent for a clause that matches
	 * nothing.
	 */
	private final Map<AxisItem<X>, Integer> xClauseSlotIndexes;
	/**
	 * When true, entries matching no slot count only in total cells, since the match-all column
	 * reads those same cells.
	 */
	private final boolean hasMatchAllClause;
	/**
	 * Scratch set of matched clause slots, recomputed for every entry.
	 */
	private final BitSet clauseSlotFlags;
	/**
	 * issueDocIdBitsetFlags marks which of these distinct bitsets contain the current issue
	 * document.
	 */
	private final ImmutableBitset[] issueDocIdBitsets;
	private final BitSet issueDocIdBitsetFlags;
	/**
	 * worklogIdBitsetFlags marks which of these distinct bitsets contain the current worklog id.
	 */
	private final ImmutableBitset[] worklogIdBitsets;
	private final BitSet worklogIdBitsetFlags;
	/**
	 * Per slot, the index into issueDocIdBitsets of the clause's issues-with-all-entries bitset,
	 * or -1.
	 */
	private final int[] issueDocIdFlagIndex;
	/**
	 * Per slot, the issue bitset index of the clause's issue-and-entry filter, or -1;
	 * entryWorklogIdFlagIndex holds the paired worklog bitset index.
	 */
	private final int[] entryIssueDocIdFlagIndex;
	private final int[] entryWorklogIdFlagIndex;
	/**
	 * Set once any entry matched two or more slots; it is never reset.
	 */
	private boolean foundColumnsOverlap;
	@SuppressWarnings("null") private final IssueTermsStatAxis<Y> yAxis;
	@SuppressWarnings("null") private final RelevantTermsReader yReader;
	@SuppressWarnings("null") private final StatTermsMapper<Y> yMapper;
	/**
	 * True only for option axes, where yValueItem caps the number of distinct row values.
	 */
	private final boolean yAxisLimits;
	/**
	 * An empty Optional means the value has no row, so only total-row cells are tallied for it.
	 */
	private final Map<@Nullable Y, @NonNull Optional<AxisItem<Y>>> yValueItems = new HashMap<>();
	/**
	 * Null when the reader returned no terms for the document, which routes its entries to the
	 * irrelevant row.
	 */
	private @Nullable StatValues<Y> yValues = null;

	public <XI extends AxisItem<X>> MixedClauseTermsAxesWorklogTallyMapper(TallySource tallySource,
			ClausesStatAxis<X, XI> clauseAxis, Function<@NonNull XI, @NonNull QuickFilterClause> xClauseFiltersFunc,
			Map<QuickFilterClause, IssueEntriesFilter> issueEntryFilters, IssueTermsStatAxis<Y> termsAxis,
			LuceneReaderHelper luceneHelper, PluginConfigHelper configHelper) {
		super(tallySource, configHelper);
		// X axis
		this.xClauseItems = clauseAxis.getOrderedClauseItems();
		this.xNoneItem = clauseAxis.optNoneItem().orElse(null);
		// collect already filtered sets
		final IssueEntriesFilter[] uniqueFilters = issueEntryFilters.values().stream().distinct()
				.toArray(IssueEntriesFilter[]::new);
		// Each distinct filter is sorted once by kind; the two special filters carry no bitsets.
		final List<IssueEntriesFilter.FilteredIssuesAllEntriesFilter> issueFilters = new ArrayList<>();
		final List<IssueEntriesFilter.FilteredIssuesAndEntriesFilter> entryFilters = new ArrayList<>();
		final List<IssueEntriesFilter.MixedIssuesAndEntriesFilter> mixedFilters = new ArrayList<>();
		for (final IssueEntriesFilter filter : uniqueFilters) {
			if (filter == IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES
					|| filter == IssueEntriesFilter.NO_ISSUES_NO_ENTRIES) {
				/*
				 * Ignore the 2 special filters here: they are not stored per issue, but handled
				 * explicitly.
				 */
				continue;
			}
			if (filter instanceof IssueEntriesFilter.FilteredIssuesAllEntriesFilter) {
				issueFilters.add((IssueEntriesFilter.FilteredIssuesAllEntriesFilter) filter);
				continue;
			}
			if (filter instanceof IssueEntriesFilter.FilteredIssuesAndEntriesFilter) {
				entryFilters.add((IssueEntriesFilter.FilteredIssuesAndEntriesFilter) filter);
				continue;
			}
			if (filter instanceof IssueEntriesFilter.MixedIssuesAndEntriesFilter) {
				mixedFilters.add((IssueEntriesFilter.MixedIssuesAndEntriesFilter) filter);
				continue;
			}
			// A filter outside the three known kinds cannot be turned into bitset tests.
			throw new AssertionError(filter);
		}
		// Gathers every bitset the filters reference; a mixed filter contributes its issue-only
		// bitset and its issue-and-entry pair.
		final Stream.Builder<ImmutableBitset> issueDocIdSets = Stream.builder();
		final Stream.Builder<ImmutableBitset> worklogIdSets = Stream.builder();
		for (final IssueEntriesFilter.FilteredIssuesAllEntriesFilter filter : issueFilters) {
			issueDocIdSets.add(filter.getIssueDocIds());
		}
		for (final IssueEntriesFilter.FilteredIssuesAndEntriesFilter filter : entryFilters) {
			issueDocIdSets.add(filter.getIssueDocIds());
			worklogIdSets.add(filter.getWorklogIds());
		}
		for (final IssueEntriesFilter.MixedIssuesAndEntriesFilter filter : mixedFilters) {
			issueDocIdSets.add(filter.getFilteredIssuesAllEntries().getIssueDocIds());
			issueDocIdSets.add(filter.getFilteredIssuesAndEntries().getIssueDocIds());
			worklogIdSets.add(filter.getFilteredIssuesAndEntries().getWorklogIds());
		}
		// Dropping duplicates means each bitset is probed once per document or worklog, however
		// many clauses share it.
		this.issueDocIdBitsets = issueDocIdSets.build().distinct().toArray(ImmutableBitset[]::new);
		this.worklogIdBitsets = worklogIdSets.build().distinct().toArray(ImmutableBitset[]::new);
		this.issueDocIdBitsetFlags = new BitSet(this.issueDocIdBitsets.length);
		this.worklogIdBitsetFlags = new BitSet(this.worklogIdBitsets.length);
		// Identity maps turn a bitset back into its array index, using the same instances the
		// filters return.
		final Map<ImmutableBitset, Integer> issueDocIdSetsIndex = new IdentityHashMap<>(this.issueDocIdBitsets.length);
		final Map<ImmutableBitset, Integer> worklogIdSetsIndex = new IdentityHashMap<>(this.worklogIdBitsets.length);
		for (int i = 0; i < this.issueDocIdBitsets.length; i++) {
			issueDocIdSetsIndex.put(this.issueDocIdBitsets[i], i);
		}
		for (int i = 0; i < this.worklogIdBitsets.length; i++) {
			worklogIdSetsIndex.put(this.worklogIdBitsets[i], i);
		}
		// index clause axis items
		this.xClauseSlotIndexes = new HashMap<>();
		final List<@NonNull XI> xIndexedClauses = new ArrayList<>();
		boolean matchAll = false;
		// Slots are assigned in axis order and only to filtered clauses, so slot i is
		// xIndexedClauses.get(i).
		for (final XI clauseItem : clauseAxis.getOrderedClauseItems()) {
			final QuickFilterClause filterClause = xClauseFiltersFunc.apply(clauseItem);
			final IssueEntriesFilter filter = issueEntryFilters.get(filterClause);
			// Leaving the clause out of xClauseSlotIndexes makes getColumns skip it and
			// getItemsTally return null for it.
			if (filter == IssueEntriesFilter.NO_ISSUES_NO_ENTRIES) {
				// skip clause complete
				continue;
			}
			// Slot -1 makes getClauseCell hand back the total column's cells for this clause.
			if (filter == IssueEntriesFilter.ALL_ISSUES_ALL_ENTRIES) {
				// special no clause case: match all (whole table)
				xClauseSlotIndexes.put(clauseItem, -1);
				matchAll = true;
				continue;
			}
			// regular filtered clause
			xClauseSlotIndexes.put(clauseItem, xIndexedClauses.size());
			xIndexedClauses.add(clauseItem);
		}
		this.hasMatchAllClause = matchAll;
		final int clauseIndexCount = xIndexedClauses.size();
		this.issueDocIdFlagIndex = new int[clauseIndexCount];
		this.entryIssueDocIdFlagIndex = new int[clauseIndexCount];
		this.entryWorklogIdFlagIndex = new int[clauseIndexCount];
		// Records which bitset indexes each slot's filter tests, with -1 for a part the filter
		// lacks. An issue-only filter whose bitset sits at issueDocIdBitsets[2] gives 2, -1, -1.
		for (int i = 0; i < xIndexedClauses.size(); i++) {
			final @NonNull XI xClauseItem = xIndexedClauses.get(i);
			final QuickFilterClause filterClause = xClauseFiltersFunc.apply(xClauseItem);
			final IssueEntriesFilter filter = issueEntryFilters.get(filterClause);
			Integer issueDocIdClauseFlagIndex = -1;
			Integer entryIssueDocIdClauseFlagIndex = -1;
			Integer entryWorklogIdClauseFlagIndex = -1;
			if (filter instanceof IssueEntriesFilter.FilteredIssuesAllEntriesFilter) {
				final IssueEntriesFilter.FilteredIssuesAllEntriesFilter f = (IssueEntriesFilter.FilteredIssuesAllEntriesFilter) filter;
				issueDocIdClauseFlagIndex = issueDocIdSetsIndex.get(f.getIssueDocIds());

			} else if (filter instanceof IssueEntriesFilter.FilteredIssuesAndEntriesFilter) {
				final IssueEntriesFilter.FilteredIssuesAndEntriesFilter f = (IssueEntriesFilter.FilteredIssuesAndEntriesFilter) filter;
				entryIssueDocIdClauseFlagIndex = issueDocIdSetsIndex.get(f.getIssueDocIds());
				entryWorklogIdClauseFlagIndex = worklogIdSetsIndex.get(f.getWorklogIds());
			} else if (filter instanceof IssueEntriesFilter.MixedIssuesAndEntriesFilter) {
				final IssueEntriesFilter.MixedIssuesAndEntriesFilter f = (IssueEntriesFilter.MixedIssuesAndEntriesFilter) filter;
				issueDocIdClauseFlagIndex = issueDocIdSetsIndex
						.get(f.getFilteredIssuesAllEntries().getIssueDocIds());
				entryIssueDocIdClauseFlagIndex = issueDocIdSetsIndex
						.get(f.getFilteredIssuesAndEntries().getIssueDocIds());
				entryWorklogIdClauseFlagIndex = worklogIdSetsIndex
						.get(f.getFilteredIssuesAndEntries().getWorklogIds());
			} else {
				throw new AssertionError(filter);
			}
			// A null here would mean the filter's bitset was not among the indexed instances.
			assert null != issueDocIdClauseFlagIndex : xClauseItem;
			assert null != entryIssueDocIdClauseFlagIndex : xClauseItem;
			assert null != entryWorklogIdClauseFlagIndex : xClauseItem;
			this.issueDocIdFlagIndex[i] = issueDocIdClauseFlagIndex;
			this.entryIssueDocIdFlagIndex[i] = entryIssueDocIdClauseFlagIndex;
			this.entryWorklogIdFlagIndex[i] = entryWorklogIdClauseFlagIndex;
		}
		this.clauseSlotFlags = new BitSet(clauseIndexCount);
		// Y axis
		this.yAxis = termsAxis;
		this.yReader = termsAxis.getTermsReader(luceneHelper);
		this.yMapper = termsAxis.getTermsMapper(luceneHelper);
		this.yAxisLimits = yAxis instanceof OptionsStatAxis;
		// cached items: total and none
		this.totalValueSets = new HashMap<>();
		this.noneValueSets = new HashMap<>();
		this.totalItemSets = new HashMap<>();
		this.noneItemSets = new HashMap<>();
		this.totalItemTallies = new HashMap<>();
		this.noneItemTallies = new HashMap<>();
		// cached clauses arrays
		this.indexTotalTallies = new double[clauseIndexCount] @Nullable [];
		this.indexValueSets = (Map<@Nullable Y, @NonNull Set<double[]>>[]) new @Nullable Map[clauseIndexCount];
		this.indexItemSets = (Map<@NonNull AxisItem<Y>, @NonNull Set<double[]>>[]) new @Nullable Map[clauseIndexCount];
		this.indexItemTallies = (Map<@NonNull AxisItem<Y>, double @NonNull []>[]) new @Nullable Map[clauseIndexCount];
	}

	/**
	 * Requests no Lucene fields through the consumer; the row terms are read by yReader in
	 * setReaderDocId instead.
	 */
	@Override
	protected void initTerms(final Consumer<@NonNull String> luceneFieldConsumer) {
		// ignore
	}

	/**
	 * Keeps no state from the entry iterator; getEntryTallies works only from the worklog id it
	 * receives.
	 */
	@Override
	protected void attach(final WorklogEntryIterator entryIterator) {
		// ignore
	}

	/**
	 * docBase must be set before setReaderDocId adds it to leaf doc ids, and yReader is moved to
	 * the same leaf.
	 */
	@Override
	public void setNextReader(final @NonNull LeafReaderContext ctx) throws IOException {
		super.setNextReader(ctx);
		this.docBase = ctx.docBase;
		this.yReader.setNextReader(ctx);
	}

	@Override
	public void clearReader() {
		super.clearReader();
		this.docBase = Long.MIN_VALUE;
		this.yReader.clearReader();
	}

	/**
	 * Runs per issue document before its entries are tallied. It marks every issue bitset
	 * containing the global id and maps the document's row terms. With docBase 1000 and
	 * readerDocId 5, id 1005 is probed.
	 */
	@Override
	protected void setReaderDocId(final int readerDocId) throws IOException {
		this.issueDocIdBitsetFlags.clear();
		final long globalDocId = this.docBase + readerDocId;
		for (int i = 0; i < this.issueDocIdBitsets.length; i++) {
			if (this.issueDocIdBitsets[i].get(globalDocId)) {
				this.issueDocIdBitsetFlags.set(i);
			}
		}
		final List<String> yTerms = this.yReader.getTerms(readerDocId);
		this.yValues = null == yTerms ? null : this.yMapper.mapIssueFieldTerms(yTerms);
	}

	@Override
	protected void clearReaderDocId() {
		// With no issue flags, both computeSlotFlags overloads yield no slot, so later tallies go
		// to total or none cells.
		this.issueDocIdBitsetFlags.clear();
	}

	/**
	 * Worklog flags are rebuilt for each entry, while the issue flags from setReaderDocId stay
	 * fixed for all entries of that issue.
	 */
	@Override
	protected Set<double[]> getEntryTallies(final long worklogId) {
		this.worklogIdBitsetFlags.clear();
		for (int i = 0; i < this.worklogIdBitsets.length; i++) {
			if (this.worklogIdBitsets[i].get(worklogId)) {
				this.worklogIdBitsetFlags.set(i);
			}
		}
		computeSlotFlags(this.clauseSlotFlags, this.issueDocIdBitsetFlags, this.worklogIdBitsetFlags,
				this.issueDocIdFlagIndex, this.entryIssueDocIdFlagIndex, this.entryWorklogIdFlagIndex);
		return getEntryTalliesForFlags(this.clauseSlotFlags, this.yValues);
	}

	@Override
	protected Set<double[]> getNoEntryTallies() {
		// An issue without entries can match only issue-only filters, so worklog bitsets are not
		// consulted.
		computeSlotFlags(this.clauseSlotFlags, this.issueDocIdBitsetFlags, this.issueDocIdFlagIndex);
		return getEntryTalliesForFlags(this.clauseSlotFlags, this.yValues);
	}

	/**
	 * Chooses cells by matched slot count. Zero gives the total or none sets, one gives the cached
	 * per-slot sets, and two or more give sets built fresh for that combination and record the
	 * overlap.
	 */
	private Set<double[]> getEntryTalliesForFlags(final BitSet slotFlags, final @Nullable StatValues<Y> values) {
		switch (slotFlags.cardinality()) {
		case 0:
			// With a match-all clause the entry already lies in that clause's column, which is the
			// total column, so no none cell is touched.
			return this.hasMatchAllClause ? totalValuesSet(values) : noneValuesSet(values);
		case 1:
			return indexValuesSet(slotFlags.nextSetBit(0), values);
		default:
			this.foundColumnsOverlap = true;
			return flagsValuesSet(slotFlags, values);
		}
	}

	/**
	 * For each slot, sets the flag when the issue is in its issue-only bitset, or when the issue
	 * and worklog are in its issue-and-entry pair. Take slot 0 = (2, -1, -1), slot 1 = (-1, 0, 1),
	 * issue flags {0, 2} and worklog flags {1}: both slots match, so cardinality 2 marks an
	 * overlap.
	 */
	private static void computeSlotFlags(final BitSet slotFlags, final BitSet issueDocIdBitsetFlags,
			final BitSet worklogIdBitsetFlags, final int[] issueDocIdFlagIndex, final int[] entryIssueDocIdFlagIndex,
			final int[] entryWorklogIdFlagIndex) {
		slotFlags.clear();
		// Every clause kind needs the issue in one of its issue bitsets, so an issue outside all
		// of them matches no slot.
		if (issueDocIdBitsetFlags.isEmpty()) {
			return;
		}
		/*
		 * issueDocIdFlagIndex holds, per clause slot, the index of its issue-only bitset,
		 * or -1 if the clause has none.
		 */
		if (worklogIdBitsetFlags.isEmpty()) {
			// no entry filter matched this worklog: only issue-only filters can match
			for (int i = 0; i < issueDocIdFlagIndex.length; i++) {
				final int issueDocIdIdx = issueDocIdFlagIndex[i];
				if (issueDocIdIdx >= 0 && issueDocIdBitsetFlags.get(issueDocIdIdx)) {
					// clause index is a column index too
					slotFlags.set(i);
				}
			}
		} else {
			for (int i = 0; i < issueDocIdFlagIndex.length; i++) {
				final int issueDocIdIdx = issueDocIdFlagIndex[i];
				if (issueDocIdIdx >= 0 && issueDocIdBitsetFlags.get(issueDocIdIdx)) {
					// all entries of a matched issue
					slotFlags.set(i);
				} else {
					// entry filter: both the issue and the worklog must match
					final int entryIssueIdIdx = entryIssueDocIdFlagIndex[i];
					final int entryWorklogIdx = entryWorklogIdFlagIndex[i];
					// Both entry indexes are assigned together for entry and mixed filters, so
					// they are both set or both -1.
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

	/**
	 * Same issue-only test as the first branch of the entry overload, without any worklog check.
	 */
	private static void computeSlotFlags(final BitSet slotFlags, final BitSet issueDocIdBitsetFlags,
			final int[] issueDocIdFlagIndex) {
		slotFlags.clear();
		if (issueDocIdBitsetFlags.isEmpty()) {
			return;
		}
		/*
		 * Issue without entries: only issue-only filters can match. issueDocIdFlagIndex
		 * holds, per clause slot, the index of its issue-only bitset, or -1 if none.
		 */
		for (int i = 0; i < issueDocIdFlagIndex.length; i++) {
			final int issueDocIdIdx = issueDocIdFlagIndex[i];
			if (issueDocIdIdx >= 0 && issueDocIdBitsetFlags.get(issueDocIdIdx)) {
				// clause index is a column index too
				slotFlags.set(i);
			}
		}
	}

	/**
	 * Cases in order: no terms gives the irrelevant row, empty values give the total row only, one
	 * value gives a cached set, and several give a fresh set of total/total plus one row cell per
	 * mapped value.
	 */
	private Set<double[]> totalValuesSet(final @Nullable StatValues<Y> values) {
		if (null == values) {
			return totalIrrelevantSet();
		}
		if (values.isEmpty()) {
			return totalNoValueSet();
		}
		if (values.isUnique()) {
			return totalValueSet(values.unique());
		}
		final List<double[]> list = list();
		list.add(totalTotalTally());
		// A value without a row item adds nothing; its entry still counts in total/total.
		for (final @Nullable Y y : values) {
			yValueItem(y).ifPresent(yItem -> {
				list.add(totalItemTally(yItem));
			});
		}
		return set(list);
	}

	/**
	 * Cached per value, so a repeated value skips the item lookup; an unmapped value falls back to
	 * the total-row-only set.
	 */
	private Set<double[]> totalValueSet(final @Nullable Y value) {
		return this.totalValueSets.computeIfAbsent(value, v -> Utils.ifEmptyGet(yValueItem(v).map(this::totalItemSet),
				this::totalNoValueSet));
	}

	/**
	 * Uses the axis' irrelevant row when it defines one, else only the total row.
	 */
	private Set<double[]> totalIrrelevantSet() {
		return Utils.ifEmptyGet(this.yAxis.getIrrelevantAxisItem().map(this::totalItemSet),
				this::totalNoValueSet);
	}

	/**
	 * The set holding just the total/total cell, cached under AxisItem.total().
	 */
	private Set<double[]> totalNoValueSet() {
		return this.totalItemSets.computeIfAbsent(AxisItem.total(),
				t -> Immutable.immutableSet(totalTotalTally()));
	}

	private Set<double[]> totalItemSet(final AxisItem<Y> yItem) {
		return this.totalItemSets.computeIfAbsent(yItem,
				t -> Immutable.immutableSet(totalTotalTally(), totalItemTally(yItem)));
	}

	/**
	 * Same cases as totalValuesSet, but each total column cell is paired with the matching none
	 * column cell.
	 */
	private Set<double[]> noneValuesSet(final @Nullable StatValues<Y> values) {
		if (null == values) {
			return noneIrrelevantSet();
		}
		if (values.isEmpty()) {
			return noneNoValueSet();
		}
		if (values.isUnique()) {
			return noneValueSet(values.unique());
		}
		final List<double[]> list = list();
		list.add(totalTotalTally());
		list.add(noneTotalTally());
		for (final @Nullable Y y : values) {
			yValueItem(y).ifPresent(yItem -> {
				list.add(totalItemTally(yItem));
				list.add(noneItemTally(yItem));
			});
		}
		return set(list);
	}

	private Set<double[]> noneValueSet(final @Nullable Y value) {
		return this.noneValueSets.computeIfAbsent(value, v -> Utils.ifEmptyGet(yValueItem(v).map(this::noneItemSet),
				this::noneNoValueSet));
	}

	private Set<double[]> noneIrrelevantSet() {
		return Utils.ifEmptyGet(this.yAxis.getIrrelevantAxisItem().map(this::noneItemSet),
				this::noneNoValueSet);
	}

	/**
	 * The total/total and none/total cells only, cached under AxisItem.total().
	 */
	private Set<double[]> noneNoValueSet() {
		return this.noneItemSets.computeIfAbsent(AxisItem.total(),
				t -> Immutable.immutableSet(totalTotalTally(), noneTotalTally()));
	}

	private Set<double[]> noneItemSet(final AxisItem<Y> yItem) {
		return this.noneItemSets.computeIfAbsent(yItem, t -> Immutable.immutableSet(totalTotalTally(),
				noneTotalTally(), totalItemTally(yItem), noneItemTally(yItem)));
	}

	/**
	 * Same cases for one slot. Row cells are added first, so a multi-value list with no mapped
	 * value shows up as empty and is replaced by the cached no-value set before the totals are
	 * appended.
	 */
	private Set<double[]> indexValuesSet(final int index, final @Nullable StatValues<Y> values) {
		if (null == values) {
			return indexIrrelevantSet(index);
		}
		if (values.isEmpty()) {
			return indexNoValueSet(index);
		}
		if (values.isUnique()) {
			return indexValueSet(index, values.unique());
		}
		final List<double[]> list = list();
		for (final @Nullable Y y : values) {
			yValueItem(y).ifPresent(yItem -> {
				list.add(totalItemTally(yItem));
				list.add(indexItemTally(index, yItem));
			});
		}
		if (list.isEmpty()) {
			return indexNoValueSet(index);
		}
		list.add(totalTotalTally());
		list.add(indexTotalTally(index));
		return set(list);
	}

	/**
	 * Cached per slot and value in a map allocated on first use.
	 */
	private Set<double[]> indexValueSet(final int index, final @Nullable Y value) {
		return map(index, this.indexValueSets).computeIfAbsent(value,
				v -> Utils.ifEmptyGet(yValueItem(v).map(yItem -> indexItemSet(index, yItem)),
						() -> indexNoValueSet(index)));
	}

	private Set<double[]> indexIrrelevantSet(final int index) {
		return Utils.ifEmptyGet(this.yAxis.getIrrelevantAxisItem().map(yItem -> indexItemSet(index, yItem)),
				() -> indexNoValueSet(index));
	}

	private Set<double[]> indexNoValueSet(final int index) {
		return map(index, this.indexItemSets).computeIfAbsent(AxisItem.total(),
				t -> Immutable.immutableSet(totalTotalTally(), indexTotalTally(index)));
	}

	private Set<double[]> indexItemSet(final int index, final AxisItem<Y> yItem) {
		return map(index, this.indexItemSets).computeIfAbsent(yItem, t -> Immutable.immutableSet(totalTotalTally(),
				indexTotalTally(index), totalItemTally(yItem), indexItemTally(index, yItem)));
	}

	/**
	 * Not cached, because the slot combination varies. For slots {0, 2} with one unmapped and one
	 * mapped value, the set holds 1 total/total, 2 slot totals, 1 total-column row cell and 2 slot
	 * row cells, which is 6.
	 */
	private Set<double[]> flagsValuesSet(final BitSet flags, final @Nullable StatValues<Y> values) {
		if (null == values) {
			return flagsIrrelevantSet(flags);
		}
		if (values.isEmpty()) {
			return flagsNoValueSet(flags);
		}
		if (values.isUnique()) {
			return flagsValueSet(flags, values.unique());
		}
		final List<double[]> list = list();
		list.add(totalTotalTally());
		for (int index = flags.nextSetBit(0); index >= 0; index = flags.nextSetBit(index + 1)) {
			list.add(indexTotalTally(index));
		}
		for (final @Nullable Y y : values) {
			yValueItem(y).ifPresent(yItem -> {
				list.add(totalItemTally(yItem));
				for (int index = flags.nextSetBit(0); index >= 0; index = flags.nextSetBit(index + 1)) {
					list.add(indexItemTally(index, yItem));
				}
			});
		}
		return set(list);
	}

	/**
	 * Unlike the single-slot case this is rebuilt on every call, since the flag combination is not
	 * a cache key.
	 */
	private Set<double[]> flagsValueSet(final BitSet flags, final @Nullable Y value) {
		return Utils.ifEmptyGet(yValueItem(value).map(yItem -> flagsItemSet(flags, yItem)),
				() -> flagsNoValueSet(flags));
	}

	private Set<double[]> flagsIrrelevantSet(final BitSet flags) {
		return Utils.ifEmptyGet(this.yAxis.getIrrelevantAxisItem().map(yItem -> flagsItemSet(flags, yItem)),
				() -> flagsNoValueSet(flags));
	}

	/**
	 * Holds total/total plus each matched slot's total row cell.
	 */
	private Set<double[]> flagsNoValueSet(final BitSet flags) {
		final List<double[]> list = list();
		list.add(totalTotalTally());
		for (int index = flags.nextSetBit(0); index >= 0; index = flags.nextSetBit(index + 1)) {
			list.add(indexTotalTally(index));
		}
		return set(list);
	}

	/**
	 * For each matched slot, adds both its total row cell and its cell in yItem's row.
	 */
	private Set<double[]> flagsItemSet(final BitSet flags, final AxisItem<Y> yItem) {
		final List<double[]> list = list();
		list.add(totalTotalTally());
		list.add(totalItemTally(yItem));
		for (int index = flags.nextSetBit(0); index >= 0; index = flags.nextSetBit(index + 1)) {
			list.add(indexTotalTally(index));
			list.add(indexItemTally(index, yItem));
		}
		return set(list);
	}

	/**
	 * Total row total cell
	 */
	private double[] totalTotalTally() {
		if (null != this.totalTotalTally) {
			return this.totalTotalTally;
		}
		// The cell is also kept in totalItemTallies under AxisItem.total(), so getItemsTally finds
		// it for the total/total lookup.
		return this.totalTotalTally = totalItemTally(AxisItem.total());
	}

	/**
	 * Total column, value row cell
	 */
	private double[] totalItemTally(final AxisItem<Y> yItem) {
		// Each cell is a fresh newTally() array created on first use, so rows no entry reached
		// stay absent.
		return this.totalItemTallies.computeIfAbsent(yItem, v -> newTally());
	}

	/**
	 * None column, total row cell
	 */
	private double[] noneTotalTally() {
		if (null != this.noneTotalTally) {
			return this.noneTotalTally;
		}
		// Also kept in noneItemTallies under AxisItem.total() for getItemsTally.
		return this.noneTotalTally = noneItemTally(AxisItem.total());
	}

	/**
	 * None column, value row cell
	 */
	private double[] noneItemTally(final AxisItem<Y> yItem) {
		return this.noneItemTallies.computeIfAbsent(yItem, v -> newTally());
	}

	/**
	 * Specific column, total row cell
	 */
	private double[] indexTotalTally(final int index) {
		final double[] tally = this.indexTotalTallies[index];
		if (null != tally) {
			return tally;
		}
		// Also kept in the slot's map under AxisItem.total(), so getItemsTally finds it.
		return this.indexTotalTallies[index] = indexItemTally(index, AxisItem.total());
	}

	/**
	 * Specific column, value row cell
	 */
	private double[] indexItemTally(final int index, final AxisItem<Y> yItem) {
		return map(index, this.indexItemTallies).computeIfAbsent(yItem, v -> newTally());
	}

	/**
	 * The limit check runs only when a new value is cached, and values without an item count too.
	 * With a limit of 50 and 50 values cached, the 51st distinct value throws.
	 */
	private Optional<AxisItem<Y>> yValueItem(final @Nullable Y value) {
		return this.yValueItems.computeIfAbsent(value, v -> {
			if (this.yAxisLimits && this.yValueItems.size() >= this.axisItemsLimit) {
				throw TallyLimitExceededException.rows(this.axisItemsLimit);
			}
			// A null value stands for an empty term and gets the axis' empty-term row.
			if (null == v) {
				return this.yAxis.getEmptyTermAxisItem();
			}
			return this.yAxis.getValueAxisItem(v);
		});
	}

	/**
	 * After the superclass handles the limit, every cell, cached set and row item is dropped, so
	 * later tallies start from new arrays. With totalTotalTally null again, getColumns and getRows
	 * return empty lists until a new cell is created.
	 */
	@Override
	protected void tallyLimitExceeded(final TallyKey key, final int value) {
		super.tallyLimitExceeded(key, value);
		this.totalTotalTally = null;
		this.totalItemTallies.clear();
		this.totalItemSets.clear();
		this.totalValueSets.clear();
		this.noneTotalTally = null;
		this.noneItemTallies.clear();
		this.noneItemSets.clear();
		this.noneValueSets.clear();
		this.yValueItems.clear();
		Arrays.fill(this.indexTotalTallies, null);
		Arrays.fill(this.indexItemTallies, null);
		Arrays.fill(this.indexItemSets, null);
		Arrays.fill(this.indexValueSets, null);
	}

	/**
	 * Empties and returns the shared buffer; whatever the previous caller left in it is lost.
	 */
	private List<double[]> list() {
		final List<double[]> list = this.cachedList;
		list.clear();
		return list;
	}

	/**
	 * Arrays hash by identity, so a duplicate means the same cell was listed twice and would
	 * otherwise be merged silently.
	 */
	private static Set<double[]> set(final List<double[]> list) {
		// the assertion detects duplicate tallies
		final Set<double[]> set = new HashSet<>(list);
		assert set.size() == list.size() : list;
		return set;
	}

	/**
	 * Allocates the slot's map on first access and stores it back into the array.
	 */
	private static <K, V> Map<K, V> map(final int index, final @Nullable Map<K, V>[] array) {
		final Map<K, V> map = array[index];
		if (null != map) {
			return map;
		}
		return array[index] = new HashMap<>();
	}

	/**
	 * Lists clause columns in axis order, then the none column, then the total column.
	 */
	@Override
	public final List<@NonNull AxisItem<X>> getColumns() {
		if (wasTallyLimitExceeded() || null == this.totalTotalTally) {
			return Collections.emptyList();
		}
		final List<@NonNull AxisItem<X>> items = new ArrayList<>();
		for (final AxisItem<X> item : this.xClauseItems) {
			final Integer idx = this.xClauseSlotIndexes.get(item);
			if (null == idx) {
				continue;
			}
			// A slot whose total row cell was never created had no matching entry. A match-all
			// clause (-1) reads totalTotalTally, which is non-null here, so it is always listed.
			if (null == (idx < 0 ? this.totalTotalTally : this.indexTotalTallies[idx])) {
				continue;
			}
			items.add(item);
		}
		// The none column is listed only when none cells exist and the axis defines a none item.
		if (null != this.noneTotalTally && null != this.xNoneItem) {
			items.add(this.xNoneItem);
		}
		items.add(AxisItem.total());
		return Immutable.immutableListCopy(items);
	}

	@Override
	public boolean hasColumnsOverlap() {
		return this.foundColumnsOverlap;
	}

	/**
	 * Rows follow the mapper's values in its order, passed through the same item cache and limit
	 * as tallying.
	 */
	@Override
	public final List<@NonNull AxisItem<Y>> getRows() {
		if (wasTallyLimitExceeded() || null == this.totalTotalTally) {
			return Collections.emptyList();
		}
		final List<@NonNull AxisItem<Y>> items = new ArrayList<>();
		for (final Y value : this.yMapper.getMappedValues()) {
			yValueItem(value).ifPresent(items::add);
		}
		// The irrelevant row is listed only when a total column cell exists for it.
		this.yAxis.getIrrelevantAxisItem().filter(this.totalItemTallies::containsKey).ifPresent(items::add);
		items.add(AxisItem.total());
		return Immutable.immutableListCopy(items);
	}

	/**
	 * Returns an empty Optional for a cell that was never created.
	 */
	@Override
	public Optional<double[]> getTally(final AxisItem<X> x, final AxisItem<Y> y) {
		if (wasTallyLimitExceeded()) {
			throw new IllegalStateException("Tally limit exceeded");
		}
		return Optional.ofNullable(getItemsTally(x, y));
	}

	/**
	 * Checks the total column first, then the none item, then clause slots; a missing slot or cell
	 * gives null.
	 */
	private double @Nullable [] getItemsTally(final AxisItem<X> x, final AxisItem<Y> y) {
		if (x.equals(AxisItem.total())) {
			// total column
			return this.totalItemTallies.get(y);
		}
		if (x.equals(this.xNoneItem)) {
			// none clause
			return this.noneItemTallies.get(y);
		}
		assert this.xClauseItems.contains(x) : x + " @ " + this.xClauseItems;
		final Map<AxisItem<Y>, double[]> map = getClauseCell(x, this.indexItemTallies, this.totalItemTallies);
		return map != null ? map.get(y) : null;
	}

	/**
	 * Resolves a clause to the cells it reads: none for a clause with no slot, the total column's
	 * for a match-all clause, else its slot's entry, which may still be null.
	 */
	private <V> @Nullable V getClauseCell(final AxisItem<X> clauseItem, final V[] indexedCells,
			final @Nullable V totalCell) {
		final Integer clauseIndex = this.xClauseSlotIndexes.get(clauseItem);
		if (null == clauseIndex) {
			// clause filter index is unknown
			return null;
		}
		if (clauseIndex < 0) {
			// match ALL issues, ALL entries -> same cells as the total column
			return totalCell;
		}
		return indexedCells[clauseIndex];
	}

}
