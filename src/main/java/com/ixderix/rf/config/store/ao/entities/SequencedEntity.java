package com.ixderix.rf.config.store.ao.entities;

import net.java.ao.Entity;

/**
 * Base interface for entities which have an additional ordering field other than ID.
 */
public interface SequencedEntity extends Entity {

	/**
	 * The getter is boxed but the setter takes an int, so callers can never write a null sequence.
	 */
	public Integer getSequence();

	public void setSequence(int seq);
}
