package com.ixderix.rf.filters.options.beans;

import com.ixderix.rf.util.ReflectionToString;

/**
 * A term key with its display label; keys that share a label are folded into one option.
 */
public final class LabeledKey extends ReflectionToString
{
	private final String key;
	private final String label;

	public LabeledKey(final String key, final String label)
	{
		this.key = key;
		this.label = label;
	}

	public String getKey()
	{
		return key;
	}

	public String getLabel()
	{
		return label;
	}
}
