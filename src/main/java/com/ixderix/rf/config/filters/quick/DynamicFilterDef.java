/*
 * Stored dynamic-filter settings: id, key string, sequence, sort flags and free-form options.
 */
package com.ixderix.rf.config.filters.quick;

import com.ixderix.rf.util.IntId;

import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

public interface DynamicFilterDef extends IntId {

	@Override
	Integer getId();

	String getFilterKeyStr();

	Integer getSequence();

	boolean isNaturallySorted();

	boolean isReversedOrder();

	/**
	 * Null when no options are stored; keys and values are otherwise unconstrained.
	 */
	@Nullable Map<String,Object> getOptions();


}
