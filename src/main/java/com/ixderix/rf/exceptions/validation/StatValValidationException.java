/*
 * Builds the validation errors for stat values. generic and key fill the generic message with the
 * key string or the raw input. detailed fills the detail message with both the key string and the
 * nested exception's Msg, and also keeps that exception as cause.
 */
package com.ixderix.rf.exceptions.validation;

import com.ixderix.rf.exceptions.BaseException;
import com.ixderix.rf.exceptions.InternalException;
import com.ixderix.rf.exceptions.MsgException;
import com.ixderix.rf.stats.vals.StatValKey;
import com.ixderix.rf.util.i18n.Msg;

import org.eclipse.jdt.annotation.Nullable;

public final class StatValValidationException extends MsgException {

    private static final String GENERIC_ERROR = "com.ixderix.qrf.error.invalid.stat-vals";
    private static final String DETAIL_ERROR = "com.ixderix.qrf.error.invalid.stat-vals.detail";

    private StatValValidationException(@Nullable BaseException cause, Msg message) {
        super(cause, message);
    }

    public static StatValValidationException generic(StatValKey statValKey, InternalException cause) {
        return new StatValValidationException(cause,
                Msg.text(GENERIC_ERROR, statValKey.keyString));
    }

    /**
     * SeriesValueValidationException.invalid reuses the Msg built here, so this detail message is
     * also what the series-value error shows.
     */
    public static StatValValidationException detailed(StatValKey statValKey, MsgException detail) {
        return new StatValValidationException(detail,
                Msg.text(DETAIL_ERROR, statValKey.keyString, detail.getMsg()));
    }

    public static StatValValidationException key(String input) {
        return new StatValValidationException(null, Msg.text(GENERIC_ERROR, input));
    }

}
