/*
 * Turns index terms and selected option keys into option beans for a dynamic filter. Each key is
 * resolved to an option, options are grouped by display label, and each group becomes one bean
 * carrying the keys of its options. getOptionBeans merges both sets through getMultimap, asks
 * getEmptyOption for an optional empty-value bean, then hands both to the alphabetical or the
 * natural sorter. Whenever the empty bean exists it sits at index 0 and is left out of sorting.
 */
package com.ixderix.rf.filters.options.beans;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.ixderix.rf.config.filters.quick.DynamicFilterDef;
import com.ixderix.rf.plugin.WatchdogService;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.util.rest.RequestCtx;
import com.ixderix.rf.web.rest.beans.DynamicOptionBean;
import com.ixderix.rf.web.rest.beans.DynamicSequencedOptionBean;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Subclasses can change how the multimap is built and how an option is filed by overriding
 * makeMultimap and indexOption.
 */
public class SequencedOptionsBeansConverter<T> implements OptionBeansConverter {

	/**
	 * When null, no empty-value bean is ever produced.
	 */
	private final @Nullable Msg emptyValueLabel;
	/**
	 * Term that stands for the empty value: such keys are never resolved to options and instead
	 * trigger the empty bean; when null, only a null term or key does.
	 */
	private final @Nullable String emptyValueTerm;
	/**
	 * Used by the natural sort, both to pick a representative inside a label and, through the bean
	 * comparator, across beans.
	 */
	private final Comparator<T> naturalComparator;
	/**
	 * Resolves a term or key to an option; a null result silently drops that key.
	 */
	protected final Function<String, @Nullable T> keyValueFunc;
	/**
	 * Gives the label options are grouped by, so options with equal labels end up in one bean.
	 */
	protected final Function<@NonNull T, @NonNull String> valueLabelFunc;
	/**
	 * Maps the options under one label back to the keys stored in that label's bean.
	 */
	protected final Function<Collection<T>, Collection<String>> valuesKeysFunc;

	protected SequencedOptionsBeansConverter(final @Nullable Msg emptyValueLabel,
			final @Nullable String emptyValueTerm, final Function<@NonNull String, @Nullable T> keyValueFunc,
			final Function<@NonNull T, @NonNull String> valueLabelFunc,
			final Function<Collection<T>, Collection<String>> valuesKeysFunc, final Comparator<T> naturalComparator) {
		super();
		this.emptyValueTerm = emptyValueTerm;
		this.emptyValueLabel = emptyValueLabel;
		this.keyValueFunc = keyValueFunc;
		this.valueLabelFunc = valueLabelFunc;
		this.valuesKeysFunc = valuesKeysFunc;
		this.naturalComparator = naturalComparator;
	}

	/**
	 * emptyValueLabel is null here, so getEmptyOption always returns null.
	 */
	public static <T> SequencedOptionsBeansConverter<T> withoutEmptyValues(
			final Function<@NonNull String, @Nullable T> keyValueFunc,
			final Function<@NonNull T, @NonNull String> valueLabelFunc,
			final Function<Collection<T>, Collection<String>> valuesKeysFunc, final Comparator<T> naturalComparator) {
		return new SequencedOptionsBeansConverter<>(null, null, keyValueFunc, valueLabelFunc, valuesKeysFunc,
				naturalComparator);
	}

	/**
	 * The empty bean appears only when a null term or null selected key is present.
	 */
	public static <T> SequencedOptionsBeansConverter<T> withNullValueTerm(final Msg emptyValueLabel,
			final Function<@NonNull String, @Nullable T> keyValueFunc,
			final Function<@NonNull T, @NonNull String> valueLabelFunc,
			final Function<Collection<T>, Collection<String>> valuesKeysFunc, final Comparator<T> naturalComparator) {
		return new SequencedOptionsBeansConverter<>(emptyValueLabel, null, keyValueFunc, valueLabelFunc, valuesKeysFunc,
				naturalComparator);
	}

	/**
	 * The empty bean appears for a null entry or for emptyValueTerm in either set.
	 */
	public static <T> SequencedOptionsBeansConverter<T> withEmptyValueTerm(final String emptyValueTerm,
			final Msg emptyValueLabel, final Function<@NonNull String, @Nullable T> keyValueFunc,
			final Function<@NonNull T, @NonNull String> valueLabelFunc,
			final Function<Collection<T>, Collection<String>> valuesKeysFunc, final Comparator<T> naturalComparator) {
		return new SequencedOptionsBeansConverter<>(emptyValueLabel, emptyValueTerm, keyValueFunc, valueLabelFunc,
				valuesKeysFunc, naturalComparator);
	}

	@Override
	public final @NonNull DynamicOptionBean @Nullable [] getOptionBeans(final DynamicFilterDef dynamicFilter,
			final @Nullable Set<@Nullable String> luceneTerms, final @Nullable Set<@Nullable String> selectedOptionKeys,
			final RequestCtx ctx) {
		// Both sets missing means nothing to show; a single missing set is treated as empty below.
		if (null == luceneTerms && null == selectedOptionKeys) {
			return null;
		}
		final Multimap<String, T> multimap = getMultimap(Utils.defaultIfNull(luceneTerms, Collections.emptySet()),
				Utils.defaultIfNull(selectedOptionKeys, Collections.emptySet()));
		final @Nullable DynamicOptionBean emptyOption = getEmptyOption(luceneTerms, selectedOptionKeys, ctx);
		if (multimap.isEmpty()) {
			// Nothing resolved: the result is the lone empty bean, e.g. when the only selected key
			// is null and a label is set, otherwise null.
			return null != emptyOption ? new @NonNull DynamicOptionBean[] { emptyOption } : null;
		}
		final boolean reversedOrder = dynamicFilter.isReversedOrder();
		if (dynamicFilter.isNaturallySorted()) {
			return getNaturallySortedBeans(multimap, emptyOption, reversedOrder);
		}
		return getAlphabeticallySortedBeans(multimap, emptyOption, reversedOrder);
	}

	/**
	 * Iterates the larger set first and, in the second loop, skips keys it already holds, so a key
	 * present in both sets is resolved once. Example: terms {a, b, c} and selected {b, d} resolve
	 * a, b and c, then only d.
	 */
	protected Multimap<String, @NonNull T> getMultimap(final Set<@Nullable String> luceneTerms,
			final Set<@Nullable String> selectedKeys) {
		// Sized for every key of both sets, expecting about three options per label.
		final Multimap<String, @NonNull T> multimap = makeMultimap(luceneTerms.size() + selectedKeys.size(), 3);

		final Set<@Nullable String> manyKeys = luceneTerms.size() >= selectedKeys.size() ? luceneTerms : selectedKeys;
		final Set<@Nullable String> fewerKeys = manyKeys == luceneTerms ? selectedKeys : luceneTerms;
		for (final @Nullable String key : manyKeys) {
			// Called for every key before any skip, in both loops.
			WatchdogService.checkTaskTimeout();
			// Null and the empty-value term never become options; getEmptyOption accounts for
			// them.
			if (null == key || key.equals(emptyValueTerm)) {
				continue;
			}
			final @Nullable T option = keyValueFunc.apply(key);
			if (null == option) {
				continue;
			}
			indexOption(multimap, option);
		}
		for (final @Nullable String key : fewerKeys) {
			WatchdogService.checkTaskTimeout();
			if (null == key || manyKeys.contains(key) || key.equals(emptyValueTerm)) {
				continue;
			}
			final @Nullable T option = keyValueFunc.apply(key);
			if (null == option) {
				continue;
			}
			indexOption(multimap, option);
		}

		return multimap;
	}

	/**
	 * The default ArrayListMultimap keeps the options of a label in insertion order and accepts
	 * the same option twice.
	 */
	protected Multimap<String, @NonNull T> makeMultimap(final int expectedKeys, final int expectedValuesPerKey) {
		return Utils.nn(ArrayListMultimap.<String, @NonNull T>create(expectedKeys, expectedValuesPerKey));
	}

	/**
	 * Files the option under its label; this grouping decides how many beans are built.
	 */
	protected void indexOption(final Multimap<String, T> multimap, final @NonNull T option) {
		multimap.put(valueLabelFunc.apply(option), option);
	}

	/**
	 * Checks luceneTerms before selectedKeys, but a match in either one is enough; the label text
	 * is only resolved through ctx once a match is found.
	 */
	private final @Nullable DynamicOptionBean getEmptyOption(final @Nullable Set<@Nullable String> luceneTerms,
			final @Nullable Set<@Nullable String> selectedKeys, final RequestCtx ctx) {
		final Msg noneLabel = emptyValueLabel;
		if (null == noneLabel) {
			return null;
		}
		if (null == emptyValueTerm) {
			if (null != luceneTerms && luceneTerms.contains(null)) {
				return DynamicOptionBean.empty(noneLabel.get(ctx));
			}
			if (null != selectedKeys && selectedKeys.contains(null)) {
				return DynamicOptionBean.empty(noneLabel.get(ctx));
			}
			return null;
		}
		// emptyValueTerm is set: both null and that term denote the empty value
		if (null != luceneTerms && (luceneTerms.contains(null) || luceneTerms.contains(emptyValueTerm))) {
			return DynamicOptionBean.empty(noneLabel.get(ctx));
		}
		if (null != selectedKeys && (selectedKeys.contains(null) || selectedKeys.contains(emptyValueTerm))) {
			return DynamicOptionBean.empty(noneLabel.get(ctx));
		}
		return null;
	}

	private @NonNull DynamicOptionBean[] getAlphabeticallySortedBeans(final Multimap<String, T> multimap,
			final @Nullable DynamicOptionBean emptyOption, final boolean reversedOrder) {
		// One bean per distinct label plus the leading empty bean; e.g. labels X, Y, Z with an
		// empty bean give length 4, and indices 1 to 3 are sorted by label.
		final int beansCount = multimap.keySet().size() + (null != emptyOption ? 1 : 0);
		final @NonNull DynamicOptionBean[] beans = new @NonNull DynamicOptionBean[beansCount];
		int index = 0;
		if (null != emptyOption) {
			beans[index++] = emptyOption;
		}
		for (final @Nullable String label : multimap.keySet()) {
			assert null != label;
			// Every key of every option sharing this label goes into a single bean.
			final Collection<String> keys = valuesKeysFunc.apply(Utils.nn(multimap.get(label)));
			assert !keys.isEmpty() : label + " @ " + multimap;
			assert !keys.contains(null) : label + " @ " + multimap;
			beans[index++] = new DynamicOptionBean(label, keys);
		}
		final Comparator<DynamicOptionBean> comparator = DynamicOptionBean.labelComparator(reversedOrder);
		// Sorting from index 1 keeps the empty bean first.
		if (null != emptyOption) {
			Arrays.sort(beans, 1, beans.length, comparator);
		} else {
			Arrays.sort(beans, comparator);
		}
		return beans;
	}

	private @NonNull DynamicOptionBean[] getNaturallySortedBeans(final Multimap<String, T> multimap,
			final @Nullable DynamicOptionBean emptyOption, final boolean reversedOrder) {
		final int beansCount = multimap.keySet().size() + (null != emptyOption ? 1 : 0);
		final @NonNull DynamicSequencedOptionBean<T>[] beans = new @NonNull DynamicSequencedOptionBean[beansCount];
		int index = 0;
		if (null != emptyOption) {
			// The empty bean is rebuilt as a sequenced bean so it fits the typed array; only its
			// label is carried over.
			beans[index++] = DynamicSequencedOptionBean.emptyBean(emptyOption.label);
		}

		final Comparator<? super T> optionsComparator;
		// With reversedOrder the representative picked below is the greatest option under
		// naturalComparator instead of the least.
		if (reversedOrder) {
			optionsComparator = naturalComparator.reversed();
		} else {
			optionsComparator = naturalComparator;
		}

		for (final @Nullable String label : multimap.keySet()) {
			assert null != label;
			final Collection<T> values = Utils.nn(multimap.get(label));
			final Collection<String> keys = valuesKeysFunc.apply(values);

			// A lone option represents its label directly.
			if (values.size() == 1) {
				final T option = values.iterator().next();
				beans[index++] = DynamicSequencedOptionBean.multiKey(label, keys, option);
			} else {
				// the first option in sort order represents all options sharing this label
				final @NonNull T[] sortedOptions = (T[]) values.stream().sorted(optionsComparator).toArray();
				assert !keys.isEmpty() : label + " @ " + multimap;
				assert !keys.contains(null) : label + " @ " + multimap;
				beans[index++] = DynamicSequencedOptionBean.multiKey(label, keys, sortedOptions[0]);
			}
		}

		// Beans after the empty one are ordered by a comparator built from naturalComparator and
		// reversedOrder.
		final Comparator<DynamicSequencedOptionBean<T>> beansComparator = DynamicSequencedOptionBean
				.sequencedComparator(naturalComparator, reversedOrder);
		if (null != emptyOption) {
			Arrays.sort(beans, 1, beans.length, beansComparator);
		} else {
			Arrays.sort(beans, beansComparator);
		}
		return beans;
	}

}
