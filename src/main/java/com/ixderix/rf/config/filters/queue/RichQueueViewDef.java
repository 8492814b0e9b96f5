/*
 * Link row placing one rich view, by its id, at a sequence within a queue.
 */
package com.ixderix.rf.config.filters.queue;

public interface RichQueueViewDef {

	Integer getId();

	Integer getSequence();

	Integer getRichViewId();


}
