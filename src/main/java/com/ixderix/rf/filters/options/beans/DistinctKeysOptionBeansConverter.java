/*
 * Turns index terms plus selected option keys into a sorted array of option beans, one per
 * distinct key, labelled by keyLabelFunc. If the empty value occurs and a label for it exists, an
 * empty bean is put first and excluded from sorting. The three factories choose how the empty
 * value is recognised: never, by a null entry, or by a given term. The public method normalises
 * null inputs and builds the comparator, and the private overload does the work.
 */
package com.ixderix.rf.filters.options.beans;

import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.plugin.WatchdogService;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class DistinctKeysOptionBeansConverter implements OptionBeansConverter
{
	/**
	 * Term that marks "no value" in the index; when null, a null entry in either set marks it
	 * instead.
	 */
	private final @Nullable String emptyValueTerm;
	/**
	 * When null, no empty bean is produced even if the empty value occurs.
	 */
	private final @Nullable Msg emptyValueLabel;
	/**
	 * Returning null drops that key from the result.
	 */
	private final Function<@NonNull String, @Nullable Msg> keyLabelFunc;

	public DistinctKeysOptionBeansConverter(final @Nullable String emptyValueTerm,
			final @Nullable Msg emptyValueLabel, final Function<@NonNull String, @Nullable Msg> keyLabelFunc)
	{
		this.emptyValueTerm = emptyValueTerm;
		this.emptyValueLabel = emptyValueLabel;
		this.keyLabelFunc = keyLabelFunc;
	}

	@Override
	public @NonNull DynamicOptionBean @Nullable[] getOptionBeans(final DynamicFilterDef dynamicFilter,
			@Nullable Set<@Nullable String> luceneTerms, @Nullable Set<@Nullable String> selectedOptionKeys,
			final RequestCtx ctx)
	{
		// Null sets are treated as empty, so the private overload never sees null collections.
		if (null == luceneTerms)
			luceneTerms = Collections.emptySet();

		if (null == selectedOptionKeys)
			selectedOptionKeys = Collections.emptySet();

		return getOptionBeans(luceneTerms, selectedOptionKeys,
				DynamicOptionBean.labelComparator(dynamicFilter.isReversedOrder()), ctx);
	}

	private @NonNull DynamicOptionBean @Nullable[] getOptionBeans(final Set<@Nullable String> luceneTerms,
			final Set<@Nullable String> selectedKeys, final Comparator<DynamicOptionBean> comparator,
			final RequestCtx ctx)
	{
		// Checks both sources, so an empty value only selected by the user still yields its bean.
		final boolean hasEmptyValue = luceneTerms.contains(emptyValueTerm) || selectedKeys.contains(null);
		List<DynamicOptionBean> beans = new ArrayList<>(luceneTerms.size() + selectedKeys.size());

		final int firstSortIndex;
		{
			// With the empty bean at index 0, firstSortIndex 1 keeps it first whatever the sort
			// order.
			if (hasEmptyValue && null != emptyValueLabel)
			{
				beans.add(DynamicOptionBean.empty(emptyValueLabel.get(ctx)));
				firstSortIndex = 1;
			}
			else
				firstSortIndex = 0;
		}

		// The larger set is walked fully and the smaller one only for keys missing from the
		// larger; equal sizes pick luceneTerms. For example, terms {a,b,c} and selected {b,d} add
		// a, b, c and then only d.
		final Set<@Nullable String> manyKeys = (luceneTerms.size() >= selectedKeys.size() ? luceneTerms
				: selectedKeys);
		final Set<@Nullable String> fewerKeys = (manyKeys == luceneTerms ? selectedKeys : luceneTerms);

		final Iterator<String> manyKeyIt = manyKeys.iterator();
		while (manyKeyIt.hasNext())
		{
			WatchdogService.checkTaskTimeout();

			final String key = manyKeyIt.next();
			// Null or the empty term were already accounted for by hasEmptyValue.
			if (null == key || key.equals(emptyValueTerm))
				continue; //empty value handled elsewhere

			final Msg label = keyLabelFunc.apply(key);
			if (null == label)
				continue;

			beans.add(new DynamicOptionBean(label.get(ctx), key));
		}

		final Iterator<String> fewerKeyIt = fewerKeys.iterator();
		while (fewerKeyIt.hasNext())
		{
			WatchdogService.checkTaskTimeout();

			final String key = fewerKeyIt.next();
			// The contains check against manyKeys is what keeps each key to a single bean.
			if (null == key || manyKeys.contains(key) || key.equals(emptyValueTerm))
				continue; //empty value handled elsewhere

			final Msg label = keyLabelFunc.apply(key);
			if (null == label)
				continue;

			beans.add(new DynamicOptionBean(label.get(ctx), key));
		}

		// Callers receive null, not an empty array, when no bean was produced.
		if (beans.isEmpty())
			return null;

		final @NonNull DynamicOptionBean[] array = beans.toArray(new DynamicOptionBean[0]);
		beans = null;
		// Sorts only the range after the optional empty bean, using the label comparator.
		Arrays.sort(array, firstSortIndex, array.length, comparator);

		return array;
	}

	/**
	 * With no empty label, no empty bean can ever be added.
	 */
	public static DistinctKeysOptionBeansConverter withoutEmptyValues(
			final Function<@NonNull String, @Nullable Msg> keyLabelFunc)
	{
		return new DistinctKeysOptionBeansConverter(null, null, keyLabelFunc);
	}

	/**
	 * A null term or null selected key counts as the empty value.
	 */
	public static DistinctKeysOptionBeansConverter withNullValueTerm(
			final Msg emptyValueLabel, final Function<@NonNull String, @Nullable Msg> keyLabelFunc)
	{
		return new DistinctKeysOptionBeansConverter(null, emptyValueLabel, keyLabelFunc);
	}

	/**
	 * Both the given term and a null selected key count as the empty value.
	 */
	public static DistinctKeysOptionBeansConverter withEmptyValueTerm(final String emptyValueTerm,
			final Msg emptyValueLabel, final Function<@NonNull String, @Nullable Msg> keyLabelFunc)
	{
		return new DistinctKeysOptionBeansConverter(emptyValueTerm, emptyValueLabel, keyLabelFunc);
	}
}
