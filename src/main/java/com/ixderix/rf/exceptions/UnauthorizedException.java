/*
 * Checked exception with an optional Msg, separate from the BaseException hierarchy.
 */
package com.ixderix.rf.exceptions;

import com.ixderix.rf.util.i18n.Msg;

import java.util.Optional;

import org.eclipse.jdt.annotation.Nullable;

public class UnauthorizedException extends Exception {
	/**
	 * Null only when built with the no-argument constructor.
	 */
	private final @Nullable Msg message;

	public UnauthorizedException(Msg message) {
		this.message = message;
	}

	public UnauthorizedException() {
		this.message = null;
	}

	/**
	 * Empty when no message was given.
	 */
	public final Optional<Msg> optMsg() {
		return Optional.ofNullable(message);
	}
}
