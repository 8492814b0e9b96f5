/*
 * Abstract base for exceptions that carry a detail Msg, with an optional cause. Other validation
 * exceptions embed it or wrap it.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

public abstract class DetailException extends MsgException {

    public DetailException(Throwable cause, Msg details) {
        super(cause, details);
    }

    /**
     * Passes null as the cause.
     */
    public DetailException(Msg details) {
        super(null, details);
    }
}
