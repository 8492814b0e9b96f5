/*
 * Wraps a DetailException into a working-query validation error whose detail message carries the
 * cause's Msg, and also keeps that exception attached as cause.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.util.i18n.Msg;

public class WorkingQueryValidationException extends MsgException {

    private static final String DETAIL = "com.ixderix.qrf.error.invalid.working-query.detail";

    private WorkingQueryValidationException(Throwable cause, Msg message) {
        super(cause, message);
    }

    public static WorkingQueryValidationException detail(DetailException cause) {
        return new WorkingQueryValidationException(cause, Msg.text(DETAIL, cause.getMsg()));
    }

}
