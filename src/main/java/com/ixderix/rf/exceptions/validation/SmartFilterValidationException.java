/*
 * Signals that a smart filter has exceeded its clause limit. Instances come only from
 * tooManyClauses, which passes the given name as the message argument and attaches no cause.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public class SmartFilterValidationException extends MsgException {

    private static final String TOO_MANY_CLAUSES =
            "com.ixderix.qrf.exception.ii.smart.limit.exceeded";

    private SmartFilterValidationException(@Nullable Throwable cause, Msg msg) {
        super(cause, msg);
    }

    public static SmartFilterValidationException tooManyClauses(String name) {
        return new SmartFilterValidationException(null, Msg.text(TOO_MANY_CLAUSES, name));
    }
}
