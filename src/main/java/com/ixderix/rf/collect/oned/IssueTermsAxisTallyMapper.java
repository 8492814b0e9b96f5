/*
 * Maps each Lucene document of a terms-based axis to the set of tally arrays it must be counted
 * into, and later reports the axis rows and their tallies. For each document, getCountedTallies
 * reads its terms, maps them to axis values, and maps each value to an axis item backed by one
 * shared double array. Every returned set also holds the total tally. Values, items, tallies and
 * the small result sets are cached in maps, so repeated values reuse the same arrays, and
 * tallyLimitExceeded drops all of them. setNextReader is called per index segment before that
 * segment's document ids are passed in.
 */
package com.ixderix.rf.collect.oned;

import com.ixderix.rf.collect.common.TallyKey;
import com.ixderix.rf.collect.common.TallyLimitExceededException;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.lucene.RelevantTermsReader;
import com.ixderix.rf.collect.tally.AbstractIssueTallyMapper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.config.app.PluginConfigHelper;
import com.ixderix.rf.stats.axis.IssueTermsStatAxis;
import com.ixderix.rf.stats.axis.OptionsStatAxis;
import com.ixderix.rf.stats.axis.item.AxisItem;
import com.ixderix.rf.stats.terms.StatTermsMapper;
import com.ixderix.rf.stats.terms.StatValues;
import com.ixderix.rf.util.Immutable;
import com.ixderix.rf.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class IssueTermsAxisTallyMapper<T>
	extends AbstractIssueTallyMapper
	implements OneAxisTallyMapper<T>
{
	/**
	 *	Reusable scratch list for building the tally set of a multi-valued document.
	 */
	private final List<double @NonNull []> cachedList = new ArrayList<>();
	
	private final IssueTermsStatAxis<T>  axis;
	private final RelevantTermsReader reader;
	private final StatTermsMapper<T> mapper;

	/**
	 * Created lazily and also stored in itemTallies under AxisItem.total(), so null means no
	 * document has been counted yet.
	 */
	private double @Nullable [] totalTally;
	
	/**
	 * An empty Optional records a value with no axis item, so the lookup is not repeated.
	 */
	private final Map<@Nullable T,@NonNull Optional<double[]>> valueTallies = new HashMap<>();
	/**
	 * One set per distinct value, holding the total plus that value's tally, reused for every
	 * document with that single value.
	 */
	private final Map<@Nullable T,@NonNull Set<double[]>> singletonSets = new HashMap<>();
	private @Nullable Set<double[]> irrelevantSet;
	private @Nullable Set<double[]> noValuesSet;
	
	private final Map<@Nullable T,@NonNull Optional<AxisItem<T>>> valueItems = new HashMap<>();
	/**
	 * Two values that map to the same axis item share one array here.
	 */
	private final Map<AxisItem<T>,double[]> itemTallies = new HashMap<>();
	
	/**
	 * Only option axes enforce the row limit in valueItem.
	 */
	private final boolean axisLimits;
	
	/**
	 * Set once any document maps to several values; such a document is counted in several rows but
	 * only once in the total.
	 */
	private boolean hasOverlap;
	
	public IssueTermsAxisTallyMapper(
		TallySource tallySource, 
		IssueTermsStatAxis<T> axis, 
		LuceneReaderHelper luceneHelper,
		PluginConfigHelper configHelper
		)
	{
		super(tallySource, configHelper);
		
		this.axis = axis;
		this.reader = axis.getTermsReader(luceneHelper);
		this.mapper = axis.getTermsMapper(luceneHelper);
		this.axisLimits = (axis instanceof OptionsStatAxis);
	}
	
	@Override
	public void setNextReader(
		final @NonNull LeafReaderContext ctx
		)
	{
		reader.setNextReader(ctx);
	}

	@Override
	public void clearReader()
	{
		reader.clearReader();
	}
	
	@Override
	public Set<double[]> getCountedTallies(final int readerDocId)
		throws IOException
	{
		final List<String> terms = reader.getTerms(readerDocId);
		// Null terms go to the axis's irrelevant item when it has one, otherwise only to the
		// total; an empty value list counts only in the total.
		if (null == terms) {
			return irrelevantSet();
		}
		
		final StatValues<? extends T> values = mapper.mapIssueFieldTerms(terms);
		if (values.isEmpty()) {
			return noValuesSet();
		}
		if (values.isUnique()) {
			return singletonSet(values.unique());
		}
		
		// Example: terms mapping to values A and B give {tallyA, tallyB, total}.
		hasOverlap = true;
		return multipleSet(values);
	}

	private Set<double[]> noValuesSet()
	{
		if (null != noValuesSet) return noValuesSet;
		return noValuesSet = Collections.singleton(totalTally());
	}

	private Set<double[]> irrelevantSet()
	{
		if (null != irrelevantSet) return irrelevantSet;
		// Falls back to the total-only set when the axis has no irrelevant item; creating the
		// item's tally here is what lets getItems list it.
		return irrelevantSet = Utils.ifEmptyGet(
			axis.getIrrelevantAxisItem()
			.map(this::itemTally)
			.map(this::tallySet)
			, this::noValuesSet
			);
	}

	private Set<double[]> singletonSet(final @Nullable T fieldValue)
	{
		// If the value has no axis item, the document counts only in the total.
		return singletonSets.computeIfAbsent(fieldValue, v -> Utils.ifEmptyGet(
			valueTally(v)
			.map(this::tallySet)
			, this::noValuesSet
			));
	}

	private Set<double[]> multipleSet(final StatValues<? extends T> values)
	{
		final List<double @NonNull []> list = this.cachedList;
		assert list.isEmpty() : list;
		
		for (final @Nullable T fv : values) {
			valueTally(fv).ifPresent(list::add);
		}
		// No value had an axis item, so only the total counts.
		if (list.isEmpty()) {
			return noValuesSet();
		}
		list.add(totalTally());
		
		// A copy is needed because the scratch list is cleared and reused.
		final Set<double[]> set = Immutable.immutableSetCopy(list);
		assert set.size() == list.size() : list + " -> " + set;
		
		list.clear();
		return set;
	}
	
	private Set<double[]> tallySet(final double[] itemTally)
	{
		return Immutable.<double[]>immutableSet(totalTally(), itemTally);
	}

	private Optional<AxisItem<T>> valueItem(final @Nullable T value)
	{
		return valueItems.computeIfAbsent(value, v -> {
			// Checked before a new value is added, so at most axisItemsLimit values are cached and
			// the next new one throws.
			if (axisLimits && valueItems.size() >= axisItemsLimit) {
				throw TallyLimitExceededException.rows(axisItemsLimit);
			}
			// Null stands for an empty term and gets the axis's empty-term item.
			if (null == v) {
				return axis.getEmptyTermAxisItem();
			}
			return axis.getValueAxisItem(v);
		});
	}
	
	private Optional<double[]> valueTally(final @Nullable T value)
	{
		return valueTallies.computeIfAbsent(value,
			v -> valueItem(v)
			.map(this::itemTally)
			);
	}

	private double[] itemTally(final AxisItem<T> axisItem)
	{
		return itemTallies.computeIfAbsent(axisItem, item -> {
			return newTally();
		});
	}
	
	private double[] totalTally()
	{
		if (null != totalTally) return totalTally;
		// Going through itemTallies lets getTally(AxisItem.total()) find the total.
		return totalTally = itemTally(AxisItem.total());
	}

	@Override
	protected void tallyLimitExceeded(
		final TallyKey key,
		final int value
		)
	{
		super.tallyLimitExceeded(key, value);
		
		// Drops every cached value, item, tally array and set, so no partial counts are kept.
		cachedList.clear();
		totalTally = null;
		valueItems.clear();
		singletonSets.clear();
		irrelevantSet = noValuesSet = null;
		valueTallies.clear();
		itemTallies.clear();
	}
	
	@Override
	public List<@NonNull AxisItem<T>> getItems()
	{
		if (wasTallyLimitExceeded()) {
			return Collections.emptyList();
		}
		
		final List<@NonNull AxisItem<T>> items = new ArrayList<>();
		
		// Rows follow the mapper's value order, then the irrelevant row if anything was counted
		// into it, then the total once any document was counted.
		for (final T value : mapper.getMappedValues()) {
			valueItem(value).ifPresent(items::add);
		}
		
		axis.getIrrelevantAxisItem().filter(itemTallies::containsKey).ifPresent(items::add);
		if (null != totalTally) {
			items.add(AxisItem.total());
		}
		return items;
	}

	@Override
	public Optional<double[]> getTally(final AxisItem<T> item)
	{
		if (wasTallyLimitExceeded()) {
			throw new IllegalStateException("Tally limit exceeded");
		}

		// Empty when no document was counted for the item.
		return Optional.ofNullable(itemTallies.get(item));
	}
	
	@Override
	public boolean hasOverlap()
	{
		return hasOverlap;
	}
}
