/*
 * Builds the validation errors for stat types. Raw input and failing keys produce the generic
 * message with the input or the key's string, and keep an InternalException as cause when one is
 * given. details instead puts a DetailException's Msg into the separate detail message and
 * attaches no cause.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.stats.type.StatTypeKey;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public final class StatTypeValidationException extends MsgException {

    private static final String GENERIC_ERROR = "com.ixderix.qrf.error.invalid.stat-type";
    private static final String DETAIL_ERROR = "com.ixderix.qrf.error.invalid.stat-type.detail";

    /**
     * The cause is null for both key and details.
     */
    private StatTypeValidationException(@Nullable InternalException cause, Msg msg) {
        super(cause, msg);
    }

    public static StatTypeValidationException key(String input) {
        return new StatTypeValidationException(null, Msg.text(GENERIC_ERROR, input));
    }

    public static StatTypeValidationException invalid(InternalException e, StatTypeKey key) {
        return new StatTypeValidationException(e, Msg.text(GENERIC_ERROR, key.keyString));
    }

    public static StatTypeValidationException details(DetailException e) {
        return new StatTypeValidationException(null, Msg.text(DETAIL_ERROR, e.getMsg()));
    }

}
