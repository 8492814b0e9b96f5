/*
 * Exception whose message is the given debug text, wrapped by Msg.exact, with an optional cause.
 */
package com.ixderix.rf.exceptions;

import com.ixderix.rf.util.i18n.Msg;

public class InternalException extends BaseException {

	public InternalException(String debugMessage, Throwable cause) {
		super(cause, Msg.exact(debugMessage));
	}

	public InternalException(String debugMessage) {
		super(null, Msg.exact(debugMessage));
	}
}
