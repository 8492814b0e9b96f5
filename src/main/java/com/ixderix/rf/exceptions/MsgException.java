/*
 * Abstract base for Msg-carrying exceptions, adding a no-cause constructor and a wrapping one.
 */
package com.ixderix.rf.exceptions;

import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public abstract class MsgException extends BaseException {

	protected MsgException(@Nullable Throwable cause, Msg message) {
		super(cause, message);
	}

	protected MsgException(Msg message) {
		this(null, message);
	}

	/**
	 * Wraps another MsgException, keeping it as cause and reusing its Msg unchanged.
	 */
	protected MsgException(MsgException cause) {
		this(cause, cause.getMsg());
	}
}
