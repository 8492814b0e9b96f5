/*
 * Builds the option beans of a dynamic filter by converting each term or selected key into a
 * value, grouping values whose computed label is equal, and emitting one bean per distinct label
 * that carries the keys derived from that group. The public getOptionBeans replaces null sets with
 * empty ones and picks the filter's label comparator. The private overload converts keys in two
 * passes into a multimap keyed by label, adds an optional leading empty-value bean and sorts the
 * rest. The factories set how the empty value is recognised, and two of them fix the label and key
 * functions for LabeledKey values.
 */
package com.ixderix.rf.filters.options.beans;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.plugin.WatchdogService;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class FoldedLabelsBeansConverter<T>
implements OptionBeansConverter
{
	/**
	 * Lucene term that marks the empty value; when null, only a null entry in either set marks it
	 * as present.
	 */
	private final @Nullable String emptyValueTerm;
	/**
	 * Label of the empty-value bean; when null, the empty value never produces a bean.
	 */
	private final @Nullable Msg emptyValueLabel;
	
	/**
	 * Maps a term or selected key to a value; a null result drops the key.
	 */
	private final Function<? super @NonNull String, @Nullable T> keyValueFunc;
	/**
	 * The label is also the grouping key, so values with equal labels end up in one bean; a null
	 * label drops the value.
	 */
	private final Function<? super @NonNull T, @Nullable String> valueLabelFunc;
	
	/**
	 * Receives all values sharing a label and must return at least one option key for the bean.
	 */
	private final Function<List<T>, Collection</*@NonEmpty*/String>> valuesKeysFunc;
	
	
	private FoldedLabelsBeansConverter(final @Nullable String emptyValueTerm,
			final @Nullable Msg emptyValueLabel,
			final Function<? super @NonNull String, @Nullable T> keyValueFunc,
			final Function<@NonNull T, @Nullable String> valueLabelFunc,
			final Function<List<T>, Collection</*@NonEmpty*/String>> valuesKeysFunc) {
		
		this.emptyValueTerm = emptyValueTerm;
		this.emptyValueLabel = emptyValueLabel;
		
		this.keyValueFunc = keyValueFunc;
		this.valueLabelFunc = valueLabelFunc;
		
		this.valuesKeysFunc = valuesKeysFunc;
	}
	
	
	/**
	 * No marker and no label, so the empty value is ignored entirely.
	 */
	public static <T> FoldedLabelsBeansConverter<T> withoutEmptyValues(
			final Function<@NonNull String, @Nullable T> keyValueFunc,
			final Function<@NonNull T, @Nullable String> valueLabelFunc,
			final Function<List<T>, Collection</*@NonEmpty*/String>> valuesKeysFunc) {
		
		return new FoldedLabelsBeansConverter<>(null, null,
				keyValueFunc, valueLabelFunc,
				valuesKeysFunc);
	}
	
	/**
	 * Only null entries count as empty, because emptyValueTerm is left null.
	 */
	public static <T> FoldedLabelsBeansConverter<T> withNullValueTerm(final Msg emptyValueLabel,
			final Function<? super @NonNull String, @Nullable T> keyValueFunc,
			final Function<@NonNull T, @Nullable String> valueLabelFunc,
			final Function<List<T>, Collection</*@NonEmpty*/String>> valuesKeysFunc) {
		
		return new FoldedLabelsBeansConverter<>(null, emptyValueLabel,
				keyValueFunc, valueLabelFunc,
				valuesKeysFunc);
	}
	
	public static <T> FoldedLabelsBeansConverter<T> withEmptyValueTerm(final String emptyValueTerm,
			final Msg emptyValueLabel,
			final Function<@NonNull String, @Nullable T> keyValueFunc,
			final Function<@NonNull T, @Nullable String> valueLabelFunc,
			final Function<List<T>, Collection</*@NonEmpty*/String>> valuesKeysFunc) {
		
		return new FoldedLabelsBeansConverter<>(emptyValueTerm, emptyValueLabel,
				keyValueFunc, valueLabelFunc,
				valuesKeysFunc);
	}
	
	
	/**
	 * Uses each LabeledKey's getLabel as the label and collects getKey of all grouped values into
	 * a set, so identical keys collapse into one.
	 */
	public static FoldedLabelsBeansConverter<LabeledKey> withNullValueTerm(final Msg emptyValueLabel,
			final Function<? super @NonNull String, @Nullable LabeledKey> keyValueFunc) {
		
		return new FoldedLabelsBeansConverter<>(null, emptyValueLabel,
				keyValueFunc, LabeledKey::getLabel,
				v -> v.stream().map(LabeledKey::getKey).collect(Collectors.toSet()) );
	}
	
	public static FoldedLabelsBeansConverter<LabeledKey> withoutEmptyValues(
			final Function<@NonNull String, @Nullable LabeledKey> keyValueFunc) {
		
		return new FoldedLabelsBeansConverter<>(null, null,
				keyValueFunc, LabeledKey::getLabel,
				v -> v.stream().map(LabeledKey::getKey).collect(Collectors.toSet()) );
	}
	
	
	@Override
	public @NonNull DynamicOptionBean @Nullable [] getOptionBeans(
			final DynamicFilterDef dynamicFilter,
			final @Nullable Set<@Nullable String> luceneTerms, final @Nullable Set<@Nullable String> selectedOptionKeys,
			final RequestCtx ctx) {
		
		// Null sets become empty sets so the overload needs no null checks; the comparator sorts
		// by label, reversed when the filter's order is reversed.
		return getOptionBeans(
				(luceneTerms != null) ? luceneTerms : Collections.emptySet(),
				Utils.defaultIfNull(selectedOptionKeys, Collections.emptySet()),
				DynamicOptionBean.labelComparator(dynamicFilter.isReversedOrder()),
				ctx );
	}
	
	/**
	 * Returns null when nothing converts and there is no empty bean, a one-element array when only
	 * the empty bean exists, and otherwise the empty bean first followed by the label beans in
	 * comparator order.
	 */
	private @NonNull DynamicOptionBean @Nullable [] getOptionBeans(
			final Set<@Nullable String> luceneTerms, final Set<@Nullable String> selectedKeys,
			final Comparator<DynamicOptionBean> comparator,
			final RequestCtx ctx) {
		
		// Check empty value selected
		final boolean hasEmptyValue= (luceneTerms.contains(this.emptyValueTerm)
				|| selectedKeys.contains(null) );
		final @Nullable DynamicOptionBean emptyBean;
		if ( hasEmptyValue && null != this.emptyValueLabel ) {
			emptyBean= DynamicOptionBean.empty(this.emptyValueLabel.get(ctx));
		}
		else {
			emptyBean= null;
		}
		
		/* Construct the multi-hash-map 
		 * (lucene terms might be valid number keys as well for custom values, so also here the selected filter terms) */
		ListMultimap<String, T> multimap= ArrayListMultimap.create(luceneTerms.size() + selectedKeys.size(), 3);
		
		// check the larger set of keys first
		final Set<@Nullable String> manyKeys= (luceneTerms.size() >= selectedKeys.size()) ? luceneTerms : selectedKeys;
		// Keys of the smaller set that also appear in the larger one are skipped later, so each
		// distinct key is converted once and contains is called only for the smaller set.
		final Set<@Nullable String> fewerKeys= (manyKeys == luceneTerms) ? selectedKeys : luceneTerms;
		
		for (final String key : manyKeys) {
			// The timeout check runs once per key in both passes.
			WatchdogService.checkTaskTimeout();
			
			// Null and the empty-value term are left to emptyBean rather than converted.
			if (key == null || key.equals(this.emptyValueTerm)) { // the empty is handled elsewhere
				continue;
			}
			
			final @Nullable T value= this.keyValueFunc.apply(key);
			if (null == value) {
				continue;
			}
			
			final @Nullable String label= this.valueLabelFunc.apply(value);
			if (null == label) {
				continue;
			}
			
			// Equal labels share one list; e.g. keys "1" and "2" whose values both label as "Open"
			// give "Open"→[v1, v2] and thus a single bean carrying both keys.
			multimap.put(label, value);
		}
		
		for (final String key : fewerKeys) {
			WatchdogService.checkTaskTimeout();
			
			// Skips keys already converted in the first pass, which would otherwise add the same
			// value twice under its label.
			if (key == null || manyKeys.contains(key) || key.equals(this.emptyValueTerm)) { // the empty is handled elsewhere
				continue;
			}
			
			final @Nullable T value= this.keyValueFunc.apply(key);
			if (null == value) {
				continue;
			}
			
			final @Nullable String label= this.valueLabelFunc.apply(value);
			if (null == label) {
				continue;
			}
			
			multimap.put(label, value);
		}
		
		// Collect results
		if (multimap.isEmpty()) {
			if (null != emptyBean) {
				return new @NonNull DynamicOptionBean[] { emptyBean };
			}
			else {
				// Null rather than an empty array means there are no options at all.
				return null;
			}
		}
		
		// Collect and sort results
		final @NonNull DynamicOptionBean[] beans= new @NonNull DynamicOptionBean[multimap.keySet().size()
				+ ((null != emptyBean) ? 1 : 0) ];
		// Array length is the number of distinct labels plus one if there is an empty bean, e.g.
		// three labels and an empty bean give 4.
		int index= 0;
		
		if (null != emptyBean) {
			// The empty bean is placed at index 0 so the sort below can leave it there.
			beans[index++]= emptyBean;
		}
		
		for (final String label : multimap.keySet()) {
			assert null != label;
			
			final List<T> values= Utils.nn(multimap.get(label));
			
			// The label is already the multimap key, so only the keys are derived from the grouped
			// values.
			final Collection<String> keys= this.valuesKeysFunc.apply(values);
			// Every bean must carry at least one key; the assertion message shows the grouped
			// values.
			assert !keys.isEmpty() : values;
			
			beans[index++]= new DynamicOptionBean(label, keys);
		}
		multimap= null;
		
		if (null != emptyBean) {
			// Sorting only from index 1 keeps the empty bean in front; with length 4, indices 1 to
			// 3 are reordered.
			Arrays.sort(beans, 1, beans.length, comparator);
		}
		else {
			Arrays.sort(beans, comparator);
		}
		
		return beans;
	}
	
}
