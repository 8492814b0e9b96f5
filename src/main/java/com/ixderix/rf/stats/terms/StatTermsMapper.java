/*
 * Defines how index terms from an issue field or worklog attribute become StatValues, and how to
 * list the values seen. Two small option holders are included. Worklog term arrays are wrapped as
 * lists and sent through mapIssueFieldTerms. MappedOpt pairs a value with a label and a JQL
 * SingleValueOperand, and offers comparator factories for the value, a key derived from it, or the
 * label. SequencedOpt orders options by sequence, then label, then key.
 */
package com.ixderix.rf.stats.terms;

import com.atlassian.query.operand.SingleValueOperand;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jdt.annotation.DefaultLocation;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

public interface StatTermsMapper<T> {

	
	/**
	 * A null or empty list stands for an empty field; each implementation decides whether that
	 * yields a null value or no value.
	 */
	@NonNullByDefault(DefaultLocation.RETURN_TYPE) StatValues<T> mapIssueFieldTerms(@Nullable List<String> terms);
	
	@NonNullByDefault(DefaultLocation.RETURN_TYPE)
	default StatValues<T> mapWorklogAttrTerms(String @Nullable[] terms) {
		
		// A null array becomes a null list, so it takes the same empty-field path.
		return mapIssueFieldTerms(null == terms ? null : Arrays.asList(terms));
	}
	
	List<T> getMappedValues();
	
	/**
	 * Implementations without a locale-aware order keep this null default.
	 */
	default @Nullable Comparator<? super @NonNull T> getI18nNaturalOrder() { return null; }

	
	
	public static final class MappedOpt<T> extends ReflectionToString {

		private final T value;
		private final String label;

		private final SingleValueOperand operand;

		/**
		 * Private, so instances come from stringOperand or longOperand, which differ only in the
		 * operand type they wrap.
		 */
		private MappedOpt(T value, String label, SingleValueOperand operand) {

			this.value = value;
			this.label = label;

			this.operand = operand;
		}
		
		public static <T> MappedOpt<T> stringOperand(T value, String label, String operand) {

			return new MappedOpt<>(value, label, new SingleValueOperand(operand));
		}
		
		public static <T> MappedOpt<T> longOperand(T value, String label, Long operand) {

			return new MappedOpt<>(value, label, new SingleValueOperand(operand));
		}

		public T getValue() { return value; }

		public String getLabel() { return label; }

		public SingleValueOperand getOperand() { return operand; }
		

		public static <T> Comparator<MappedOpt<T>> valComparator(Comparator<? super T> valComparator) {
			
			return Comparator.comparing(MappedOpt::getValue, valComparator);
		}

		public static <T, K> Comparator<MappedOpt<T>> keyComparator(Function<T, K> keyFunc, Comparator<? super K> keyComparator) {
			
			// keyFunc is applied to the option's value; for example keyComparator(String::length,
			// naturalOrder()) orders options by the length of their values.
			return Comparator.comparing(keyFunc.compose(MappedOpt::getValue), keyComparator);
		}
		
		public static <T> Comparator<MappedOpt<T>> labelComparator(Comparator<? super String> labelComparator) {
			
			return Comparator.comparing(MappedOpt::getLabel, labelComparator);
		}
	}
	

	@NonNullByDefault({DefaultLocation.PARAMETER, DefaultLocation.RETURN_TYPE, DefaultLocation.FIELD})
	public static final class SequencedOpt<S extends Comparable<? super S>> extends ReflectionToString
	implements Comparable<SequencedOpt<S>> {

		private final String key;
		private final String label;
		private final @NonNull S sequence;
		
		
		public SequencedOpt(String key, String label, @NonNull S sequence) {

			this.key = key;
			this.label = label;
			
			this.sequence = sequence;
		}
		

		public String getKey() { return key; }

		public String getLabel() { return label; }
		public @NonNull S getSequence() { return sequence; }
		

		public @Override int compareTo(SequencedOpt<S> other) {
			
			if(other == this) return 0;
			
			int seqCmp = sequence.compareTo(other.sequence);
			if(seqCmp != 0) return seqCmp;

			// The reference check skips the case-insensitive compare when both options share one
			// label instance. Equal but distinct labels still go through the comparator.
			if(label != other.label) {

				int labelCmp = CaseInsensitiveFirstComparator.NON_NULL.compare(label, other.label);
				if(labelCmp != 0) return labelCmp;
			}

			// The key settles remaining ties, so options with equal sequence and label compare as
			// 0 only when their keys are also equal.
			return key.compareTo(other.key);
		}
	}
}
