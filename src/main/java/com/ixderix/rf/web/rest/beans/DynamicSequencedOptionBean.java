/*
 * Extends an option with a sequence value that is left out of JSON and used only for ordering. The
 * factories build the empty option with a null key and null sequence, a single-key option, or a
 * multi-key option. sequencedComparator puts null beans first, then orders by sequence and breaks
 * ties by label.
 */
package com.ixderix.rf.web.rest.beans;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jdt.annotation.Nullable;

public class DynamicSequencedOptionBean<S> extends DynamicOptionBean
{
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final @Nullable S sequence;

	private DynamicSequencedOptionBean(final String label, final Collection<@Nullable String> keys, final @Nullable S sequence)
	{
		super(label, keys);
		this.sequence = sequence;
	}

	public static <S> DynamicSequencedOptionBean<S> emptyBean(final String emptyLabel)
	{
		return new DynamicSequencedOptionBean<>(emptyLabel, Collections.singleton(null), null);
	}

	public static <S> DynamicSequencedOptionBean<S> singleKey(final String label, final String key, final S sequence)
	{
		return new DynamicSequencedOptionBean<>(label, Collections.singleton(key), sequence);
	}

	public static <S> DynamicSequencedOptionBean<S> multiKey(final String label, final Collection<@Nullable String> keys, final S sequence)
	{
		return new DynamicSequencedOptionBean<>(label, keys, sequence);
	}

	public static <S> Comparator<@Nullable DynamicSequencedOptionBean<S>> sequencedComparator(final Comparator<S> sequenceComparator, final boolean reversed)
	{
		// With reversed true both the sequence order and the label order flip, but null beans
		// still come first; for example sequences 1, 2, 2 with labels B, A, C sort as 2/C, 2/A,
		// 1/B.
		if(reversed)
			return Comparator.nullsFirst(sequenceOnlyComparator(sequenceComparator.reversed()).thenComparing(DynamicOptionBean.labelComparator(reversed)));

		return Comparator.nullsFirst(sequenceOnlyComparator(sequenceComparator).thenComparing(DynamicOptionBean.labelComparator(false)));
	}

	/**
	 * Compares the sequences of both items only, <b>ignoring</b> nullability issues.
	 */
	private static <S> Comparator<DynamicSequencedOptionBean<S>> sequenceOnlyComparator(final Comparator<S> sequenceComparator)
	{
		return Comparator.comparing((final @Nullable DynamicSequencedOptionBean<S> item) -> item.sequence, sequenceComparator);
	}
}
