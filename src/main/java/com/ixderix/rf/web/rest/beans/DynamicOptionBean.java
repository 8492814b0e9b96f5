/*
 * Holds one selectable option for the client: a display label and the keys it stands for, written
 * to JSON as "label" and "ids". A null key marks the empty option built by empty(), and the
 * constructor asserts there is at most one null key per option. Static comparators order options
 * by label, forward or reversed.
 */
package com.ixderix.rf.web.rest.beans;

import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.cmp.CaseInsensitiveFirstComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class DynamicOptionBean extends ReflectionToString
{
	/**
	 * Both comparators are built once and shared by every caller of labelComparator.
	 */
	private static final Comparator<DynamicOptionBean> LABEL_COMPARATOR = Comparator.comparing((final DynamicOptionBean bean) -> bean.label, CaseInsensitiveFirstComparator.NON_NULL);
	private static final Comparator<DynamicOptionBean> REVERSED_LABEL_COMPARATOR = LABEL_COMPARATOR.reversed();

	@JsonProperty("label")
	@com.fasterxml.jackson.annotation.JsonProperty("label")
	public final String label;

	@JsonProperty("ids")
	@com.fasterxml.jackson.annotation.JsonProperty("ids")
	public final Collection<@Nullable String> keys;

	public DynamicOptionBean(final String label, final Collection<@Nullable String> keys)
	{
		// The key collection is stored as given, not copied.
		assert keys.stream()
			.filter(Objects::isNull)
			.count() <= 1 : keys;

		this.label = label;
		this.keys = keys;
	}

	public DynamicOptionBean(final String label, final String key)
	{
		this(label, Collections.singleton(key));
	}

	public static DynamicOptionBean empty(final String emptyLabel)
	{
		return new DynamicOptionBean(emptyLabel, Collections.singleton(null));
	}

	public static Comparator<DynamicOptionBean> labelComparator(final boolean reversedOrder)
	{
		return reversedOrder? REVERSED_LABEL_COMPARATOR : LABEL_COMPARATOR;
	}
}
