/*
 * Stored queue definition: identity, order, name, optional color and JQL, and its view links.
 */
package com.ixderix.rf.config.filters.queue;

import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

public interface RichQueueDef {

	Integer getId();

	Integer getSequence();

	String getName();

	@Nullable String getColor();

	List<? extends RichQueueViewDef> getRichQueueViews();

	/**
	 * Null when the queue has no JQL of its own.
	 */
	@Nullable String getJql();

}
