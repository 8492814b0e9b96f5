/*
 * Accumulates two-dimensional tallies over worklog entries by mapping each entry's X and Y terms
 * to axis items and keeping one double[] tally per pair of items. For every entry, getEntryTallies
 * returns the arrays that entry counts toward: the per-value X totals, the per-value Y totals, the
 * X×Y cells and the grand total. Documents without entries go to the "no worklogs" or "irrelevant"
 * items instead. Every array lives in itemItemTallies, keyed by X item and then by Y item, with
 * AxisItem.total() standing for a row or column total, so the other maps only cache lookups into
 * it. attach must run before getEntryTallies because it sets the term suppliers. Once a limit is
 * exceeded, all caches are dropped; getColumns and getRows then return empty lists and getTally
 * throws.
 */
package com.ixderix.rf.collect.twod;

import com.ixderix.rf.collect.common.TallyKey;
import com.ixderix.rf.collect.common.TallyLimitExceededException;
import com.ixderix.rf.collect.lucene.LuceneDocPredicate;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.tally.AbstractWorklogTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.collect.tally.worklog.WorklogEntryIterator;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.axis.WorklogTermsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.terms.StatValues;
import com.ixderix.rf.util.Immutable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class TwoWorklogAxesTallyMapper<X, Y> extends AbstractWorklogTallyMapper implements TwoAxesTallyMapper<X, Y> {
	private final WorklogTermsStatAxis<X> xAxis;
	/**
	 * Set by attach and null until then, so getEntryTallies would fail if it ran earlier.
	 */
	private Supplier<@NonNull String @Nullable []> xTermsSupplier = null;
	private final StatTermsMapper<X> xMapper;

	private final WorklogTermsStatAxis<Y> yAxis;
	private Supplier<@NonNull String @Nullable []> yTermsSupplier = null;
	private final StatTermsMapper<Y> yMapper;

	/**
	 * True only for option-based axes, and only then do xValueItem and yValueItem enforce
	 * axisItemsLimit, plus totalCellsLimit when both flags are true.
	 */
	private final boolean xAxisLimits;
	private final boolean yAxisLimits;

	/**
	 * Caches the axis item for each raw value, null included. Optional.empty records a value the
	 * axis does not show, so the lookup and the limit checks run once per distinct value.
	 */
	private final Map<@Nullable X, @NonNull Optional<AxisItem<X>>> xValueItems = new HashMap<>();
	private final Map<@Nullable Y, @NonNull Optional<AxisItem<Y>>> yValueItems = new HashMap<>();

	/**
	 * Built lazily, reused across documents and reset to null by tallyLimitExceeded.
	 */
	private @Nullable Set<double[]> noValuesSet;
	private @Nullable Set<double[]> noWorklogsSet;
	private @Nullable Set<double[]> irrelevantSet;

	/**
	 * Owns every tally array, and the other maps and fields only point into it. A key of
	 * AxisItem.total() on either side holds a row total, a column total or the grand total.
	 */
	private final Map<@NonNull AxisItem<X>, @NonNull Map<@NonNull AxisItem<Y>, double @NonNull []>> itemItemTallies = new HashMap<>();
	private final Map<@NonNull AxisItem<X>, double @NonNull []> itemTotalTallies = new HashMap<>();
	private final Map<@NonNull AxisItem<Y>, double @NonNull []> totalItemTallies = new HashMap<>();
	private double @Nullable [] totalTotalTally;

	/**
	 * Per-value caches whose Optional is empty when the value has no axis item.
	 */
	private final Map<@Nullable X, @NonNull Optional<double[]>> valueTotalTallies = new HashMap<>();
	private final Map<@Nullable Y, @NonNull Optional<double[]>> totalValueTallies = new HashMap<>();
	private final Map<@Nullable X, @NonNull Map<@Nullable Y, @NonNull Optional<double[]>>> valueValueTallies = new HashMap<>();

	/**
	 * Integer.MIN_VALUE marks that no document is current.
	 */
	private int readerDocId = Integer.MIN_VALUE;

	private final @Nullable LuceneDocPredicate wRelevant;

	/**
	 * Scratch list shared by list(), so its contents last only until the next list() call. Callers
	 * therefore copy it with set() before returning.
	 */
	private final List<double[]> cachedList = new ArrayList<>();

	public TwoWorklogAxesTallyMapper(final TallySource tallySource, final WorklogTermsStatAxis<X> xAxis,
			final WorklogTermsStatAxis<Y> yAxis, final LuceneReaderHelper luceneHelper,
			final PluginConfigHelper configHelper) {
		super(tallySource, configHelper);
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		wRelevant = luceneHelper.docPredicates().worklogsRelevantDocs();
		xMapper = xAxis.getTermsMapper(luceneHelper);
		yMapper = yAxis.getTermsMapper(luceneHelper);

		xAxisLimits = (xAxis instanceof OptionsStatAxis);
		yAxisLimits = (yAxis instanceof OptionsStatAxis);
	}

	@Override
	protected void initTerms(final Consumer<@NonNull String> luceneFieldConsumer) {
		luceneFieldConsumer.accept(xAxis.getWorklogEntryLuceneField());
		luceneFieldConsumer.accept(yAxis.getWorklogEntryLuceneField());
	}

	@Override
	protected void attach(final WorklogEntryIterator entryIterator) {
		xTermsSupplier = entryIterator.getTermsSupplier(xAxis.getWorklogEntryLuceneField());
		yTermsSupplier = entryIterator.getTermsSupplier(yAxis.getWorklogEntryLuceneField());
	}

	@Override
	public void setNextReader(final @NonNull LeafReaderContext ctx) throws IOException {
		super.setNextReader(ctx);
		if (null != wRelevant) {
			wRelevant.setNextReader(ctx);
		}
	}

	@Override
	public void clearReader() {
		super.clearReader();
		if (null != wRelevant) {
			wRelevant.clearReader();
		}
	}

	@Override
	protected void setReaderDocId(final int readerDocId) {
		this.readerDocId = readerDocId;
	}

	@Override
	protected void clearReaderDocId() {
		readerDocId = Integer.MIN_VALUE;
	}

	@Override
	protected Set<double[]> getEntryTallies(final long worklogId) {
		// Example: X values {a, b} and Y values {c}, all mapped, give a-total, b-total, total-c,
		// a-c and b-c, plus the grand total, for six arrays.
		final List<double[]> list = list();
		final StatValues<X> xValues = xMapper.mapWorklogAttrTerms(xTermsSupplier.get());
		final StatValues<Y> yValues = yMapper.mapWorklogAttrTerms(yTermsSupplier.get());
		for (final @Nullable X x : xValues) {
			valueTotalTally(x).ifPresent(list::add);
		}
		for (final @Nullable Y y : yValues) {
			totalValueTally(y).ifPresent(list::add);
		}
		for (final @Nullable X x : xValues) {
			for (final Y y : yValues) {
				valueValueTally(x, y).ifPresent(list::add);
			}
		}
		// No value mapped to a shown item, so the entry still counts toward the grand total alone.
		if (list.isEmpty()) {
			return noValuesSet();
		}
		list.add(totalTotalTally());
		return set(list);
	}

	@Override
	protected Set<double[]> getNoEntryTallies() throws IOException {
		boolean worklogsRelevant;
		// Without a relevance predicate, every document counts as having relevant worklogs.
		if (null != wRelevant) {
			worklogsRelevant = wRelevant.relevantForDoc(readerDocId);
		} else {
			worklogsRelevant = true;
		}
		if (worklogsRelevant) {
			return noEntriesSet();
		}
		return irrelevantSet();
	}

	/**
	 * Built once. The X item gets its column total and, if Y also has the item, the crossed cell;
	 * the Y row total is added independently. If neither axis defines the item, only the grand
	 * total is used.
	 */
	private Set<double[]> noEntriesSet() {
		if (null != noWorklogsSet) {
			return noWorklogsSet;
		}
		final List<double[]> list = list();

		final Optional<AxisItem<X>> xNoWorklogs = xAxis.getNoWorklogsAxisItem();
		final Optional<AxisItem<Y>> yNoWorklogs = yAxis.getNoWorklogsAxisItem();
		xNoWorklogs.ifPresent(xItem -> {
			list.add(itemTotalTally(xItem));
			yNoWorklogs.ifPresent(yItem -> list.add(itemItemTally(xItem, yItem)));
		});
		yNoWorklogs.ifPresent(yItem -> list.add(totalItemTally(yItem)));

		if (list.isEmpty()) {
			return noWorklogsSet = noValuesSet();
		}
		list.add(totalTotalTally());
		return noWorklogsSet = set(list);
	}

	/**
	 * Same shape as noEntriesSet, but built from each axis's irrelevant item.
	 */
	private Set<double[]> irrelevantSet() {
		if (null != irrelevantSet) {
			return irrelevantSet;
		}
		final List<double[]> list = list();

		final Optional<AxisItem<X>> xIrrelevant = xAxis.getIrrelevantAxisItem();
		final Optional<AxisItem<Y>> yIrrelevant = yAxis.getIrrelevantAxisItem();
		xIrrelevant.ifPresent(xItem -> {
			list.add(itemTotalTally(xItem));
			yIrrelevant.ifPresent(yItem -> list.add(itemItemTally(xItem, yItem)));
		});
		yIrrelevant.ifPresent(yItem -> list.add(totalItemTally(yItem)));

		if (list.isEmpty()) {
			return irrelevantSet = noValuesSet();
		}
		list.add(totalTotalTally());
		return irrelevantSet = set(list);
	}

	private Set<double[]> noValuesSet() {
		if (null != noValuesSet) {
			return noValuesSet;
		}
		return noValuesSet = Immutable.immutableSet(totalTotalTally());
	}

	private double[] totalTotalTally() {
		if (null != totalTotalTally) {
			return totalTotalTally;
		}
		// The grand total is the cell (total, total), so getTally reads it like any other cell.
		return totalTotalTally = itemItemTally(AxisItem.total(), AxisItem.total());
	}

	private double[] totalItemTally(final AxisItem<Y> yItem) {
		return totalItemTallies.computeIfAbsent(yItem, item -> itemItemTally(AxisItem.total(), item));
	}

	private Optional<double[]> totalValueTally(final @Nullable Y y) {
		return totalValueTallies.computeIfAbsent(y, v -> yValueItem(v).map(this::totalItemTally));
	}

	private double[] itemTotalTally(final AxisItem<X> xItem) {
		return itemTotalTallies.computeIfAbsent(xItem, item -> itemItemTally(item, AxisItem.total()));
	}

	private double[] itemItemTally(final AxisItem<X> xItem, final AxisItem<Y> yItem) {
		// Two-level lookup that creates a zeroed tally through newTally the first time a pair is
		// seen.
		return itemItemTallies.computeIfAbsent(xItem, v -> new HashMap<>()).computeIfAbsent(yItem, v -> newTally());
	}

	private Optional<double[]> valueTotalTally(final @Nullable X x) {
		return valueTotalTallies.computeIfAbsent(x, v -> xValueItem(v).map(this::itemTotalTally));
	}

	private Optional<double[]> valueValueTally(final @Nullable X x, final @Nullable Y y) {
		// Empty when either value maps to no item. The xValueItem and yValueItem calls inside may
		// throw the limit exception.
		return valueValueTallies.computeIfAbsent(x, vx -> new HashMap<>()) //
				.computeIfAbsent(y,
						// @formatter:off
						vy -> xValueItem(x).flatMap( //
								xItem -> yValueItem(y).map( //
											yItem -> itemItemTally(xItem, yItem))));
						// @formatter:on
	}

	private Optional<AxisItem<X>> xValueItem(final @Nullable X x) {
		return xValueItems.computeIfAbsent(x, value -> {
			// Size is read before the new key is inserted, so it counts the distinct values
			// already seen. With an axisItemsLimit of 3, the fourth new value throws. Cell check
			// example: with a limit of 100 and 10 known X and 10 known Y values, the next new X
			// value throws.
			if (xAxisLimits) {
				if (xValueItems.size() >= axisItemsLimit) {
					throw TallyLimitExceededException.cols(axisItemsLimit);
				}
				if (yAxisLimits && xValueItems.size() * yValueItems.size() >= totalCellsLimit) {
					throw TallyLimitExceededException.vals(totalCellsLimit);
				}
			}
			// A null value stands for an empty term and maps to the axis's empty-term item.
			if (null == value) {
				return xAxis.getEmptyTermAxisItem();
			}
			return xAxis.getValueAxisItem(value);
		});
	}

	private Optional<AxisItem<Y>> yValueItem(final @Nullable Y y) {
		return yValueItems.computeIfAbsent(y, value -> {
			// Mirror of xValueItem, reporting rows instead of columns.
			if (yAxisLimits) {
				if (yValueItems.size() >= axisItemsLimit) {
					throw TallyLimitExceededException.rows(axisItemsLimit);
				}
				if (xAxisLimits && xValueItems.size() * yValueItems.size() >= totalCellsLimit) {
					throw TallyLimitExceededException.vals(totalCellsLimit);
				}
			}
			if (null == value) {
				return yAxis.getEmptyTermAxisItem();
			}
			return yAxis.getValueAxisItem(value);
		});
	}

	@Override
	protected void tallyLimitExceeded(final TallyKey key, final int value) {
		// Clears every map and cached set so no tally array is kept or reused after the overflow.
		super.tallyLimitExceeded(key, value);
		xValueItems.clear();
		yValueItems.clear();
		itemItemTallies.clear();
		itemTotalTallies.clear();
		totalItemTallies.clear();
		valueTotalTallies.clear();
		totalValueTallies.clear();
		valueValueTallies.clear();
		noValuesSet = null;
		noWorklogsSet = null;
		irrelevantSet = null;
		totalTotalTally = null;
	}

	private List<double[]> list() {
		// Always returns the same list, emptied, so the result must not be held across calls.
		final List<double[]> list = cachedList;
		list.clear();
		return list;
	}

	private static Set<double[]> set(final List<double[]> list) {
		// The HashSet compares arrays by identity. The assert catches the same array being added
		// twice, which would collapse into one element.
		final Set<double[]> set = new HashSet<>(list);
		assert set.size() == list.size() : list;
		return set;
	}

	@Override
	@SuppressWarnings({ "null", "java:S1168" })
	public final List<@NonNull AxisItem<X>> getColumns() {
		// After an overflow, nothing meaningful was collected.
		if (wasTallyLimitExceeded()) {
			return Collections.emptyList();
		}
		final List<@NonNull AxisItem<X>> items = new ArrayList<>();
		// Columns follow the mapper's value order, skipping values with no axis item.
		for (final X value : xMapper.getMappedValues()) {
			xValueItem(value).ifPresent(items::add);
		}
		// The no-worklogs and irrelevant columns appear only if some document actually reached
		// their column total.
		xAxis.getNoWorklogsAxisItem().filter(itemTotalTallies::containsKey).ifPresent(items::add);
		xAxis.getIrrelevantAxisItem().filter(itemTotalTallies::containsKey).ifPresent(items::add);
		// The total column appears only once any tally has been created.
		if (null != totalTotalTally) {
			items.add(AxisItem.total());
		}
		return items;
	}

	@Override
	@SuppressWarnings({ "null", "java:S1168" })
	public final List<@NonNull AxisItem<Y>> getRows() {
		if (wasTallyLimitExceeded()) {
			return Collections.emptyList();
		}
		final List<@NonNull AxisItem<Y>> items = new ArrayList<>();
		// Same ordering rules as getColumns, using row totals for the special items.
		for (final Y value : yMapper.getMappedValues()) {
			yValueItem(value).ifPresent(items::add);
		}
		yAxis.getNoWorklogsAxisItem().filter(totalItemTallies::containsKey).ifPresent(items::add);
		yAxis.getIrrelevantAxisItem().filter(totalItemTallies::containsKey).ifPresent(items::add);
		if (null != totalTotalTally) {
			items.add(AxisItem.total());
		}
		return items;
	}

	@Override
	public Optional<double[]> getTally(final AxisItem<X> x, final AxisItem<Y> y) {
		if (wasTallyLimitExceeded()) {
			throw new IllegalStateException("Tally limit exceeded");
		}
		// Empty for a pair never tallied, such as an X value and a Y value that never occurred
		// together.
		return Optional.ofNullable(getItemsTally(x, y));
	}

	private double @Nullable [] getItemsTally(final AxisItem<X> x, final AxisItem<Y> y) {
		final Map<AxisItem<Y>, double[]> map = itemItemTallies.get(x);
		if (null == map) {
			return null;
		}
		return map.get(y);
	}
}
