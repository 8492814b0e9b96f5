/*
 * Maps index terms to interval indexes from an IntervalMapper and returns results built ahead of
 * time. The constructor creates one singleton result per interval 0 to intervalsCount-1 and, when
 * mapOrigin is set, a result for IntervalMapper.BEFORE_INDEX. mapIssueFieldTerms looks each term
 * up with getTermInterval and keeps only indexes that have a result. getMappedValues returns the
 * fixed index list.
 */
package com.ixderix.rf.stats.terms;

import com.google.common.collect.ImmutableList;
import com.ixderix.rf.collect.series.IntervalMapper;
import com.ixderix.rf.util.Utils;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

public class IntervalsTermsMapper implements StatTermsMapper<Integer> {

	private final IntervalMapper intervalMapper;
	private final ImmutableList<Integer> allIndexes;
	
	/**
	 * mapped[i] is the shared singleton for index i, so a single-term call allocates nothing.
	 */
	private final StatValues.SingletonStatValues<Integer>[] mapped;
	/**
	 * The before-origin result when mapOrigin is set; otherwise the empty result.
	 */
	private final StatValues<Integer> origin;
	
	private final StatValues.MutableValuesStatValues<Integer> multiResult = new StatValues.MutableValuesStatValues<>();
	
	
	public IntervalsTermsMapper(IntervalMapper intervalMapper, boolean mapOrigin) {

		this.intervalMapper = intervalMapper;
		
		@SuppressWarnings("unchecked")
		StatValues.SingletonStatValues<Integer>[] mappedIndexes = new StatValues.SingletonStatValues[intervalMapper.intervalsCount];
		ImmutableList.Builder<Integer> allIndexes = ImmutableList.builder();
		
		for(int i = 0; i < mappedIndexes.length; i++) {
			
			Integer index = Integer.valueOf(i);

			mappedIndexes[i] = StatValues.singleton(index);
			allIndexes.add(index);
		}
		
		if(mapOrigin) {
			
			int originIndex = IntervalMapper.BEFORE_INDEX.getAsInt();

			origin = StatValues.singleton(Integer.valueOf(originIndex));
			// Appended after the interval indexes, so allIndexes has one more entry than mapped
			// exactly when mapOrigin is set. mapIssueFieldTerms uses that size to decide whether
			// negative indexes are accepted.
			allIndexes.add(originIndex);
			
		} else {
			
			origin = StatValues.noStatValues();
		}
		
		this.mapped = mappedIndexes;
		this.allIndexes = Utils.nn(allIndexes.build());
	}
	
	
	public @Override @NonNullByDefault(DefaultLocation.RETURN_TYPE) StatValues<@NonNull Integer> mapIssueFieldTerms(@Nullable List<String> terms) {

		if(null == terms || terms.isEmpty()) {
			
			return StatValues.noStatValues();
		}
		
		if(terms.size() == 1) {
			
			String term = terms.get(0);
			if(null == term) return StatValues.noStatValues();
			
			OptionalInt interval = intervalMapper.getTermInterval(term);
			if(false == interval.isPresent()) return StatValues.noStatValues();
			
			int index = interval.getAsInt();
			// An index at or above intervalsCount has no result. A negative index goes to
			// mapIndex, which returns origin, and origin is empty when mapOrigin was not set.
			if(index < mapped.length) return mapIndex(index);
			
			return StatValues.noStatValues();
		}
		
		// Null and unmapped terms are dropped, and negative indexes are kept only when the origin
		// is mapped; the rest are sorted with duplicates kept. For example, with 3 intervals and
		// the origin mapped, indexes [2, -1, 5] become [-1, 2].
		@NonNull
		Integer[] indices = terms.stream()
				.filter(Objects::nonNull)
				.map(t -> intervalMapper.getTermInterval(Utils.nn(t)))
				.filter(OptionalInt::isPresent)
				.mapToInt(OptionalInt::getAsInt)
				.filter(index -> index < mapped.length && (index >= 0 || allIndexes.size() > mapped.length))
				.sorted()
				.mapToObj(Integer::valueOf)
				.toArray(Integer[]::new);
		
		if(indices.length == 0) return StatValues.noStatValues();
		// A single surviving index reuses its prebuilt result instead of the shared multi-value
		// holder.
		if(indices.length == 1) return mapIndex(indices[0].intValue());

		return multiResult.setValues(indices);
	}
	
	private StatValues<Integer> mapIndex(int index) {

		if(index < 0) return origin;
		return mapped[index];
	}
	

	@Override
	public List<Integer> getMappedValues() { return allIndexes; }
}
