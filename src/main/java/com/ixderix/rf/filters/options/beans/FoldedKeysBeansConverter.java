/*
 * Builds the option beans of a dynamic filter by turning each term or selected key into a value,
 * grouping values that share a fold key, and emitting one bean per group whose label and keys come
 * from the whole group. The public getOptionBeans fills in empty sets and the filter's label
 * comparator. The private overload then converts keys in two passes into a multimap, adds an
 * optional leading bean for the empty value and sorts the rest. The three factories differ only in
 * how the empty value is recognised and whether it gets a bean.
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

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class FoldedKeysBeansConverter<T,K>
implements OptionBeansConverter
{
	/**
	 * Lucene term that stands for the empty value; when null, only a null entry in either set
	 * marks the empty value as present.
	 */
	private final @Nullable String emptyValueTerm;
	/**
	 * Label of the empty-value bean; when null, no empty bean is ever produced, even if the empty
	 * value is present.
	 */
	private final @Nullable Msg emptyValueLabel;
	
	/**
	 * Turns a term or selected key into a value; a null result drops that key.
	 */
	private final Function<String, ? extends @Nullable T> keyValueFunc;
	/**
	 * Gives the key under which values are folded together; a null result drops that value.
	 */
	private final Function<@NonNull T, ? extends @Nullable K> valueFoldKeyFunc;
	
	/**
	 * This and valuesKeysFunc receive the list of values sharing one fold key, in insertion order,
	 * and yield the bean label and a non-empty collection of option keys.
	 */
	private final Function<List<T>, String> valuesLabelFunc;
	private final Function<List<T>, Collection</*@NonEmpty*/String>> valuesKeysFunc;
	
	private FoldedKeysBeansConverter(final @Nullable String emptyValueTerm,
			final @Nullable Msg emptyValueLabel,
			final Function<String, ? extends @Nullable T> keyValueFunc,
			final Function<@NonNull T, ? extends @Nullable K> valueFoldKeyFunc,
			final Function<List<T>, String> valuesLabelFunc,
			final Function<List<T>, Collection</*@NonEmpty*/String>> valuesKeysFunc) {
		
		this.emptyValueTerm = emptyValueTerm;
		this.emptyValueLabel = emptyValueLabel;
		
		this.keyValueFunc = keyValueFunc;
		this.valueFoldKeyFunc = valueFoldKeyFunc;
		
		this.valuesLabelFunc = valuesLabelFunc;
		this.valuesKeysFunc = valuesKeysFunc;
	}
	
	
	/**
	 * Neither marker nor label is set, so the empty value never yields a bean.
	 */
	public static <T,K> FoldedKeysBeansConverter<T,K> withoutEmptyValues(
			final Function<String, ? extends @Nullable T> keyValueFunc,
			final Function<@NonNull T, ? extends @Nullable K> valueFoldKeyFunc,
			final Function<List<T>, String> valuesLabelFunc,
			final Function<List<T>, Collection</*@NonEmpty*/String>> valuesKeysFunc) {
		
		return new FoldedKeysBeansConverter<>(null, null,
				keyValueFunc, valueFoldKeyFunc,
				valuesLabelFunc, valuesKeysFunc);
	}
	
	/**
	 * Only null entries count as the empty value, since emptyValueTerm stays null.
	 */
	public static <T,K> FoldedKeysBeansConverter<T,K> withNullValueTerm(final Msg emptyValueLabel,
			final Function<@NonNull String, ? extends @Nullable T> keyValueFunc,
			final Function<@NonNull T, ? extends @Nullable K> valueFoldKeyFunc,
			final Function<List<T>, String> valuesLabelFunc,
			final Function<List<T>, Collection</*@NonEmpty*/String>> valuesKeysFunc) {
		
		return new FoldedKeysBeansConverter<>(null, emptyValueLabel,
				keyValueFunc, valueFoldKeyFunc,
				valuesLabelFunc, valuesKeysFunc);
	}
	
	public static <T,K> FoldedKeysBeansConverter<T,K> withEmptyValueTerm(final String emptyValueTerm,
			final Msg emptyValueLabel,
			final Function<@NonNull String, ? extends @Nullable T> keyValueFunc,
			final Function<@NonNull T, ? extends @Nullable K> valueFoldKeyFunc,
			final Function<List<T>, String> valuesLabelFunc,
			final Function<List<T>, Collection</*@NonEmpty*/String>> valuesKeysFunc) {
		
		return new FoldedKeysBeansConverter<>(emptyValueTerm, emptyValueLabel,
				keyValueFunc, valueFoldKeyFunc,
				valuesLabelFunc, valuesKeysFunc);
	}
	
	
	/**
	 * Null sets become empty sets so the overload can iterate and call contains without checks;
	 * the comparator orders by label, reversed when the filter asks for it.
	 */
	@Override
	public @NonNull DynamicOptionBean @Nullable [] getOptionBeans(
			final DynamicFilterDef dynamicFilter,
			final @Nullable Set<@Nullable String> luceneTerms, final @Nullable Set<@Nullable String> selectedOptionKeys,
			final RequestCtx ctx) {
		
		return getOptionBeans(
				Utils.defaultIfNull(luceneTerms, Collections.emptySet()),
				Utils.defaultIfNull(selectedOptionKeys, Collections.emptySet()),
				DynamicOptionBean.labelComparator(dynamicFilter.isReversedOrder()),
				ctx );	
	}
	
	/**
	 * Returns null when nothing converts and there is no empty bean, a one-element array when only
	 * the empty bean exists, and otherwise the empty bean (if any) followed by the folded beans in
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
		ListMultimap<K, T> multimap= ArrayListMultimap.create(luceneTerms.size() + selectedKeys.size(), 3);
		
		// check the larger set of keys first
		final Set<@Nullable String> manyKeys= (luceneTerms.size() >= selectedKeys.size()) ? luceneTerms : selectedKeys;
		// Keys of the smaller set that are already in the larger one are skipped in the second
		// pass, so each distinct key is converted once and contains runs only for keys of the
		// smaller set.
		final Set<@Nullable String> fewerKeys= (manyKeys == luceneTerms) ? selectedKeys : luceneTerms;
		
		for (final String key : manyKeys) {
			// Checked once per key, so the timeout is watched throughout both passes.
			WatchdogService.checkTaskTimeout();
			
			// Null and the empty-value term are skipped here because emptyBean already covers
			// them.
			if (key == null || key.equals(this.emptyValueTerm)) { // the empty is handled elsewhere
				continue;
			}
			
			final @Nullable T value= this.keyValueFunc.apply(key);
			if (null == value) {
				continue;
			}
			
			final @Nullable K foldKey= this.valueFoldKeyFunc.apply(value);
			if (null == foldKey) {
				continue;
			}
			
			// Values with equal fold keys accumulate in one list; e.g. if "x" and "y" fold to K1
			// and "z" to K2, the map holds K1→[vx, vy] and K2→[vz], which later become two beans.
			multimap.put(foldKey, value);
		}
		
		for (final String key : fewerKeys) {
			WatchdogService.checkTaskTimeout();
			
			// A key present in both sets was handled in the first pass; without this check its
			// value would be added twice to its group.
			if (key == null || manyKeys.contains(key) || key.equals(this.emptyValueTerm)) { // the empty is handled elsewhere
				continue;
			}
			
			final @Nullable T value= this.keyValueFunc.apply(key);
			if (null == value) {
				continue;
			}
			
			final @Nullable K foldKey= this.valueFoldKeyFunc.apply(value);
			if (null == foldKey) {
				continue;
			}
			
			multimap.put(foldKey, value);
		}
		
		// Collect results
		if (multimap.isEmpty()) {
			if (null != emptyBean) {
				return new @NonNull DynamicOptionBean[] { emptyBean };
			}
			else {
				// Null rather than an empty array signals that there are no options at all.
				return null;
			}
		}
		
		// Collect and sort results
		final @NonNull DynamicOptionBean[] beans= new @NonNull DynamicOptionBean[multimap.keySet().size()
				+ ((null != emptyBean) ? 1 : 0) ];
		// Array size is the number of distinct fold keys plus one slot for the empty bean, e.g.
		// two fold keys and an empty bean give length 3.
		int index= 0;
		
		if (null != emptyBean) {
			// The empty bean takes index 0 so it can be kept out of the sort.
			beans[index++]= emptyBean;
		}
		
		for (final K foldKey : multimap.keySet()) {
			assert null != foldKey;
			
			final List<T> values= Utils.nn(multimap.get(foldKey));
			
			final String label= this.valuesLabelFunc.apply(values);
			final Collection<String> keys= this.valuesKeysFunc.apply(values);
			// Each bean must carry at least one key; the assertion message shows the offending
			// values.
			assert !keys.isEmpty() : values;
			
			beans[index++]= new DynamicOptionBean(label, keys);
		}
		multimap= null;
		
		if (null != emptyBean) {
			// Sorting from index 1 keeps the empty bean first whatever the comparator; with length
			// 3, only indices 1 and 2 are reordered.
			Arrays.sort(beans, 1, beans.length, comparator);
		}
		else {
			Arrays.sort(beans, comparator);
		}
		
		return beans;
	}
	
}
