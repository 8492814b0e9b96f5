/*
 * Produces a sorted array of option beans from index terms and selected keys. Each distinct key is
 * resolved to a value, and that value supplies both a label and a sequence used for ordering. A
 * key is dropped if its value or label is null. An optional empty bean is put first and left out
 * of the sort. The factories fix how the empty value is recognised; the public method normalises
 * null sets and builds a sequence-based comparator honouring the filter's reversed flag before
 * delegating to the private overload.
 */
package com.ixderix.rf.filters.options.beans;

import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.plugin.WatchdogService;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;
import com.ixderix.rf.web.rest.beans.DynamicSequencedOptionBean;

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

public final class DistinctSequencedOptionBeansConverter<T, S> implements OptionBeansConverter
{
	/**
	 * Term marking "no value"; null means a null entry in either set marks it.
	 */
	private final @Nullable String emptyValueTerm;
	private final @Nullable Msg emptyValueLabel;
	/**
	 * Maps a key to its domain value; null drops the key.
	 */
	private final Function<@NonNull String, @Nullable T> keyValueFunc;
	/**
	 * Label for a value; null drops the key.
	 */
	private final Function<@NonNull T, @Nullable Msg> valueLabelFunc;
	/**
	 * Yields the sort key for a value; it must not return null.
	 */
	private final Function<@NonNull T, @NonNull S> valueSeqFunc;
	/**
	 * Orders the sequence values; it is wrapped by DynamicSequencedOptionBean.sequencedComparator
	 * together with the reversed flag.
	 */
	private final Comparator<S> seqComparator;

	private DistinctSequencedOptionBeansConverter(final @Nullable String emptyValueTerm,
			final @Nullable Msg emptyValueLabel, final Function<@NonNull String, @Nullable T> keyValueFunc,
			final Function<@NonNull T, @Nullable Msg> valueLabelFunc,
			final Function<@NonNull T, @NonNull S> valueSeqFunc, final Comparator<S> seqComparator)
	{
		this.emptyValueTerm = emptyValueTerm;
		this.emptyValueLabel = emptyValueLabel;
		this.keyValueFunc = keyValueFunc;
		this.valueLabelFunc = valueLabelFunc;
		this.valueSeqFunc = valueSeqFunc;
		this.seqComparator = seqComparator;
	}

	/**
	 * Without an empty label no empty bean is ever added.
	 */
	public static <T, S> DistinctSequencedOptionBeansConverter<T, S> withoutEmptyValues(final Function<@NonNull String, @Nullable T> keyValueFunc,
			final Function<@NonNull T, @Nullable Msg> valueLabelFunc, final Function<@NonNull T, @NonNull S> valueSeqFunc, final Comparator<S> seqComparator)
	{
		return new DistinctSequencedOptionBeansConverter<>(null, null, keyValueFunc, valueLabelFunc, valueSeqFunc, seqComparator);
	}

	/**
	 * A null term or null selected key signals the empty value.
	 */
	public static <T, S> DistinctSequencedOptionBeansConverter<T, S> withNullValueTerm(
			final Msg emptyValueLabel, final Function<@NonNull String, @Nullable T> keyValueFunc,
			final Function<@NonNull T, @Nullable Msg> valueLabelFunc, final Function<@NonNull T, @NonNull S> valueSeqFunc, final Comparator<S> seqComparator)
	{
		return new DistinctSequencedOptionBeansConverter<>(null, emptyValueLabel, keyValueFunc, valueLabelFunc, valueSeqFunc, seqComparator);
	}

	/**
	 * The given term, or a null selected key, signals the empty value.
	 */
	public static <T, S> DistinctSequencedOptionBeansConverter<T, S> withEmptyValueTerm(
			final String emptyValueTerm, final Msg emptyValueLabel,
			final Function<@NonNull String, @Nullable T> keyValueFunc, final Function<@NonNull T, @Nullable Msg> valueLabelFunc,
			final Function<@NonNull T, @NonNull S> valueSeqFunc, final Comparator<S> seqComparator)
	{
		return new DistinctSequencedOptionBeansConverter<>(emptyValueTerm, emptyValueLabel, keyValueFunc, valueLabelFunc,
				valueSeqFunc, seqComparator);
	}

	@Override
	public @NonNull DynamicOptionBean @Nullable[] getOptionBeans(final DynamicFilterDef dynamicFilter,
			@Nullable Set<@Nullable String> luceneTerms, @Nullable Set<@Nullable String> selectedOptionKeys,
			final RequestCtx ctx)
	{
		// Built before the null checks; it depends only on the filter and seqComparator.
		final Comparator<@Nullable DynamicSequencedOptionBean<S>> comparator =
				DynamicSequencedOptionBean.sequencedComparator(seqComparator, dynamicFilter.isReversedOrder());

		if (null == luceneTerms)
			luceneTerms = Collections.emptySet();

		if (null == selectedOptionKeys)
			selectedOptionKeys = Collections.emptySet();

		return getOptionBeans(luceneTerms, selectedOptionKeys, comparator, ctx);
	}

	private @NonNull DynamicOptionBean @Nullable[] getOptionBeans(final Set<@Nullable String> luceneTerms,
			final Set<@Nullable String> selectedKeys, final Comparator<? super DynamicSequencedOptionBean<S>> comparator,
			final RequestCtx ctx)
	{
		// The empty value may come from the index or from a null selected key.
		final boolean hasEmptyValue = luceneTerms.contains(emptyValueTerm) || selectedKeys.contains(null);
		List<DynamicSequencedOptionBean<S>> beans = new ArrayList<>(luceneTerms.size() + selectedKeys.size());

		final int firstSortIndex;
		{
			// firstSortIndex 1 pins the empty bean at index 0 outside the sorted range.
			if (hasEmptyValue && null != emptyValueLabel)
			{
				beans.add(DynamicSequencedOptionBean.emptyBean(emptyValueLabel.get(ctx)));
				firstSortIndex = 1;
			}
			else
				firstSortIndex = 0;
		}

		// The larger set is iterated fully and the smaller one only for missing keys; ties pick
		// luceneTerms. For example, terms {x,y} and selected {y,z} yield beans for x, y, z with y
		// built once.
		final Set<@Nullable String> manyKeys = (luceneTerms.size() >= selectedKeys.size() ?
				luceneTerms : selectedKeys);

		final Set<@Nullable String> fewerKeys = (manyKeys == luceneTerms ? selectedKeys : luceneTerms);

		final Iterator<String> manyKeyIt = manyKeys.iterator();
		while (manyKeyIt.hasNext())
		{
			WatchdogService.checkTaskTimeout();

			final String key = manyKeyIt.next();
			if (null == key || key.equals(emptyValueTerm))
				continue; //empty value handled elsewhere

			// Resolution happens before labelling, so one lookup serves both label and sequence.
			final @Nullable T value = keyValueFunc.apply(key);
			if (null == value)
				continue;

			final Msg label = valueLabelFunc.apply(value);
			if (null == label)
				continue;

			final S seq = valueSeqFunc.apply(value);
			// Each bean carries its sequence value so the comparator can order by it rather than
			// by label.
			beans.add(DynamicSequencedOptionBean.singleKey(label.get(ctx), key, seq));
		}

		final Iterator<String> fewerKeyIt = fewerKeys.iterator();
		while (fewerKeyIt.hasNext())
		{
			WatchdogService.checkTaskTimeout();

			final String key = fewerKeyIt.next();
			// Skipping keys contained in manyKeys prevents duplicate beans for keys present in
			// both sets.
			if (null == key || manyKeys.contains(key) || key.equals(emptyValueTerm))
				continue; //empty value handled elsewhere

			final @Nullable T value = keyValueFunc.apply(key);
			if (null == value)
				continue;

			final Msg label = valueLabelFunc.apply(value);
			if (null == label)
				continue;

			final S seq = valueSeqFunc.apply(value);
			beans.add(DynamicSequencedOptionBean.singleKey(label.get(ctx), key, seq));
		}

		// Null signals "no options" to callers instead of an empty array.
		if (beans.isEmpty())
			return null;

		// A raw-typed array is used because generic arrays cannot be created directly.
		final @NonNull DynamicSequencedOptionBean<S>[] array = beans.toArray(new DynamicSequencedOptionBean[0]);
		beans = null;
		// Sorting starts after the optional empty bean, so it stays first.
		Arrays.sort(array, firstSortIndex, array.length, comparator);

		return array;
	}
}
