package com.ixderix.rf.config.store.ao;

import com.ixderix.rf.exceptions.InternalException;

/**
 * Exception that carries the ID of the missing sequenced entity,
 * allowing RF to throw more useful exceptions.
 */
public class NoSuchSequencedEntityException extends InternalException {

	/**
	 * The ID is kept apart from the message so callers can turn it into a more specific exception.
	 */
	private final Integer id;

	public NoSuchSequencedEntityException(Integer id) {
		super("No entity for ID: " + id);
		this.id = id;
	}

	public Integer getEntityId() {
		return id;
	}
}
