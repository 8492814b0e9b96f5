/*
 * Maps the index terms of one issue field to statistic values through a JIRA StatisticsMapper.
 * Each term's outcome is cached as an array: zero elements means the term is invalid, one null
 * element means it maps to the null value, and one element otherwise holds the mapped value.
 * mapIssueFieldTerms sends each term through mapTerm and records in shared flags whether null
 * values were seen. getMappedValues later reads the cache and those flags to list every distinct
 * value, sorted with a comparator chosen from the mapper. Single and multi results are produced by
 * setting mutable fields that every call reuses.
 */
package com.ixderix.rf.stats.terms;

import com.atlassian.jira.issue.customfields.statistics.CascadingOptionComparator;
import com.atlassian.jira.issue.customfields.statistics.CascadingOptionValueComparator;
import com.atlassian.jira.issue.customfields.statistics.OptionComparator;
import com.atlassian.jira.issue.customfields.statistics.OptionValueComparator;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.issue.statistics.ValueStatisticMapper;
import com.google.common.collect.Maps;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.Utils;
import com.ixderix.rf.util.cmp.OptionComparators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;

public final class GenericTermsMapper<T> extends ReflectionToString implements StatTermsMapper<T> {

	private static final Logger log = Utils.getLogger(GenericTermsMapper.class);

	
	private final StatisticsMapper<T> statisticsMapper;
	/**
	 * Filled by mapTerm and read back by getMappedValues; each entry is INVALID_TERM_ARRAY,
	 * EMPTY_VALUE_ARRAY or a fresh one-element array with the converted value.
	 */
	private final HashMap<String, T @NonNull[]> termValuesCache = new HashMap<>();
	
	/**
	 * Marks a term with no valid value; callers test for length 0, not for identity.
	 */
	private final T[] INVALID_TERM_ARRAY = uncheckedCast(new @NonNull Object[0]);
	/**
	 * One null element, meaning the term maps to the null value.
	 */
	private final @Nullable T[] EMPTY_VALUE_ARRAY = uncheckedCast(new @Nullable Object[]{null});

	
	/**
	 * encounteredNullTerm makes the isValidValue(null) check run only once, and nullIsValidValue
	 * keeps its result. nullIsValidValue is also set when a lucene term converts to null.
	 * encounteredNullValue records that a null result was returned, so that getMappedValues
	 * includes null.
	 */
	private boolean encounteredNullTerm = false;
	private boolean encounteredNullValue = false;
	private boolean nullIsValidValue = false;
	
	private final StatValues.MutableValueStatValues<@NonNull T> singleResult = new StatValues.MutableValueStatValues<>();
	private final StatValues.MutableSetStatValues<@NonNull T> multiResult = new StatValues.MutableSetStatValues<>();
	
	
	public GenericTermsMapper(StatisticsMapper<T> statisticsMapper) {
		
	
		this.statisticsMapper = statisticsMapper;
	}

	
	@Override
	public @NonNullByDefault(DefaultLocation.RETURN_TYPE) StatValues<T> mapIssueFieldTerms(@Nullable List<String> terms) {

		// No terms means an empty field; mapTerm(null) decides whether that counts as the null
		// value or as nothing at all.
		if(null == terms || terms.isEmpty()) {
			
			@Nullable T[] mappedValue = mapTerm(null);
			if(0 == mappedValue.length) return StatValues.noStatValues();
			
			assert 1 == mappedValue.length : terms + " -> " + Arrays.asList(mappedValue);

			assert null == mappedValue[0] : mappedValue[0];
			assert nullIsValidValue : this;
			
			encounteredNullValue = true;
			return StatValues.nullStatValue();
		}
		
		if(terms.size() == 1) {
			
			String term = terms.get(0);
			
			@Nullable T[] mappedValue = mapTerm(term);
			if(0 == mappedValue.length) return StatValues.noStatValues();
			
			assert 1 == mappedValue.length : term + " -> " + Arrays.asList(mappedValue);

			T value = mappedValue[0];
			if(null == value) {
				assert nullIsValidValue : this;
				encounteredNullValue = true;
				return StatValues.nullStatValue();
			}
			
			return singleResult.setValue(value);
		}
		
		// Invalid terms are skipped and null-mapped terms are only noted. For example, terms [a,
		// x, b] with x invalid give the set [A, B], while two terms that both map to null give the
		// null value.
		boolean encounteredNull = false;
		List<@NonNull T> nonEmptyValues = null;
		
		for(String term : terms) {
			
			@Nullable T[] mappedValue = mapTerm(term);
			if(0 == mappedValue.length) continue;
			
			assert 1 == mappedValue.length : term + " -> " + Arrays.asList(mappedValue);
			
			T value = mappedValue[0];
			if(null == value) {
				assert nullIsValidValue : term + " @ " + this;
				encounteredNull = true;				
				continue;
			}
			
			// Created lazily, so the all-invalid and all-null cases allocate no list.
			if(null == nonEmptyValues) nonEmptyValues = new ArrayList<>(terms.size());
			nonEmptyValues.add(value);
		}
		
		// Null is returned only when no term gave a real value; in a mix of null and real values
		// the null is dropped.
		if(encounteredNull && null == nonEmptyValues) {
			
			encounteredNullValue = true;
			return StatValues.nullStatValue();
		}
		
		if(null == nonEmptyValues) return StatValues.noStatValues();
		
		assert false == nonEmptyValues.isEmpty() : terms;
		assert false == nonEmptyValues.contains(null) : terms + " -> " + nonEmptyValues;

		return multiResult.set(nonEmptyValues);
	}
	
	private @Nullable T[] mapTerm(@Nullable String term) {
		
		if(null == term) {
		
			// If isValidValue(null) throws, encounteredNullTerm stays true and nullIsValidValue
			// stays false, so later null terms return INVALID_TERM_ARRAY without asking the mapper
			// again.
			if(false == encounteredNullTerm) {

				encounteredNullTerm = true;
				
				try {
					nullIsValidValue = statisticsMapper.isValidValue(null);
				
				} catch(RuntimeException mapperFailure) {
					return INVALID_TERM_ARRAY;
				}
			}
			
			if(nullIsValidValue) return EMPTY_VALUE_ARRAY;
			return INVALID_TERM_ARRAY;
		}
		
		// computeIfAbsent also stores INVALID_TERM_ARRAY after a conversion failure, so a failing
		// term is converted only once.
		@Nullable T[] result = termValuesCache.computeIfAbsent(term, t -> {
			
			T value;
			
			try {
				value = statisticsMapper.getValueFromLuceneField(t);
				if(false == statisticsMapper.isValidValue(value)) return INVALID_TERM_ARRAY;
				
			} catch(RuntimeException mapperFailure) {
				return INVALID_TERM_ARRAY;
			}

			if(null == value) {
				
				// A term that converts to null and passes isValidValue also makes later
				// empty-field calls yield the null value.
				nullIsValidValue = true;
				return EMPTY_VALUE_ARRAY;
			}
			
			return uncheckedCast(new Object[]{value});
		});
		
		assert null != result : term;
		return result;
	}
	
	@Override
	public List<T> getMappedValues() {

		// Cached null-mapped terms add null here too, even when that null was dropped from a mixed
		// result.
		Set<T> allValues = new HashSet<>();
		
		for(@NonNull T[] valueArr : termValuesCache.values()) {
			
			if(0 == valueArr.length) continue;
			
			assert 1 == valueArr.length : Maps.transformValues(termValuesCache, Arrays::asList);
			
			allValues.add(valueArr[0]);
		}
		
		// Only the null value was seen, so the list is just [null].
		if(allValues.isEmpty()) {
			
			if(encounteredNullValue) {

				assert nullIsValidValue : this;
				return Collections.singletonList(null);
			}
			
			return Collections.emptyList();
		}
		
		if(encounteredNullValue) {

			assert nullIsValidValue : this;
			allValues.add(null);
		}
		
		List<T> result = new ArrayList<>(allValues);
		
		try {
			// nullsLast keeps null at the end, whatever the chosen comparator does with nulls.
			result.sort(Comparator.nullsLast(getComparator()));
			
		} catch(RuntimeException sortingErr) {
			
			log.debug("Error sorting values (trying to return unsorted values)", sortingErr);
			
			// On failure the HashSet order is kept. When a null value was recorded,
			// nullsLast(null) treats all non-null values as equal, so the stable sort only moves
			// null to the end.
			if(encounteredNullValue)
				result.sort(Comparator.nullsLast(null));
		}
		
		return Collections.unmodifiableList(result);
	}
	
	
	@SuppressWarnings("unchecked")
	private Comparator<T> getComparator() {

		// The mapper's value comparator is tried first, then its general comparator, and runtime
		// errors in either are ignored; JIRA option comparators are swapped for the
		// OptionComparators variants.
		@Nullable Comparator<T> comparator = null;
		
		if(statisticsMapper instanceof ValueStatisticMapper) {
			
			try {
				ValueStatisticMapper<T> statMapper = (ValueStatisticMapper<T>) statisticsMapper;
				comparator = statMapper.getValueComparator();
				
			} catch(RuntimeException valExtractorErr) {
			}
		}

		if(null == comparator) {
			
			try {
				comparator = statisticsMapper.getComparator();
				
			} catch(RuntimeException statCmpErr) {
			}
		}
		
		if(comparator instanceof CascadingOptionComparator
		|| comparator instanceof CascadingOptionValueComparator) {

			return (Comparator<T>) OptionComparators.NULL_LOW_CASCADING;
		
		} else if (comparator instanceof OptionComparator
			|| comparator instanceof OptionValueComparator) {

			return (Comparator<T>) OptionComparators.NULL_LOW_LOGICAL_SIMPLE;
		}
		
		// fall back to natural ordering, assuming the values are Comparable
		if(null == comparator) comparator = (Comparator<T>) Comparator.<Comparable<Object>>naturalOrder();
		return comparator;
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] uncheckedCast(Object[] array) { return (T[]) array; }
}
